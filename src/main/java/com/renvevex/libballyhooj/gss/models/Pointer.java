/*
 * A telestration pointer that holds an Android PointF location and a color string next to
 * Ownable's id and owner.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

public class Pointer extends Ownable {

    /**
     * Stored by reference, so changing the PointF elsewhere moves this pointer.
     */
    private PointF location;
    private String color;

    public PointF getLocation() {
        return location;
    }

    public void setLocation(PointF location) {
        this.location = location;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
