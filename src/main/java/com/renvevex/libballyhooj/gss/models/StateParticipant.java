/*
 * Holds one session participant's fields: identity, media flags, AR capabilities and display
 * details. The constructor replaces null list, array and camera type arguments with empty or
 * default values. The Builder starts from its own defaults and passes every field to that
 * constructor in a single call. The id and name go to the superclass, and getUsername and toString
 * read the name back through getName. The setters assign fields without that null replacement, so
 * a setter given null leaves the field null.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A participant of a GSS session, as the session state lists it.
 */
public class StateParticipant extends AbstractNamedAvatarIdentifiable implements Serializable {
    /**
     * Also passed to the superclass at construction. setParticipantId updates only this field and
     * passes nothing to the superclass.
     */
    private String participantId;
    /**
     * Read by isAnonymous, where null, empty or any value containing anon marks the participant
     * anonymous.
     */
    private String userId;
    private String deviceId;
    /**
     * Boxed, so null means no profile was given. Neither the constructor nor the Builder supplies
     * a default.
     */
    private Integer videoProfile;
    /**
     * Free-form text shown by toString. The Builder defaults it to an empty string.
     */
    private String status;
    /**
     * The Builder starts this at true, while every other Builder flag starts at false.
     */
    private boolean cameraOn;
    private String openTokStreamId;
    private boolean mirrorX;
    private boolean mirrorY;
    /**
     * Non-null right after construction, because the constructor swaps null for a new empty list.
     * setSupportedSchemas stores null as given.
     */
    private List<Integer> supportedSchemas;
    /**
     * Stored and returned by reference, with no copy in the constructor, setter or getter, so
     * writing into the array returned by getViewWindow changes this participant.
     */
    private float[] viewWindow;
    /**
     * The constructor replaces null with CameraType.DEFAULT. setCameraType does not.
     */
    private CameraType cameraType;
    /**
     * Replaced by a new empty list when null reaches the constructor. The setter keeps null.
     */
    private List<String> supportedArChannels;
    private boolean arCapable;
    private boolean micOn;
    private boolean coHost;
    private double joinedAt;
    private String avatarUrl;
    private String title;
    private String location;
    private String userInitials;
    private String avatarColor;
    private int videoEstablishedTime;
    private int videoEffect;

    /**
     * Takes every field positionally. The name has no field in this class; it goes only to the
     * superclass, and this class reads it back through getName.
     */
    public StateParticipant(String participantId,
                            String userId,
                            String name,
                            String deviceId,
                            Integer videoProfile,
                            String status,
                            boolean cameraOn,
                            String openTokStreamId,
                            boolean mirrorX,
                            boolean mirrorY,
                            List<Integer> supportedSchemas,
                            float[] viewWindow,
                            CameraType cameraType,
                            List<String> supportedArChannels,
                            boolean arCapable,
                            boolean micOn,
                            boolean coHost,
                            double joinedAt,
                            String avatarUrl,
                            String title,
                            String location,
                            String userInitials,
                            String avatarColor,
                            int videoEstablishedTime,
                            int videoEffect) {
        // Must be the first statement in the constructor. It receives participantId as the
        // identifier and name as the display name.
        super(participantId, name);
        this.participantId = participantId;
        this.userId = userId;
        this.deviceId = deviceId;
        this.videoProfile = videoProfile;
        this.status = status;
        this.cameraOn = cameraOn;
        this.openTokStreamId = openTokStreamId;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        // Null collections become fresh empty lists, so readers can iterate without null checks.
        // This replacement on this line and the next three happens only here, never in the
        // setters.
        this.supportedSchemas = supportedSchemas != null ? supportedSchemas : new ArrayList<>();
        // Example: new Builder().setViewWindow(null).build() reaches this line with null and
        // stores a new {0f, 0f}.
        this.viewWindow = viewWindow != null ? viewWindow : new float[]{0f, 0f};
        this.cameraType = cameraType != null ? cameraType : CameraType.DEFAULT;
        this.supportedArChannels = supportedArChannels != null ? supportedArChannels : new ArrayList<>();
        this.arCapable = arCapable;
        this.micOn = micOn;
        this.coHost = coHost;
        this.joinedAt = joinedAt;
        this.avatarUrl = avatarUrl;
        this.title = title;
        this.location = location;
        this.userInitials = userInitials;
        this.avatarColor = avatarColor;
        this.videoEstablishedTime = videoEstablishedTime;
        this.videoEffect = videoEffect;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(Integer videoProfile) {
        this.videoProfile = videoProfile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    public String getOpenTokStreamId() {
        return openTokStreamId;
    }

    public void setOpenTokStreamId(String openTokStreamId) {
        this.openTokStreamId = openTokStreamId;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    public List<Integer> getSupportedSchemas() {
        return supportedSchemas;
    }

    /**
     * Stores the argument as is, including null, bypassing the constructor's empty-list default.
     */
    public void setSupportedSchemas(List<Integer> supportedSchemas) {
        this.supportedSchemas = supportedSchemas;
    }

    public float[] getViewWindow() {
        return viewWindow;
    }

    /**
     * The caller's array becomes this participant's array; null is stored as null.
     */
    public void setViewWindow(float[] viewWindow) {
        this.viewWindow = viewWindow;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public List<String> getSupportedArChannels() {
        return supportedArChannels;
    }

    public void setSupportedArChannels(List<String> supportedArChannels) {
        this.supportedArChannels = supportedArChannels;
    }

    public boolean isArCapable() {
        return arCapable;
    }

    public void setArCapable(boolean arCapable) {
        this.arCapable = arCapable;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public void setMicOn(boolean micOn) {
        this.micOn = micOn;
    }

    public boolean isCoHost() {
        return coHost;
    }

    public void setCoHost(boolean coHost) {
        this.coHost = coHost;
    }

    public double getJoinedAt() {
        return joinedAt;
    }

    public void setJoinedAt(double joinedAt) {
        this.joinedAt = joinedAt;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUserInitials() {
        return userInitials;
    }

    public void setUserInitials(String userInitials) {
        this.userInitials = userInitials;
    }

    public String getAvatarColor() {
        return avatarColor;
    }

    public void setAvatarColor(String avatarColor) {
        this.avatarColor = avatarColor;
    }

    public int getVideoEstablishedTime() {
        return videoEstablishedTime;
    }

    public void setVideoEstablishedTime(int videoEstablishedTime) {
        this.videoEstablishedTime = videoEstablishedTime;
    }

    public int getVideoEffect() {
        return videoEffect;
    }

    public void setVideoEffect(int videoEffect) {
        this.videoEffect = videoEffect;
    }

    /**
     * Example: a userId of null, of "", or containing the substring anon, such as "anon-7" or
     * "canon", returns true. The Builder's default userId of "" therefore builds an anonymous
     * participant.
     */
    public boolean isAnonymous() {
        return userId == null || userId.isEmpty() || userId.contains("anon");
    }

    /**
     * Returns the display name from the superclass, not userId, so code comparing usernames
     * compares names.
     */
    @Override
    public String getUsername() {
        return getName();
    }

    /**
     * Shows only id, name and status. Example: id p1, null name and empty status print
     * StateParticipant{p1, null, status }.
     */
    @Override
    public String toString() {
        return "StateParticipant{" + participantId + ", " + getName() + ", status " + status + "}";
    }

    /**
     * Collects fields with defaults: empty strings for participantId, userId, name and status,
     * camera on, empty lists, a zero view window and the default camera type. Each build call
     * passes the same list and array instances the builder holds, so two participants built from
     * one builder share them.
     */
    public static class Builder {
        private String participantId = "";
        private String userId = "";
        private String name = "";
        private String deviceId;
        private Integer videoProfile;
        private String status = "";
        private boolean cameraOn = true;
        private String openTokStreamId;
        private boolean mirrorX;
        private boolean mirrorY;
        private List<Integer> supportedSchemas = new ArrayList<>();
        private float[] viewWindow = new float[]{0f, 0f};
        private CameraType cameraType = CameraType.DEFAULT;
        private List<String> supportedArChannels = new ArrayList<>();
        private boolean arCapable;
        private boolean micOn;
        private boolean coHost;
        private double joinedAt;
        private String avatarUrl;
        private String title;
        private String location;
        private String userInitials;
        private String avatarColor;
        private int videoEstablishedTime;
        private int videoEffect;

        public Builder setParticipantId(String participantId) {
            this.participantId = participantId;
            return this;
        }

        /**
         * Strings are not normalized. setUserId(null) builds a participant with a null userId,
         * which isAnonymous treats as anonymous.
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setVideoProfile(Integer videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Takes a boxed Boolean that is unboxed on assignment, so null throws
         * NullPointerException. The same holds for every Boolean, Double and Integer setter in
         * this builder.
         */
        public Builder setCameraOn(Boolean cameraOn) {
            this.cameraOn = cameraOn;
            return this;
        }

        public Builder setOpenTokStreamId(String openTokStreamId) {
            this.openTokStreamId = openTokStreamId;
            return this;
        }

        public Builder setMirrorX(Boolean mirrorX) {
            this.mirrorX = mirrorX;
            return this;
        }

        public Builder setMirrorY(Boolean mirrorY) {
            this.mirrorY = mirrorY;
            return this;
        }

        /**
         * Null passes through to the constructor, which turns it into an empty list. setViewWindow
         * and setCameraType likewise rely on the constructor's defaults for null.
         */
        public Builder setSupportedSchemas(List<Integer> supportedSchemas) {
            this.supportedSchemas = supportedSchemas;
            return this;
        }

        public Builder setViewWindow(float[] viewWindow) {
            this.viewWindow = viewWindow;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setSupportedArChannels(List<String> supportedArChannels) {
            this.supportedArChannels = supportedArChannels;
            return this;
        }

        public Builder setArCapable(Boolean arCapable) {
            this.arCapable = arCapable;
            return this;
        }

        public Builder setMicOn(Boolean micOn) {
            this.micOn = micOn;
            return this;
        }

        public Builder setCoHost(Boolean coHost) {
            this.coHost = coHost;
            return this;
        }

        /**
         * Example: setJoinedAt(null) throws NullPointerException on unboxing, while leaving it
         * unset builds with 0.0.
         */
        public Builder setJoinedAt(Double joinedAt) {
            this.joinedAt = joinedAt;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setUserInitials(String userInitials) {
            this.userInitials = userInitials;
            return this;
        }

        public Builder setAvatarColor(String avatarColor) {
            this.avatarColor = avatarColor;
            return this;
        }

        public Builder setVideoEstablishedTime(Integer videoEstablishedTime) {
            this.videoEstablishedTime = videoEstablishedTime;
            return this;
        }

        public Builder setVideoEffect(Integer videoEffect) {
            this.videoEffect = videoEffect;
            return this;
        }

        /**
         * Passes fields positionally, so the order must match the constructor's parameter list.
         * Several neighbours share a type, such as the booleans cameraOn, mirrorX and mirrorY or
         * the Strings avatarUrl through avatarColor, so a swap among them still compiles.
         */
        public StateParticipant build() {
            return new StateParticipant(participantId, userId, name, deviceId, videoProfile, status, cameraOn, openTokStreamId, mirrorX, mirrorY, supportedSchemas, viewWindow, cameraType, supportedArChannels, arCapable, micOn, coHost, joinedAt, avatarUrl, title, location, userInitials, avatarColor, videoEstablishedTime, videoEffect);
        }
    }
}
