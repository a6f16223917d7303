/*
 * Event value carrying two feature lists, features and changedFeatures; both are stored and
 * returned by reference with no copy, so later changes to either list show through.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.List;

public class FeaturesUpdatedEvent {

    public final List<Feature> features;
    public final List<Feature> changedFeatures;

    public FeaturesUpdatedEvent(List<Feature> features, List<Feature> changedFeatures) {
        this.features = features;
        this.changedFeatures = changedFeatures;
    }

    public List<Feature> getChangedFeatures() {
        return this.changedFeatures;
    }
    public List<Feature> getFeatures() {
        return this.features;
    }
}
