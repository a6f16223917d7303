/*
 * Receives call log events, each a log level plus a message.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.lime.hlsdk.client.model.LogLevel;

public interface CallLogSink {
    void sendCallLogEvent(LogLevel level, String message);
}
