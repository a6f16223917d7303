/*
 * Event value carrying a PhotoMode, an int photo state and whether the local side initiated; all
 * three fields are public and not final, so holders can change them after construction and the
 * getters return whatever is current.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.PhotoMode;

public class PhotoResourceEvent {

    public PhotoMode photoMode;
    public int usePhotoState;
    public boolean localIsInitiator;

    public PhotoResourceEvent(PhotoMode photoMode, int usePhotoState, boolean localIsInitiator) {
        this.photoMode = photoMode;
        this.usePhotoState = usePhotoState;
        this.localIsInitiator = localIsInitiator;
    }

    public PhotoMode getPhotoMode() {
        return photoMode;
    }

    public int getUsePhotoState() {
        return usePhotoState;
    }

    public boolean isLocalIsInitiator() {
        return localIsInitiator;
    }
}
