// Stand-in for ARCore's Trackable (the device's AR runtime, not served on Maven).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
