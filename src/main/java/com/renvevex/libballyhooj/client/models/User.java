/*
 * User read from JSON, with id and name kept by the parent class and username and avatar mapped
 * from Gson keys; two users are equal when their ids are equal, whatever their other fields.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;

import java.io.Serializable;

public class User extends AbstractNamedAvatarIdentifiable {

    @SerializedName("user_name")
    public String username;

    @SerializedName("avatar")
    public Avatar avatar;

    public User() {

    }
    public User(Serializable id, String name, String username, Avatar avatar) {
        super(id, name);
        this.username = username;
        this.avatar = avatar;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getAvatarUrl() {
        // Throws NullPointerException when avatar is null, as after the no-argument constructor
        // until avatar is set.
        return avatar.getUrl();
    }

    @Override
    public String getAvatarColor() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof User)
            return (this.getId() == null ? ((User)o).getId() == null : this.getId().equals(((User)o).getId()));
        else
            return false;
    }

    @Override
    public String getUserInitials() {
        // Returns the whole username, not letters taken from it.
        return getUsername();
    }
}
