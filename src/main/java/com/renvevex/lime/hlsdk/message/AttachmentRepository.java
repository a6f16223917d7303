package com.renvevex.lime.hlsdk.message;

import android.net.Uri;

import kotlin.coroutines.Continuation;

/**
 * Maps attachment resource ids to local Uris. The download call completes with a Uri and the
 * upload call with a Boolean.
 */
public interface AttachmentRepository {

    Object downloadAttachment(String resourceId, String resourceExt,
                              boolean revisit, Continuation<? super Uri> continuation);

    Object uploadAttachment(String resourceId, String resourcePath, String mimeType,
                            Continuation<? super Boolean> continuation);

    void registerResourceUri(String resourceId, Uri result);

    Uri getUriFromResourceId(String resourceId);
}
