/*
 * Describes a pending contact request: the other party's id, name, email and avatar, the request's
 * direction and when it was sent. Equality covers the base id and name plus every field here.
 * Avatars compare through Avatar.equals, so signed avatar URLs that differ only in their query
 * string still match.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.Emailable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ContactRequest extends AbstractNamedIdentifiable<Serializable> implements Emailable {

  @SerializedName("email")
  public String email;

  @SerializedName("direction")
  public String direction;

  @SerializedName("sent_at")
  public Date sentAt;

  @SerializedName("avatar")
  public Avatar avatar;

  public ContactRequest() {
    // Sets none of this class's fields; they stay null until assigned.
    super();
  }

  public ContactRequest(Serializable id, String fullName, String email, String direction,
                        Date sentAt, Avatar avatar) {
    super(id, fullName);
    this.email = email;
    this.direction = direction;
    this.sentAt = sentAt;
    this.avatar = avatar;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    ContactRequest that = (ContactRequest) o;
    return Objects.equals(email, that.email)
        && Objects.equals(direction, that.direction)
        && Objects.equals(sentAt, that.sentAt)
        && Objects.equals(avatar, that.avatar);
  }

  public String getAvatarUrl() {
    // Needs a non-null avatar: on a request made with the no-argument constructor this throws
    // NullPointerException until avatar is set.
    return avatar.getUrl();
  }

  public String getDirection() {
    return direction;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public Date getSentAt() {
    return sentAt;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), email, direction, sentAt, avatar);
  }
}
