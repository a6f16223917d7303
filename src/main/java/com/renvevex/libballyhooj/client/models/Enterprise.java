/*
 * Models an organization: its id and name, member contacts, branding, token, feature flags and the
 * location of a translation archive. Both constructors put a disabled, empty BrandingV421 in place
 * of missing branding, so the color, avatar and product-name getters can delegate to it directly.
 * update() copies selected values from another instance, and equals() and hashCode() cover every
 * field, contacts included.
 */
package com.renvevex.libballyhooj.client.models;

import com.google.gson.annotations.SerializedName;
import com.renvevex.libballyhooj.model.AbstractNamedIdentifiable;
import com.renvevex.libballyhooj.model.Tokenized;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Enterprise extends AbstractNamedIdentifiable<Integer> implements Tokenized {

  /**
   * Appended to translationFileUrl by getTranslationFileUrl().
   */
  public static final String TRANSLATION_FILE_NAME = "translation-web.zip";

  /**
   * Separate from the base-class name. The constructors pass name only to the base class; this
   * field is set by Gson, and by setName() and update() from the base-class name. name() reads
   * this field.
   */
  @SerializedName("name")
  public String name;

  @SerializedName("contacts")
  public List<BriefContact> contacts = new ArrayList<>();

  @SerializedName("branding")
  public BrandingV421 branding;

  @SerializedName("token")
  public String token;

  @SerializedName("disclaimer_enabled")
  public boolean disclaimerEnabled;

  @SerializedName("workbox_enabled")
  public boolean workboxEnabled;

  @SerializedName("translation_file_url")
  public String translationFileUrl;

  public Enterprise() {
    // Id 0 and no name. The empty branding ends up with a null product name and avatar URL. Its
    // empty color text fails to parse, so a warning is logged and getColor() returns null.
    super(0, null);
    branding = new BrandingV421(false, "", "", "", "");
  }

  public Enterprise(int id, String name, BrandingV421 branding, String token,
                    boolean disclaimerEnabled, boolean workboxEnabled, String translationFileUrl) {
    super(id, name);
    this.token = token;
    this.disclaimerEnabled = disclaimerEnabled;
    // A null branding is replaced by the same empty default the no-argument constructor uses.
    if (branding != null) {
      this.branding = branding;
    } else {
      this.branding = new BrandingV421(false, "", "", "", "");
    }
    this.workboxEnabled = workboxEnabled;
    this.translationFileUrl = translationFileUrl;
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
    Enterprise that = (Enterprise) o;
    return disclaimerEnabled == that.disclaimerEnabled
        && workboxEnabled == that.workboxEnabled
        && Objects.equals(name, that.name)
        && Objects.equals(branding, that.branding)
        && Objects.equals(token, that.token)
        && Objects.equals(contacts, that.contacts)
        && Objects.equals(translationFileUrl, that.translationFileUrl);
  }

  public BrandingV421 getBranding() {
    return branding;
  }

  /**
   * These branding getters throw NullPointerException if branding was later set to null through
   * setBranding() or update().
   */
  public Integer getColor() {
    return getBranding().getAccentColor();
  }

  public List<BriefContact> getContacts() {
    return contacts;
  }

  public String getDefaultAvatarUrl() {
    return getBranding().getDefaultAvatarUrl();
  }

  public String getProductName() {
    return getBranding().getProductName();
  }

  @Override
  public String getToken() {
    return token;
  }

  public String getTranslationFileUrl() {
    // A null base stays null; otherwise exactly one slash separates base and file name, so "x/"
    // and "x" both give "x/translation-web.zip".
    if (translationFileUrl == null) {
      return null;
    }
    return translationFileUrl.endsWith("/")
        ? translationFileUrl + TRANSLATION_FILE_NAME
        : translationFileUrl + "/" + TRANSLATION_FILE_NAME;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), name, branding, token, contacts,
        disclaimerEnabled, workboxEnabled, translationFileUrl);
  }

  public boolean isDisclaimerEnabled() {
    return disclaimerEnabled;
  }

  public boolean isWorkboxEnabled() {
    return workboxEnabled;
  }

  public String name() {
    return this.name;
  }

  public void setBranding(BrandingV421 branding) {
    this.branding = branding;
  }

  public void setContacts(List<BriefContact> contacts) {
    this.contacts = contacts;
  }

  public void setDisclaimerEnabled(boolean disclaimerEnabled) {
    this.disclaimerEnabled = disclaimerEnabled;
  }

  public void setName() {
    this.name = getName();
  }

  public void setTranslationFileUrl(String translationFileUrl) {
    this.translationFileUrl = translationFileUrl;
  }

  public void setWorkboxEnabled(boolean workboxEnabled) {
    this.workboxEnabled = workboxEnabled;
  }

  /**
   * Copies id, name, disclaimer flag, branding, workbox flag and token; contacts and
   * translationFileUrl are left as they were.
   */
  public void update(Enterprise enterprise) {
    setId(enterprise.getId());
    setName(enterprise.getName());
    // Must come after setName(String), because it copies the just-updated base-class name into the
    // field that name() returns.
    setName();
    setDisclaimerEnabled(enterprise.isDisclaimerEnabled());
    // Shares the other instance's branding object instead of copying it.
    setBranding(enterprise.getBranding());
    setWorkboxEnabled(enterprise.isWorkboxEnabled());
    this.token = enterprise.getToken();
  }
}
