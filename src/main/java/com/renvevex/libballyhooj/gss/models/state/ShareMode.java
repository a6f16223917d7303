package com.renvevex.libballyhooj.gss.models.state;

/**
 * What is shared in photo mode; the wire carries the constant's name as its title.
 */
public enum ShareMode {
    CapturePhoto,
    LibraryPhoto,
    QuickKnowledge,
    Whiteboard;

    public static ShareMode fromTitle(String title) {
        for (ShareMode mode : values()) {
            if (mode.name().equals(title)) {
                return mode;
            }
        }
        return null;
    }
}
