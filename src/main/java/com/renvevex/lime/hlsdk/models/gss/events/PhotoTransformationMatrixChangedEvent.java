package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * Posted when the transform of the shown photo or letterboxed video has changed.
 */
public class PhotoTransformationMatrixChangedEvent {
}
