/*
 * Gives each telestration item an id and an owner that can be changed through setters, and defines
 * equality on both fields plus the exact runtime class.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.Objects;

/**
 * A telestration item: its id in the session state and the participant that drew it.
 */
public abstract class Ownable {

    private String id;
    private String owner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a Pointer never equals an ARCurve even when
        // both have the same id and owner.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Ownable that = (Ownable) o;
        return Objects.equals(id, that.id) && Objects.equals(owner, that.owner);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so changing id or owner after adding
        // the item to a HashSet makes the entry unreachable.
        return Objects.hash(id, owner);
    }
}
