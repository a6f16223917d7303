/*
 * Event value carrying the DocSharingMode that applied before the state refresh; the field is
 * public and not final, so holders can overwrite it.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.DocSharingMode;

public class GssStateRefreshedEvent {
    public DocSharingMode oldDocSharingMode;

    public GssStateRefreshedEvent(DocSharingMode oldDocSharingMode) {
        this.oldDocSharingMode = oldDocSharingMode;
    }

    public DocSharingMode getOldDocSharingMode() {
        return this.oldDocSharingMode;
    }
}
