/*
 * Decides which remote streams the client subscribes to and at what preferred resolution, acting
 * through HLGssVideoManager. Audio is taken for any stream of a known remote participant. Video is
 * taken for the receiver and helper, and for others only in the FACE_TO_FACE role when their index
 * in getParticipants() falls in the inclusive window from windowStart to windowEnd.
 * getParticipantViews sets that window and builds display entries for the participants inside it,
 * unsubscribing video outside it; reset and subscribeAllParticipants restore the default window.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.ArrayList;
import java.util.List;

public class StreamSubscriptionManager
    implements Resettable
{
    public final HLGssVideoManager videoManager;
    /**
     * Inclusive bounds: the default 0 to 3 covers four participants.
     */
    public int windowStart = 0;
    public int windowEnd = 3;

    public StreamSubscriptionManager(final HLGssVideoManager videoManager)
    {
        this.videoManager = videoManager;
    }

    /**
     * Searches only the remote participants and returns the first one whose stream id equals the
     * given one, or null.
     */
    public final StateParticipant findParticipantByStreamId(String streamId) {
        final List<StateParticipant> participants = videoManager.getRemoteParticipants();
        for (StateParticipant p: participants) {
            if (p.getOpenTokStreamId().equals(streamId)) {
                return p;
            }
        }
        return null;
    }

    public final boolean hasParticipant(String streamId) {
        return findParticipantByStreamId(streamId) != null;
    }
    public void onStreamStarted(String streamId) {
        subscribeAudioIfKnown(streamId);
        subscribeVideoWithResolution(streamId);
    }

    /**
     * Same steps as onStreamStarted: audio for a known participant, then video if
     * shouldSubscribeVideo allows.
     */
    public void onStreamUpdated(String streamId) {
        subscribeAudioIfKnown(streamId);
        subscribeVideoWithResolution(streamId);
    }

    public void onAudioStreamReceived(String streamId) {
        subscribeAudioIfKnown(streamId);
    }

    public final void subscribeAudioIfKnown(String streamId) {
        if (hasParticipant(streamId)) {
            // only if a participant that we know about has called us.
            videoManager.subscribeToAudioStream(streamId);
        }
    }

    public final void subscribeVideoWithResolution(String streamId) {
        StateParticipant participant = findParticipantByStreamId(streamId);
        // An unknown stream yields a null participant, which shouldSubscribeVideo rejects, so
        // nothing is subscribed.
        if (shouldSubscribeVideo(participant)) {
            videoManager.subscribeToVideoStream(participant);
            // Low resolution needs both more than two entries in getParticipants() and the
            // FACE_TO_FACE role. Example: three participants in FACE_TO_FACE give 320x240; three
            // in another role, or two in any role, give 1280x720.
            if (videoManager.getParticipants().size() > 2 &&
                    videoManager.getLocalRoleType().getValue() == RoleType.FACE_TO_FACE) {
                videoManager.setPreferredResolutionForStream(streamId, 320, 240);
            } else {
                videoManager.setPreferredResolutionForStream(streamId, 1280, 720);
            }
        }
    }

    @Nullable
    public final ViewProvider findHLStreamFor(final StateParticipant p) {
        ViewProvider hlStream = null;
        // A participant without a stream id returns null at once. A match is a stream view whose
        // name equals the stream id.
        if (!TextUtils.isEmpty(p.getOpenTokStreamId())) {
            for (final ViewProvider s : videoManager.getHLStreams()) {
                if (s.getName().equals(p.getOpenTokStreamId())) {
                    hlStream = s;
                    break;
                }
            }
        }
        return hlStream;
    }

    public List<ParticipantStream> getParticipantViews(int startPosition,
                                                 int endPosition)
    {
        // The window is stored, not just used for this call, so later shouldSubscribeVideo checks
        // follow it too. Example: (2, 5) covers indices 2 through 5.
        windowStart = startPosition;
        windowEnd = endPosition;
        return createParticipantViews(videoManager.getParticipants());
    }

    @Override
    public void reset()
    {
        windowStart = 0;
        windowEnd = 3;
    }

    public final List<ParticipantStream> createParticipantViews(List<StateParticipant> participants)
            throws IndexOutOfBoundsException
    {
        /*
         windowStart and windowEnd bound the participants whose video is
         subscribed to; video of participants outside them is unsubscribed.
        */
        if(windowStart > participants.size() - 1)
        {
            // With the default window an empty list throws here, since its last index is -1.
            throw new IndexOutOfBoundsException(
                    String.format("not enough participants in the list\n" +
                            "startPosition: %s\nnumber of remote participants: %s",
                            windowStart,
                            participants.size()));
        }

        final List<ParticipantStream> participantViews = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++)
        {
            if (isInSubscriptionWindow(i))
            {
                // A participant in the window is added even without a stream view, with only the
                // stream id taken from the participant.
                final ParticipantStream ps = new ParticipantStream(participants.get(i));
                final ViewProvider hlStream = findHLStreamFor(ps.participant);
                if (hlStream != null) {
                    ps.streamId = hlStream.getName();
                    ps.streamView = hlStream.getView();

                    videoManager.subscribeToAudioStream(hlStream.getName());
                    videoManager.subscribeToVideoStream(participants.get(i));
                    // Here only the list size picks the resolution, with no role check: more than
                    // two participants give 320x240.
                    if (participants.size() > 2) {
                        videoManager.setPreferredResolutionForStream(hlStream.getName(), 320, 240);
                    } else {
                        videoManager.setPreferredResolutionForStream(hlStream.getName(), 1280, 720);
                    }
                }

                participantViews.add(ps);
            }
            else
            {
                // Only video is unsubscribed outside the window; audio is not touched here.
                videoManager.unSubscribeFromVideoStream(participants.get(i).getOpenTokStreamId());
            }
        }
        // Holds only in-window participants, in list order. Example: six participants with window
        // 0 to 3 give four entries, and indices 4 and 5 lose video.
        return participantViews;
    }

    public final boolean shouldSubscribeVideo(StateParticipant p) {
        boolean result = false;
        if (p != null) {
            if (isReceiverOrHelper(p)) {
                result = true;
            }  else {
                // For anyone but the receiver or helper, video is allowed only in the FACE_TO_FACE
                // role; any other role returns false.
                final RoleType roleType = videoManager.getLocalRoleType().getValue();
                if (roleType == RoleType.FACE_TO_FACE) {
                    result = isInSubscriptionWindow(videoManager.getIndexOfParticipant(p));
                }
            }
        }
        return  result;
    }
    public final boolean isInSubscriptionWindow(int index)
    {
        return index >= windowStart && index <= windowEnd;
    }

    public final boolean isReceiverOrHelper(StateParticipant participant) {
        // Matches on participant id against either id held by the video manager.
        return participant.getParticipantId().equals(videoManager.getReceiverId()) ||
                participant.getParticipantId().equals(videoManager.getHelperId());
    }

    public void subscribeAllParticipants() {
        // The window returns to its default, although the loop below does not consult it: receiver
        // and helper get audio and 1280x720 video, everyone else audio only with video
        // unsubscribed.
        windowStart = 0;
        windowEnd = 3;
        final List<StateParticipant> participants = videoManager.getRemoteParticipants();

        for (StateParticipant p: participants) {
            if (isReceiverOrHelper(p)) {
                videoManager.subscribeToAudioStream(p.getOpenTokStreamId());
                videoManager.subscribeToVideoStream(p);
                videoManager.setPreferredResolutionForStream(
                        p.getOpenTokStreamId(),
                        1280,
                        720);

                continue;
            }

            videoManager.subscribeToAudioStream(p.getOpenTokStreamId());
            videoManager.unSubscribeFromVideoStream(p.getOpenTokStreamId());
        }
    }
}
