package com.renvevex.libcmf;

/** Worker thread that runs the connection's write loop */
public class WriterThread extends ChunkedConnection.ConnectionThread {

	/** Connection whose write loop this thread runs */
	public final ChunkedConnection owner;

	/** @see com.renvevex.libcmf.ChunkedConnection.ConnectionThread#runLoop() */
	@Override public void runLoop() throws Exception { this.owner.writeLoop(); }

	public WriterThread(ChunkedConnection owner, String name) {
		owner.super(name); this.owner = owner;
	}

}  //class WriterThread
