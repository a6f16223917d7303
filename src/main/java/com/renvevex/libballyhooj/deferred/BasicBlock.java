package com.renvevex.libballyhooj.deferred;

/**
 * A block of code run by a Command; its value resolves the command's Deferred.
 */
public interface BasicBlock<T> {
    T run() throws Exception;
}
