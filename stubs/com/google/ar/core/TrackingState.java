// Stand-in for ARCore's TrackingState (the device's AR runtime, not served on Maven).
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
