/*
 * Controls the local OpenTok publisher: muting, starting, pausing, stopping, releasing and
 * destroying it, quality and buffer ring settings, and readiness; getPublisherOrNull is the
 * variant for when no publisher may exist.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.opentok.android.Publisher;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PublisherControl {
    void setAudioMuted(boolean value);

    void startPublishing();

    void pausePublishing();

    void stopPublishing();

    void releasePublisher();

    void destroyPublisher();

    boolean isPublishing();

    Publisher getPublisher();

    Publisher getPublisherOrNull();

    void setVideoQuality(int quality);

    void setBufferRing(BufferRing ring);

    /**
     * Kotlin suspend function seen from Java; it resumes through the continuation instead of
     * blocking.
     */
    Object awaitPublisherReady(Continuation<? super Unit> continuation);

    void onParticipantStreamChanged(StateParticipant local_participant, String local_participant_name);

    void onPublisherReady();
}
