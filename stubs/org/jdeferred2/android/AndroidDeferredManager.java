// Stand-in for jdeferred-android's AndroidDeferredManager, on jdeferred-core: runs tasks on the executor and settles their promises on the main thread.
package org.jdeferred2.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;
import org.jdeferred2.impl.DeferredObject;

/**
 * Runs the task on the executor and posts its result or error to the main thread; this stub never
 * reports progress.
 */
public class AndroidDeferredManager extends DefaultDeferredManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AndroidDeferredManager(ExecutorService executorService) {
        super(executorService);
    }

    public <Progress, Result> Promise<Result, Throwable, Progress> when(
            final DeferredAsyncTask<Void, Progress, Result> task) {
        final DeferredObject<Result, Throwable, Progress> deferred = new DeferredObject<>();
        when((Callable<Result>) task::run).then(
                result -> mainHandler.post(() -> deferred.resolve(result)),
                error -> mainHandler.post(() -> deferred.reject(error)));
        return deferred.promise();
    }
}
