/*
 * Holds a user account's profile, status flags, sign-in method and license, on top of an id and
 * name kept by the base class. It can be built in one call through the long constructor, or step
 * by step through the nested Builder. The Builder collects values in its own fields and copies
 * them onto a single Account when build() runs. Both paths turn the sign-in text into an AuthType
 * and the license text into a LicenseType through LicenseType.fromString, so unknown values fall
 * back to UNKNOWN and EXPERT.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.Emailable;
import com.renvevex.libballyhooj.model.Usernameable;

import java.io.Serializable;
import java.util.Date;

public class Account extends AbstractNamedIdentifiable<Serializable> implements Usernameable,
    Emailable {

  /**
   * Sign-in method of the account; the strings "oauth2" and "password" map to the first two
   * constants, and any other text maps to UNKNOWN.
   */
  public enum AuthType {
    OAUTH_2,
    PASSWORD,
    UNKNOWN;

    /**
     * Returns a new array on each call, in declaration order, so callers may change it without
     * affecting the enum.
     */
    public static AuthType[] getAll() {
      return new AuthType[] {
          OAUTH_2,
          PASSWORD,
          UNKNOWN,
      };
    }
  }

  public String username;
  public String email;
  public String status;
  public Avatar avatar;
  public boolean available;
  public Date unavailableExpiresAt;
  public boolean expert;
  public boolean expertOnCall;
  public AuthType authType;
  public Oauth2 oauth2;
  public boolean disclaimerAccepted;
  public String title;
  public String location;
  public String phoneNumber;
  public LicenseType licenseType;

  /**
   * Neither constructor sets language; it stays null unless it is assigned directly or copied in
   * by Builder.build().
   */
  public String language;

  /**
   * Starts with a default Avatar (empty URL, no timestamp, marked default) so getAvatar() is not
   * null on this path; every other field keeps its Java default.
   */
  public Account(Serializable id, String fullName) {
    super(id, fullName);
    avatar = new Avatar();
  }

  /**
   * Sets every field except language. authType must not be null, because the equals() call below
   * throws NullPointerException on null, while Builder.setAuthType maps null to UNKNOWN. avatar is
   * stored as given, so it can be null here.
   */
  public Account(Serializable id, String name,
                  String username, String email, String status, Avatar avatar, boolean available,
                  Date unavailableExpiresAt, boolean expert, boolean expertOnCall,
                  String authType, Oauth2 oauth2, boolean disclaimerAccepted,
                  String title, String location, String phoneNumber, String licenseType) {
    super(id, name);
    new Avatar();
    this.username = username;
    this.email = email;
    this.status = status;
    this.avatar = avatar;
    this.available = available;
    this.unavailableExpiresAt = unavailableExpiresAt;
    this.expert = expert;
    this.expertOnCall = expertOnCall;
    // Exact, case-sensitive match: "oauth2" gives OAUTH_2 and "password" gives PASSWORD, while
    // "OAuth2" or "" gives UNKNOWN.
    this.authType = authType.equals("oauth2") ? AuthType.OAUTH_2 :
        authType.equals("password") ? AuthType.PASSWORD : AuthType.UNKNOWN;
    this.oauth2 = oauth2;
    this.disclaimerAccepted = disclaimerAccepted;
    this.title = title;
    this.location = location;
    this.phoneNumber = phoneNumber;
    // A null or unmatched license string becomes EXPERT; see LicenseType.fromString.
    this.licenseType = LicenseType.fromString(licenseType);
  }

  public AuthType getAuthType() {
    return authType;
  }

  public Avatar getAvatar() {
    return avatar;
  }

  @Override
  public String getEmail() {
    return email;
  }

  public String getLanguage() {
    return language;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public String getLocation() {
    return location;
  }

  public Oauth2 getOauth2() {
    return oauth2;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getStatus() {
    return status;
  }

  public String getTitle() {
    return title;
  }

  public Date getUnavailableExpiresAt() {
    return unavailableExpiresAt;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isDisclaimerAccepted() {
    return disclaimerAccepted;
  }

  public boolean isExpert() {
    return expert;
  }

  public boolean isExpertOnCall() {
    return expertOnCall;
  }

  /**
   * Values wait in the builder's own fields and reach the account only in build(). The Account
   * itself is created in the constructor, so its id and name are fixed there.
   */
  public static class Builder {
    public final Account account;
    public String username;
    public String email;
    public String status;
    /**
     * Starts as a default Avatar, so build() leaves a non-null avatar unless setAvatar(null) was
     * called.
     */
    public Avatar avatar = new Avatar();
    public boolean available;
    public Date unavailableExpiresAt;
    public boolean expert;
    public boolean expertOnCall;
    public AuthType authType;
    public Oauth2 oauth2;
    public boolean disclaimerAccepted;
    public String title;
    public String location;
    public String phoneNumber;
    public LicenseType licenseType;

    public String language;

    public Builder(Serializable id, String fullName) {
      account = new Account(id, fullName);
    }

    /**
     * Copies every collected value onto the same Account and returns it, including values that
     * were never set. Calling build() again returns that same instance, with its fields
     * overwritten by the builder's current values.
     */
    public Account build() {
      account.username = username;
      account.email = email;
      account.status = status;
      account.avatar = avatar;
      account.available = available;
      account.unavailableExpiresAt = unavailableExpiresAt;
      account.expert = expert;
      account.expertOnCall = expertOnCall;
      account.authType = authType;
      account.oauth2 = oauth2;
      account.disclaimerAccepted = disclaimerAccepted;
      account.title = title;
      account.location = location;
      account.phoneNumber = phoneNumber;
      account.licenseType = licenseType;
      account.language = language;
      return account;
    }

    public Builder setAuthType(String authType) {
      // The literal is on the left of equals(), so a null argument yields UNKNOWN instead of
      // throwing.
      this.authType = "oauth2".equals(authType) ? AuthType.OAUTH_2 :
          "password".equals(authType) ? AuthType.PASSWORD : AuthType.UNKNOWN;
      return this;
    }

    public Builder setAvailable(boolean available) {
      this.available = available;
      return this;
    }

    public Builder setAvatar(Avatar avatar) {
      this.avatar = avatar;
      return this;
    }

    public Builder setDisclaimerAccepted(boolean disclaimerAccepted) {
      this.disclaimerAccepted = disclaimerAccepted;
      return this;
    }

    public Builder setEmail(String email) {
      this.email = email;
      return this;
    }

    public Builder setExpert(boolean expert) {
      this.expert = expert;
      return this;
    }

    public Builder setExpertOnCall(boolean expertOnCall) {
      this.expertOnCall = expertOnCall;
      return this;
    }

    public Builder setLanguage(String language) {
      this.language = language;
      return this;
    }

    public Builder setLicenseType(String licenseType) {
      // Stores the parsed enum, not the text; for example "TEAM" becomes TEAM and "gold" becomes
      // EXPERT.
      this.licenseType = LicenseType.fromString(licenseType);
      return this;
    }

    public Builder setLocation(String location) {
      this.location = location;
      return this;
    }

    public Builder setOauth2(Oauth2 oauth2) {
      this.oauth2 = oauth2;
      return this;
    }

    public Builder setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
      return this;
    }

    public Builder setStatus(String status) {
      this.status = status;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setUnavailableExpiresAt(Date unavailableExpiresAt) {
      this.unavailableExpiresAt = unavailableExpiresAt;
      return this;
    }

    public Builder setUsername(String username) {
      this.username = username;
      return this;
    }
  }
}
