/*
 * Lists what the hosting app supplies to a gss call. That covers chat access (a LiveData refresh
 * flag, count reset, fetching, sending text or images, downloading attachments to a local Uri),
 * OpenTok stream notifications, participant lookup, the mic and camera state holders and the
 * device call profile limit. Methods returning Deferred deliver their result asynchronously
 * through the callbacks attached to it rather than as a return value.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.helplightning.camera.CallProfile;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary;

import java.util.List;

public interface GssHostCallbacks {

    LiveData<Boolean> getShouldRefreshChatMessages();

    void resetChatCount();

    void onOpenTokStreamCreated(String streamId);

    void onOpenTokStreamReceived(ViewProvider hlStream);

    Deferred onOpenTokVideoEstablished(int webRtcInDroppedFrameCount);

    Deferred getChats();

    StateParticipant getParticipantFromId(String participantId);

    Deferred sendChat(@NonNull final String channelKey,
                                @NonNull final String htmlMessage);

    CallProfile getDeviceCallProfileLimit();

    /**
     * The Runnable must be non-null; the bitmap, pointer Uri and resource hint may be null.
     */
    void sendImageToChat(@Nullable Bitmap bitmap, String chatId, @Nullable Uri pointerUri, int indexPoint, @Nullable String resourceIdHint, @NonNull Runnable callback);

    StateParticipant getLocalParticipant();
    CallControlState getMicStateMachine();
    CameraStateHolder getCameraStateMachine();

    Uri getUriFromResourceId(String remoteResourceId);

    Deferred downloadAndGetLocalUriForChat(String remoteResourceId, String remoteResourceName);

    void updateDebugStats(List<StatsSummary> streamStats);
}
