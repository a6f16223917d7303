/*
 * Event value carrying the features that are now disabled.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.Collections;
import java.util.List;

public class DisabledFeaturesUpdatedEvent {
    public final List<Feature> disabledFeatures;

    public DisabledFeaturesUpdatedEvent(List<Feature> disabledFeatures) {
        this.disabledFeatures = disabledFeatures;
    }

    /**
     * Wraps the stored list in a read-only view on each call, while the public field still exposes
     * the list itself; a null list makes this call throw.
     */
    public List<Feature> getDisabledFeatures() {
        return Collections.unmodifiableList(this.disabledFeatures);
    }
}
