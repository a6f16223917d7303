/*
 * Represents a contact in short form: a callable of type CONTACT with a username and an active
 * flag. Title and location are kept in the base class's extended-info slots. The shorter
 * constructors fill in fixed defaults and delegate to the full one, and equality adds username and
 * active to the base comparison.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.model.Usernameable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BriefContact extends Callable<Serializable>	implements Usernameable {

  @SerializedName("user_name")
  public String username;

  @SerializedName("is_active")
  public boolean active;

  public BriefContact() {
    super(CallableType.CONTACT);
  }

  public BriefContact(Serializable id, String name, String username, Avatar avatar) {
    // Defaults: not available, empty title and location, expert, active, TEAM license, not
    // expert-on-call.
    this(id, name, username, avatar, false, "", "", true,
        true, LicenseType.TEAM, false);
  }

  public BriefContact(Serializable id, String name, String username, Avatar avatar,
                      boolean isAvailable, String title, String location, boolean isExpert,
                      boolean isOnContactList, LicenseType licenseType, boolean isExpertOnCall) {
    super(id, name, avatar, isAvailable, CallableType.CONTACT, isExpert, licenseType, isExpertOnCall);
    this.username = username;
    // active records the isOnContactList argument.
    this.active = isOnContactList;
    setExtendedInfo1(title);
    setExtendedInfo2(location);
  }

  public BriefContact(User user) {
    // Uses the user's id as text, an empty username, and an avatar marked default with its
    // timestamp at epoch zero; the other values match the short constructor.
    this(user.getId().toString(), user.getName(), "", new Avatar(user.getAvatarUrl(), new Date(0)),
        false, "", "", true, true, LicenseType.TEAM, false);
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
    BriefContact that = (BriefContact) o;
    return active == that.active &&
        Objects.equals(username, that.username);
  }

  public String getLocation() {
    return getExtendedInfo2();
  }

  public String getTitle() {
    return getExtendedInfo1();
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), username, active);
  }

  public boolean isActive() {
    return active;
  }

  public boolean isAnonymous() {
    // A null id counts as anonymous, as does any id whose text contains "anon", such as "anon-42".
    return (getId() == null || getId().toString().contains("anon"));
  }
}
