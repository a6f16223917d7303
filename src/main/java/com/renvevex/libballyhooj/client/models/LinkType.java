package com.renvevex.libballyhooj.client.models;

/**
 * The kind of link that link_create makes; the wire carries getLinkString().
 */
public enum LinkType {
    ONE_TIME_USE("one_time_use"),
    PERSONAL_ROOM("personal_room");

    private final String linkString;

    LinkType(String linkString) {
        this.linkString = linkString;
    }

    public String getLinkString() {
        return linkString;
    }
}
