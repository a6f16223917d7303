/*
 * Picks one DeviceProfile from Build.MANUFACTURER when constructed and keeps it in the final
 * profile field. INSTANCE is created when the class initializes, and getInstance and
 * getDeviceProfile only return what was already chosen.
 */
package com.renvevex.lime.hlsdk.device;

import android.os.Build;

public class DeviceProfileFactory {

  //region - Members
  public static final DeviceProfileFactory INSTANCE = new DeviceProfileFactory();

  public final DeviceProfile profile;
  //endregion

  //region - Aux
  public DeviceProfileFactory() {
    DeviceProfile deviceProfile;
    // The checks run in order and the first match wins. vuzix needs a whole-name case-insensitive
    // match, while realwear and zebra need only appear somewhere in the lowercased name. A
    // manufacturer of RealWear Inc becomes realwear inc and selects RealwearDeviceProfile;
    // anything unmatched gets DefaultDeviceProfile.
    if (Build.MANUFACTURER.equalsIgnoreCase("vuzix"))
      deviceProfile = new VuzixDeviceProfile();
    else if (Build.MANUFACTURER.toLowerCase().contains("realwear")) {
      deviceProfile = new RealwearDeviceProfile();
    } else if (Build.MANUFACTURER.toLowerCase().contains("zebra")) {
      deviceProfile = new ZebraDeviceProfile();
    } else
      deviceProfile = new DefaultDeviceProfile();

    profile = deviceProfile;
  }

  public static DeviceProfileFactory getInstance() {
    return INSTANCE;
  }
  //endregion

  //region - Methods
  public DeviceProfile getDeviceProfile() {
    return profile;
  }
  //endregion
}
