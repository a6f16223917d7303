// Stand-in for jdeferred-android's DeferredAsyncTask: a background task that AndroidDeferredManager runs.
package org.jdeferred2.android;

public abstract class DeferredAsyncTask<Params, Progress, Result> {
    @SuppressWarnings("unchecked")
    protected abstract Result doInBackgroundSafe(Params... params) throws Exception;

    Result run() throws Exception {
        return doInBackgroundSafe((Params[]) null);
    }
}
