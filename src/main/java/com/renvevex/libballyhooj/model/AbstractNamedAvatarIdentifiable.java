/*
 * Named model with a Serializable id, whose subclasses must supply an avatar url, an avatar color,
 * initials and, through Usernameable, a username.
 */
package com.renvevex.libballyhooj.model;

import java.io.Serializable;

public abstract class AbstractNamedAvatarIdentifiable extends AbstractNamedIdentifiable<Serializable>
    implements Usernameable {

    protected AbstractNamedAvatarIdentifiable() {
    }

    protected AbstractNamedAvatarIdentifiable(Serializable id, String name) {
        super(id, name);
    }

    public abstract String getAvatarUrl();

    public abstract String getAvatarColor();

    public abstract String getUserInitials();
}
