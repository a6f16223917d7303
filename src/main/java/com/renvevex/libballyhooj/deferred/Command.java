/*
 * Runs a BasicBlock on the given executor through jdeferred's AndroidDeferredManager and reports
 * the outcome on a fresh Deferred. execute wraps the block in ChainedAsyncTask, whose return value
 * resolves the manager's promise and whose thrown exception rejects it; then forwards either into
 * the returned Deferred.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

import org.jdeferred2.android.AndroidDeferredManager;
import org.jdeferred2.android.DeferredAsyncTask;

class Command<T> {
    public AndroidDeferredManager manager;

    public Command(ExecutorService service) {
        manager = new AndroidDeferredManager(service);
    }

    public Deferred execute(BasicBlock<T> block) {
        final Deferred deferredMain = new Deferred();

        manager.when(new ChainedAsyncTask<>(block))
                .then(deferredMain::resolve, deferredMain::reject);

        return deferredMain;
    }

    public static class ChainedAsyncTask<T> extends DeferredAsyncTask<Void, Void, T> {
        public BasicBlock<T> block;

        @Override
        public T doInBackgroundSafe(Void... params) throws Exception {
            final BasicBlock<T> block = this.block;
            if (block != null) {
                return block.run();
            } else {
                // With no block the task fails, so the returned Deferred is rejected rather than
                // left pending.
                throw new Exception("Failed to execute command.");
            }
        }

        public ChainedAsyncTask(BasicBlock<T> block) {
            this.block = block;
        }

    }
}
