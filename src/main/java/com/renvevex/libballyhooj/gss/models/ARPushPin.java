/*
 * A push pin placed in AR that holds its stacking order, its pose and its correction matrix as raw
 * float arrays, plus a color string; the id and owner come from Ownable.
 */
package com.renvevex.libballyhooj.gss.models;

public class ARPushPin extends Ownable {

    /**
     * Boxed, so it may be null and must be checked before unboxing.
     */
    private Integer zIndex;
    private float[] pose;
    private float[] correctionMatrix;
    private String color;

    public Integer getzIndex() {
        return zIndex;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    public float[] getPose() {
        return pose;
    }

    public void setPose(float[] pose) {
        this.pose = pose;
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
