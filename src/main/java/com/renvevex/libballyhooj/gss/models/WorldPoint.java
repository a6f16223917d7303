package com.renvevex.libballyhooj.gss.models;

/**
 * A point in the AR world, in meters.
 */
public class WorldPoint {

    public float x;
    public float y;
    public float z;

    public WorldPoint(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
