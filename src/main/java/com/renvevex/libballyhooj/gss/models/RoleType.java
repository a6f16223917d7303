package com.renvevex.libballyhooj.gss.models;

/**
 * A participant's role in a session; roleType is the wire value.
 */
public enum RoleType {
    FACE_TO_FACE("face_to_face"),
    HELPER("helper"),
    RECEIVER("receiver"),
    OBSERVER("observer"),
    SOURCE_PREVIEW("rear_camera_preview");

    private final String roleType;

    RoleType(String roleType) {
        this.roleType = roleType;
    }

    public String getRoleType() {
        return roleType;
    }
}
