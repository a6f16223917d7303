/*
 * Describes a profile picture by URL, timestamp and a default flag. Its equality treats signed
 * storage URLs as the same picture when only their query strings differ. equals() and hashCode()
 * strip URLs the same way, so equal avatars hash alike.
 */
package com.renvevex.libballyhooj.client.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Avatar implements Serializable {

  @SerializedName("url")
  public String url;

  @SerializedName("timestamp")
  public Date timestamp;

  @SerializedName("default")
  public final boolean isDefault;

  /**
   * An empty default avatar: URL "", no timestamp, isDefault true.
   */
  public Avatar() {
    this(true, "", null);
  }

  /**
   * Also marks the avatar as default; only the three-argument constructor can make a non-default
   * one.
   */
  public Avatar(String url, Date timestamp) {
    this(true, url, timestamp);
  }

  public Avatar(boolean isDefault, String url, Date timestamp) {
    this.url = url;
    this.timestamp = timestamp;
    this.isDefault = isDefault;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Avatar avatar = (Avatar) o;
    // URLs carrying X-Amz- query parameters are compared without their query string.
    if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(avatar.url)) {
      // Stripping happens only when both URLs contain the marker and split into exactly two parts.
      // "p.png?X-Amz-Date=1" and "p.png?X-Amz-Date=2" both reduce to "p.png", but
      // "p.png?a?X-Amz-Date=1" splits into three and is compared whole.
      if (url != null && url.contains("X-Amz-") && url.split("\\?").length == 2 &&
          avatar.url != null && avatar.url.contains("X-Amz-") &&
          avatar.url.split("\\?").length == 2) {
        String before = url.split("\\?")[0];
        String after = avatar.url.split("\\?")[0];
        return isDefault == avatar.isDefault
            && Objects.equals(before, after)
            && Objects.equals(timestamp, avatar.timestamp);
      } else {
        return isDefault == avatar.isDefault
            && Objects.equals(url, avatar.url)
            && Objects.equals(timestamp, avatar.timestamp);
      }
    } else {
      return isDefault == avatar.isDefault;
    }
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public int hashCode() {
    // Mirrors equals(): an empty URL hashes only the flag, and a two-part URL with the marker
    // hashes only the part before '?'. url and timestamp have setters, so changing them changes
    // the hash.
    if (TextUtils.isEmpty(url)) {
      return Objects.hash(isDefault);
    }
    String key = url;
    if (url.contains("X-Amz-") && url.split("\\?").length == 2) {
      key = url.split("\\?")[0];
    }
    return Objects.hash(key, timestamp, isDefault);
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
