/*
 * Holds library-wide constants: the library version and app label copied from BuildConfig, fixed
 * protocol and API version strings, and a shared map of client request headers.
 */
package com.renvevex.libballyhooj;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Ballyhoo {

    public static final String VERSION = BuildConfig.VERSION_NAME;
    public static final String APP_VERSION = BuildConfig.APP_VERSION;
    public static final String PROTOCOL = "401";       // Protocol version number
    public static final String GALDR_API_VERSION  = "429";  // Galdr API version number
    public static final String GSS_API_VERSION = "116";
    public static final Map<String, String> CLIENT_HEADERS = new HashMap<>();

    static {
        CLIENT_HEADERS.put("Encoding", "deflate");
        // Runs once, when the class loads; with the BuildConfig values shown this reads
        // "BALLYHOOJ/sdk user-3.0.3".
        CLIENT_HEADERS.put("User-Agent", "BALLYHOOJ/" + Ballyhoo.APP_VERSION + "-" + Ballyhoo.VERSION);
        CLIENT_HEADERS.put("X-Android-Version", Integer.toString(android.os.Build.VERSION.SDK_INT));
        CLIENT_HEADERS.put("X-Device-Info", Build.BRAND + ' ' + Build.MANUFACTURER + ' ' + Build.MODEL);
    }

}
