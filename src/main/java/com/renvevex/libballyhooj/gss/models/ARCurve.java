/*
 * Keeps an AR curve's points in a copy-on-write list that setPoints replaces and addPoints
 * extends, while getPoints hands out a fresh ArrayList copy.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A curve drawn in AR: world points as [x, y, z] arrays of numbers.
 */
public class ARCurve extends Ownable {

    /**
     * CopyOnWriteArrayList lets getPoints copy the list while another thread adds to it; each add
     * copies the backing array.
     */
    private final List<WorldPoint> points = new CopyOnWriteArrayList<>();
    private float[] correctionMatrix;
    private String color;

    public List<WorldPoint> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * The clear and the re-add are two steps, so a concurrent getPoints can see an empty or
     * partial list in between.
     */
    public void setPoints(Object[] worldPoints) {
        points.clear();
        addPoints(worldPoints);
    }

    /**
     * Each element must be an Object[] of at least three Numbers; for example, {1, 2.5, 3L}
     * becomes WorldPoint(1f, 2.5f, 3f). A null array adds nothing.
     */
    public void addPoints(Object[] worldPoints) {
        if (worldPoints == null) {
            return;
        }
        for (Object point : worldPoints) {
            Object[] xyz = (Object[]) point;
            points.add(new WorldPoint(((Number) xyz[0]).floatValue(), ((Number) xyz[1]).floatValue(),
                ((Number) xyz[2]).floatValue()));
        }
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
