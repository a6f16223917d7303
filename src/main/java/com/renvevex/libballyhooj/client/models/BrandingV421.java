/*
 * Holds an organization's branding settings: whether branding is on, a product name, an accent
 * color, and logo and default-avatar URLs. The constructor normalizes its input, turning an empty
 * product name or avatar URL into null and the color text into an Android color int. equals() and
 * hashCode() compare all five values.
 */
package com.renvevex.libballyhooj.client.models;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import timber.log.Timber;

public class BrandingV421 {
  @SerializedName("enabled")
  public final boolean enabled;

  @SerializedName("product_name")
  public final String productName;

  /**
   * Null when the constructor could not parse the color text.
   */
  @SerializedName("accent_color")
  public Integer accentColor;

  @SerializedName("big_logo_url")
  public final String bigLogoUrl;

  @SerializedName("default_avatar_url")
  public final String defaultAvatarUrl;

  public BrandingV421(boolean enabled, String productName, String accentColor, String bigLogoUrl,
                      String defaultAvatarUrl) {
    this.enabled = enabled;
    this.productName = TextUtils.isEmpty(productName) ? null : productName;
    // Color.parseColor accepts forms such as "#RRGGBB". Null, empty or malformed text makes it
    // throw; the exception is logged as a warning and accentColor stays null, so construction
    // still succeeds.
    try {
      this.accentColor = Color.parseColor(accentColor);
    } catch (Exception e) {
      Timber.w(e, "error parsing branding color (accentColor = '" + accentColor + "'");
    }
    // Unlike productName and defaultAvatarUrl, an empty logo URL is kept as "" and not turned into
    // null.
    this.bigLogoUrl = bigLogoUrl;
    this.defaultAvatarUrl = TextUtils.isEmpty(defaultAvatarUrl) ? null : defaultAvatarUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BrandingV421 that = (BrandingV421) o;
    return enabled == that.enabled
        && Objects.equals(productName, that.productName)
        && Objects.equals(accentColor, that.accentColor)
        && Objects.equals(bigLogoUrl, that.bigLogoUrl)
        && Objects.equals(defaultAvatarUrl, that.defaultAvatarUrl);
  }

  public Integer getAccentColor() {
    return accentColor;
  }

  public String getBigLogoUrl() {
    return bigLogoUrl;
  }

  public String getDefaultAvatarUrl() {
    return defaultAvatarUrl;
  }

  public String getProductName() {
    return productName;
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, productName, accentColor, bigLogoUrl,
        defaultAvatarUrl);
  }

  public boolean isEnabled() {
    return enabled;
  }
}
