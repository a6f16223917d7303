package com.renvevex.libballyhooj.deferred;

/**
 * A callback that takes whatever the deferred resolved with; Kotlin lambdas that do not name
 * their parameter's type convert to this one.
 */
public interface AnyCallback extends Callback<Object> {
}
