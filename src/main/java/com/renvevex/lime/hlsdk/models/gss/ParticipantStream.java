/*
 * Wraps a call participant and its video for display, exposing the participant's name and avatar
 * details through AbstractNamedAvatarIdentifiable. It is built either from a bare view and stream
 * id or from a StateParticipant. Its public fields are filled in afterwards, as
 * StreamSubscriptionManager does with streamId and streamView once it finds a matching view.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;
import android.view.View;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

public class ParticipantStream
    extends AbstractNamedAvatarIdentifiable
{
    public View streamView;
    public String streamId;
    public StateParticipant participant;

    /**
     * With no participant, every name and avatar getter below returns an empty string, and so does
     * getParticipantId.
     */
    public ParticipantStream(final View streamView, final String streamId)
    {
        this.streamView = streamView;
        this.streamId = streamId;
    }

    public ParticipantStream(final StateParticipant participant)
    {
        // The participant must be non-null, as it is read before any check; streamId stays null
        // when the participant has no stream id.
        super(participant.getParticipantId(), participant.getName());
        this.participant = participant;
        if (participant.getOpenTokStreamId() != null) {
            streamId = participant.getOpenTokStreamId();
        }
    }

    public String getParticipantId()
    {
        return participant != null ? participant.getParticipantId() : "";
    }

    public View getStream()
    {
        return this.streamView;
    }

    // True when there is a view and it belongs to the participant's current stream
    public boolean hasCurrentStreamView()
    {
        return participant != null && TextUtils.equals(participant.getOpenTokStreamId(), streamId) && streamView != null;
    }

    @Override
    public String getAvatarColor() {
        return participant != null ? participant.getAvatarColor() : "";
    }

    @Override
    public String getAvatarUrl() {
        return participant != null ? participant.getAvatarUrl() : "";
    }

    @Override
    public String getName() {
        return participant != null ? participant.getName() : "";
    }

    @Override
    public String getUserInitials() {
        return participant != null ? participant.getUserInitials() : "";
    }

    @Override
    public String getUsername() {
        // The username is the same value as the display name.
        return getName();
    }

    @Override
    public String toString() {
        String participantName = "NULL";
        // The mirror flags read "NULL" when there is no participant.
        String mirrorX;
        String mirrorY;
        if (participant != null) {
            participantName = participant.getName();
            mirrorX = String.valueOf(participant.isMirrorX());
            mirrorY = String.valueOf(participant.isMirrorY());
        } else {
            mirrorX = "NULL";
            mirrorY = "NULL";
        }
        // Builds a multi-line dump of identity, name, mirror flags, stream id and view for
        // logging.
        return new StringBuilder("andrsdk-393 " + getClass().getName() + "@" + Integer.toHexString(hashCode()))
                .append("\nparticipantName: " + participantName).append("\nmirrorX: " + mirrorX).append("\nmirrorY: " + mirrorY)
                .append("\nstreamId: " + streamId).append("\nstreamView: " + streamView).toString();
    }
}
