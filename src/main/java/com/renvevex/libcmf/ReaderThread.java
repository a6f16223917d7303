package com.renvevex.libcmf;

/** Worker thread that runs the connection's read loop */
public class ReaderThread extends ChunkedConnection.ConnectionThread {

	/** Connection whose read loop this thread runs */
	public final ChunkedConnection owner;

	/** @see com.renvevex.libcmf.ChunkedConnection.ConnectionThread#runLoop() */
	@Override public void runLoop() throws Exception { this.owner.readLoop(); }

	public ReaderThread(ChunkedConnection owner, String name) {
		owner.super(name); this.owner = owner;
	}

}  //class ReaderThread
