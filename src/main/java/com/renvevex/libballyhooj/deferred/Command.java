package com.renvevex.libballyhooj.deferred;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import org.jdeferred2.android.AndroidDeferredManager;
import org.jdeferred2.android.DeferredAsyncTask;

/**
 * Runs a block on the given executor and reports the outcome through a new Deferred.
 */
class Command<T> {
    public AndroidDeferredManager manager;

    public Command(ExecutorService service) {
        manager = new AndroidDeferredManager(service);
    }

    public Deferred execute(BasicBlock<T> block) {
        final Deferred deferredMain = new Deferred();

        // The block's return value resolves deferredMain; a thrown exception rejects it.
        manager.when(new ChainedAsyncTask<>(block))
                .then(deferredMain::resolve, deferredMain::reject);

        return deferredMain;
    }

    public static class ChainedAsyncTask<T> extends DeferredAsyncTask<Void, Void, T> {
        /**
         * Held weakly: if the block is collected before the task runs, the task throws instead of
         * running it.
         */
        public WeakReference<BasicBlock<T>> block;

        @Override
        public T doInBackgroundSafe(Void... params) throws Exception {
            final BasicBlock<T> block = this.block.get();
            if (block != null) {
                return block.run();
            } else {
                throw new Exception("Failed to execute command.");
            }
        }

        public ChainedAsyncTask(BasicBlock<T> block) {
            this.block = new WeakReference<>(block);
        }

    }
}
