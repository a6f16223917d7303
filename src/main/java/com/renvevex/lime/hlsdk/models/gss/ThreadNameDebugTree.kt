/*
 * Timber debug tree that prefixes each message with the current thread's name, e.g. "[ main ]
 * started".
 */
package com.renvevex.lime.hlsdk.models.gss

import timber.log.Timber

class ThreadNameDebugTree(): Timber.DebugTree() {
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        super.log(priority, tag, String.format("[ %s ] %s", Thread.currentThread().name, message), t)
    }
}
