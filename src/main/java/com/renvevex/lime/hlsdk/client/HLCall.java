package com.renvevex.lime.hlsdk.client;

/**
 * Settings for a call.
 */
public class HLCall {
    public final String sessionId;
    public final String sessionToken;
    public final String userToken;
    public final String gssUrl;
    public final String localUserDisplayName;
    public final String localUserAvatarUrl;
    public final String helplightningAPIKey;
    public final String requestId;
    public final boolean autoEnableCamera;
    public final boolean autoEnableMicrophone;
    public final boolean autoEnableAudioPlusMode;
    public final boolean startInMiniView;

    /**
     * Copies the builder's current values, so later changes to the builder do not affect this
     * call. The request id is always the empty string.
     */
    public HLCall(Builder builder) {
        this.sessionId = builder.sessionId;
        this.sessionToken = builder.sessionToken;
        this.userToken = builder.userToken;
        this.gssUrl = builder.gssUrl;
        this.localUserDisplayName = builder.localUserDisplayName;
        this.localUserAvatarUrl = builder.localUserAvatarUrl;
        this.helplightningAPIKey = builder.helplightningAPIKey;
        this.requestId = "";
        this.autoEnableCamera = builder.autoEnableCamera;
        this.autoEnableMicrophone = builder.autoEnableMicrophone;
        this.autoEnableAudioPlusMode = builder.autoEnableAudioPlusMode;
        this.startInMiniView = builder.startInMiniView;
    }

    /**
     * @param sessionId              Order / External ID
     * @param sessionToken           Session Token
     * @param userToken              The user token.
     * @param gssUrl                 The GSS URL
     * @param helplightningAPIKey    API key
     * @param localUserDisplayName   User display Name
     * @param localUserAvatarUrl     User Avatar URL
     * @param autoEnableCamera       Auto enable camera
     * @param autoEnableMicrophone   Auto enable microphone
     * @deprecated use {@link Builder}.
     */
    @Deprecated
    public HLCall(String sessionId,
                  String sessionToken,
                  String userToken,
                  String gssUrl,
                  String helplightningAPIKey,
                  String localUserDisplayName,
                  String localUserAvatarUrl,
                  boolean autoEnableCamera,
                  boolean autoEnableMicrophone) {
        this(sessionId,
                sessionToken,
                userToken,
                gssUrl,
                helplightningAPIKey,
                localUserDisplayName,
                localUserAvatarUrl,
                autoEnableCamera,
                autoEnableMicrophone,
                false);
    }

    /**
     * @param sessionId               Order / External ID
     * @param sessionToken            Session Token
     * @param userToken               The user token.
     * @param gssUrl                  The GSS URL
     * @param helplightningAPIKey     API key
     * @param localUserDisplayName    User display Name
     * @param localUserAvatarUrl      User Avatar URL
     * @param autoEnableCamera        Auto enable camera
     * @param autoEnableMicrophone    Auto enable microphone
     * @param autoEnableAudioPlusMode Start in AudioPlus mode at call start
     * @deprecated use {@link Builder}.
     */
    @Deprecated
    public HLCall(String sessionId,
                  String sessionToken,
                  String userToken,
                  String gssUrl,
                  String helplightningAPIKey,
                  String localUserDisplayName,
                  String localUserAvatarUrl,
                  boolean autoEnableCamera,
                  boolean autoEnableMicrophone,
                  boolean autoEnableAudioPlusMode) {
        this(sessionId,
                sessionToken,
                userToken,
                gssUrl,
                helplightningAPIKey,
                localUserDisplayName,
                localUserAvatarUrl,
                autoEnableCamera,
                autoEnableMicrophone,
                autoEnableAudioPlusMode,
                false);
    }

    /**
     * @param sessionId               Order / External ID
     * @param sessionToken            Session Token
     * @param userToken               The user token.
     * @param gssUrl                  The GSS URL
     * @param helplightningAPIKey     API key
     * @param localUserDisplayName    User display Name
     * @param localUserAvatarUrl      User Avatar URL
     * @param autoEnableCamera        Auto enable camera
     * @param autoEnableMicrophone    Auto enable microphone
     * @param autoEnableAudioPlusMode Start in AudioPlus mode at call start
     * @param startInMiniView         Start in MiniView
     * @deprecated use {@link Builder}.
     */
    @Deprecated
    public HLCall(String sessionId,
                  String sessionToken,
                  String userToken,
                  String gssUrl,
                  String helplightningAPIKey,
                  String localUserDisplayName,
                  String localUserAvatarUrl,
                  boolean autoEnableCamera,
                  boolean autoEnableMicrophone,
                  boolean autoEnableAudioPlusMode,
                  boolean startInMiniView) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.userToken = userToken;
        this.gssUrl = gssUrl;
        this.localUserAvatarUrl = localUserAvatarUrl;
        this.localUserDisplayName = localUserDisplayName;
        this.helplightningAPIKey = helplightningAPIKey;
        this.autoEnableCamera = autoEnableCamera;
        this.autoEnableMicrophone = autoEnableMicrophone;
        // The request id is always the empty string, whichever constructor is used.
        this.requestId = "";
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startInMiniView = startInMiniView;
    }

    /**
     * @return if the call will start in AudioPlus mode
     */
    public boolean getAutoEnableAudioPlusMode() {
        return autoEnableAudioPlusMode;
    }

    /**
     * @return if the call will be initiated with the camera enabled.
     */
    public boolean getAutoEnableCamera() {
        return autoEnableCamera;
    }

    /**
     * @return if the call will be initiated with the microphone enabled.
     */
    public boolean getAutoEnableMicrophone() {
        return autoEnableMicrophone;
    }

    /**
     * @return The GSS URL.
     */
    public String getGssUrl() {
        return gssUrl;
    }

    /**
     * @return The HLSDK API key.
     */
    public String getHelplightningAPIKey() {
        return helplightningAPIKey;
    }

    /**
     * @return the local user's avatar's URL.
     */
    public String getLocalUserAvatarUrl() {
        return localUserAvatarUrl;
    }

    /**
     * @return the local user's display name.
     */
    public String getLocalUserDisplayName() {
        return localUserDisplayName;
    }

    /**
     * @return the request id (always empty).
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * @return sessionId.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the session token.
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * @return the user token.
     */
    public String getUserToken() {
        return userToken;
    }

    /**
     * @return if the call will start in mini view.
     */
    public boolean isStartInMiniView() {
        return startInMiniView;
    }

    /**
     * Builder to help construct a HLCall instance.
     */
    public static class Builder {

        public String sessionId;
        public String sessionToken;
        public String userToken;
        public String gssUrl;
        public String localUserDisplayName;
        /**
         * The only field with a non-null default. A call built without an avatar URL gets ""
         * rather than null.
         */
        public String localUserAvatarUrl = "";
        public String helplightningAPIKey;
        public boolean autoEnableCamera;
        public boolean autoEnableMicrophone;
        public boolean autoEnableAudioPlusMode;
        public boolean startInMiniView;

        /**
         * @param autoEnableAudioPlusMode Start in AudioPlus mode at call start
         * @return the Builder
         */
        public Builder autoEnableAudioPlusMode(boolean autoEnableAudioPlusMode) {
            this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
            return this;
        }

        /**
         * @param autoEnableCamera Auto enable camera
         * @return the Builder
         */
        public Builder autoEnableCamera(boolean autoEnableCamera) {
            this.autoEnableCamera = autoEnableCamera;
            return this;
        }

        /**
         * @param autoEnableMicrophone Auto enable microphone
         * @return the Builder
         */
        public Builder autoEnableMicrophone(boolean autoEnableMicrophone) {
            this.autoEnableMicrophone = autoEnableMicrophone;
            return this;
        }

        /**
         * @return an instance of HLCall built from the specified configuration.
         */
        public HLCall build() {
            return new HLCall(this);
        }

        /**
         * @param gssUrl The GSS URL
         * @return the Builder
         */
        public Builder gssUrl(String gssUrl) {
            this.gssUrl = gssUrl;
            return this;
        }

        /**
         * @param helplightningAPIKey API key
         * @return the Builder
         */
        public Builder helplightningAPIKey(String helplightningAPIKey) {
            this.helplightningAPIKey = helplightningAPIKey;
            return this;
        }

        /**
         * @param localUserAvatarUrl User Avatar URL
         * @return the Builder
         */
        public Builder localUserAvatarUrl(String localUserAvatarUrl) {
            this.localUserAvatarUrl = localUserAvatarUrl;
            return this;
        }

        /**
         * @param localUserDisplayName User display Name
         * @return the Builder
         */
        public Builder localUserDisplayName(String localUserDisplayName) {
            this.localUserDisplayName = localUserDisplayName;
            return this;
        }

        /**
         * @param sessionId Order / External ID
         * @return the Builder
         */
        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        /**
         * @param sessionToken Session Token
         * @return the Builder
         */
        public Builder sessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        /**
         * @param startInMiniView Start in MiniView
         * @return the Builder
         */
        public Builder startInMiniView(boolean startInMiniView) {
            this.startInMiniView = startInMiniView;
            return this;
        }

        /**
         * @param userToken The user token.
         * @return the Builder
         */
        public Builder userToken(String userToken) {
            this.userToken = userToken;
            return this;
        }
    }
}
