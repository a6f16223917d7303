/*
 * Holds per-data-center configuration. ENVIRONMENT_CONFIG maps a data-center label to a read-only
 * map of settings, and the string constants are the keys inside those inner maps. DataCenter names
 * the two known centers and carries the label used as the outer key, so a center's settings are
 * found with its label; DEFAULT_DATACENTER is US.
 */
package com.renvevex.lime.hlsdk.misc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Environment {

    public static final String OPEN_TOK_API_KEY = "opentok_api_key";

    public static final String APP_LINK_HOST = "app_link_host";

    public static final String BALLYHOO_HOST = "ballyhoo_host";

    public static final String BALLYHOO_DOCKER_HOST = "ballyhoo_docker_host";

    public static final String FERMATA_HOST = "fermata_host";

    public static final String MATOMO_SITE_ID_KEY = "matomo_site_id_key";

    /**
     * The outer map and each inner map are wrapped unmodifiable, so put on them throws
     * UnsupportedOperationException. The double-brace initialisers create anonymous HashMap
     * subclasses that are filled once at class load. Each inner map carries the same six keys.
     */
    public static final Map<String, Map<String, String>> ENVIRONMENT_CONFIG = Collections.unmodifiableMap(
            new HashMap<String, Map<String, String>>() {{
                put("proda", Collections.unmodifiableMap(
                        new HashMap<String, String>() {{
                            put(OPEN_TOK_API_KEY, "YOUR_US_OPENTOK_API_KEY");
                            put(APP_LINK_HOST, "app.company.example");
                            put(BALLYHOO_HOST, "realtime.company.example");
                            put(BALLYHOO_DOCKER_HOST, "containers-us.company.example");
                            put(FERMATA_HOST, "https://api.company.example");
                            put(MATOMO_SITE_ID_KEY, "5");
                        }}
                ));
                put("eu1", Collections.unmodifiableMap(
                        new HashMap<String, String>() {{
                            put(OPEN_TOK_API_KEY, "YOUR_EU_OPENTOK_API_KEY");
                            put(APP_LINK_HOST, "app.eu1.company.example");
                            put(BALLYHOO_HOST, "realtime.eu1.company.example");
                            put(BALLYHOO_DOCKER_HOST, "containers-us.company.example");
                            put(FERMATA_HOST, "https://api.eu1.company.example");
                            put(MATOMO_SITE_ID_KEY, "6");
                        }}
                ));
            }}
    );
    public static final DataCenter DEFAULT_DATACENTER = DataCenter.US;

    public enum DataCenter {

        US("proda"),
        EU("eu1");

        public final String label;

        public String getLabel() {
            return label;
        }

        /**
         * Returns a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static DataCenter[] getAllCenters() {
            return new DataCenter[]{US, EU};
        }

        /**
         * Compares case-insensitively against EU's label only and falls back to US for everything
         * else: "EU1" gives EU, while null, "proda" or an unknown label all give US.
         */
        public static DataCenter getDataCenterFromLabel(String label) {
            DataCenter dataCenter = DataCenter.US;
            if (label != null) {
                if (label.equalsIgnoreCase(DataCenter.EU.label)) {
                    dataCenter = DataCenter.EU;
                }
            }
            return dataCenter;
        }

        DataCenter(String label) {
            this.label = label;
        }

    }

}
