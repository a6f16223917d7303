package com.renvevex.lime.hlsdk.message.galdr;

import android.net.Uri;

import java.io.InputStream;

import kotlin.coroutines.Continuation;

/**
 * File transfer within a Galdr session. uploadFile completes with a String, and downloadFile
 * completes with a local Uri for the resource.
 */
public interface GaldrFileRepository {

    Object uploadFile(String sessionId, String resPath,
                      InputStream inputStream, Continuation<? super String> continuation);

    Object downloadFile(String sessionId, String resourceId,
                        Continuation<? super Uri> continuation);

    Object removeFile(String file, Continuation<? super Boolean> continuation);

    Object checkFileExists(String sessionId, String resourceId,
                           Continuation<? super Boolean> continuation);
}
