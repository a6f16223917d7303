// Stand-in for pdfium-android's page size in pixels (com.shockwave.pdfium.util.Size), returned by the PdfiumCore stand-in.
package com.shockwave.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
