package com.renvevex.libballyhooj.gss.models;

/**
 * An arrow drawn on a surface in AR: its surface vertices as xyzw quadruples.
 */
public class ARArrow extends Ownable {

    private float[] vertices;
    private float[] correctionMatrix;
    private String color;

    public float[] getVertices() {
        return vertices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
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
