/*
 * Holds an account's OAuth 2 details: the provider name plus logout and account addresses, which
 * the constructor parses into android.net.Uri values. Equality and hashing use all three.
 */
package com.renvevex.libballyhooj.client.models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Oauth2 {

  @SerializedName("logout_url")
  public final Uri logoutUrl;

  @SerializedName("provider")
  public final String provider;

  @SerializedName("account_url")
  public final Uri accountUrl;

  public Oauth2(String logoutUrl, String provider, String accountUrl) {
    // Uri.parse throws NullPointerException on a null string, so both address arguments must be
    // non-null.
    this.logoutUrl = Uri.parse(logoutUrl);
    this.provider = provider;
    this.accountUrl = Uri.parse(accountUrl);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Oauth2 oauth2 = (Oauth2) o;
    return Objects.equals(logoutUrl, oauth2.logoutUrl)
        && Objects.equals(provider, oauth2.provider)
        && Objects.equals(accountUrl, oauth2.accountUrl);
  }

  public Uri getAccountUrl() {
    return accountUrl;
  }

  public Uri getLogoutUrl() {
    return logoutUrl;
  }

  public String getProvider() {
    return provider;
  }

  @Override
  public int hashCode() {
    return Objects.hash(logoutUrl, provider, accountUrl);
  }
}
