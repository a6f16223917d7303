/*
 * Plain mutable holder for a resource's id, owner, description and MIME type. Each is a String
 * that starts null and is read and replaced only through its own getter and setter.
 */
package com.renvevex.libballyhooj.gss.models;

public class Resource {

    private String id;
    private String owner;
    private String description;
    private String mimeType;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
