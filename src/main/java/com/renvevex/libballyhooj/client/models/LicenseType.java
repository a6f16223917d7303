/*
 * Lists license kinds with their text forms and maps text back to a kind.
 */
package com.renvevex.libballyhooj.client.models;

public enum LicenseType {
  TEAM("team"),
  EXPERT("expert"),
  DEVICE("device");

  public final String licenseString;

  LicenseType(String licenseString) {
    this.licenseString = licenseString;
  }

  public static LicenseType[] getAll() {
    return new LicenseType[] {
        TEAM,
        EXPERT,
        DEVICE,
    };
  }

  /**
   * Case-insensitive, so "Team" gives TEAM, while null or any unmatched text gives EXPERT.
   */
  public static LicenseType fromString(String licenseString) {
    for (LicenseType type : LicenseType.values()) {
      if (type.getLicenseString().equalsIgnoreCase(licenseString)) {
        return type;
      }
    }
    return EXPERT;
  }

  public String getLicenseString() {
    return licenseString;
  }
}
