package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.FailCallback;

/**
 * A step of a Deferred's error chain. Returning a Throwable passes the error on; any other value
 * recovers the chain with it.
 */
public interface Errback extends FailCallback<Throwable> {
    Object eb(Throwable rejection) throws Exception;

    @Override
    default void onFail(Throwable rejection) {
        try {
            eb(rejection);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
