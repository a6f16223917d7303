package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.DoneCallback;

/**
 * A step of a Deferred's success chain. Its result is handed to the next step; a returned
 * Exception or Deferred changes the chain as Deferred describes.
 */
public interface Callback<T> extends DoneCallback<T> {
    Object cb(T obj) throws Exception;

    @Override
    default void onDone(T result) {
        try {
            cb(result);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
