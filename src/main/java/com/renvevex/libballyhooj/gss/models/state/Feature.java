/*
 * Maps the snake_case names used in the session state to enum constants, falling back to
 * UNSUPPORTED_FEATURE for any name it does not know. A lookup table keyed by each constant's
 * gssName is filled once when the enum class initializes, and the conversion methods read from it.
 */
package com.renvevex.libballyhooj.gss.models.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Feature {
    RECORDING("record_session"),
    GIVE_HELP_ON_PHOTO("give_help_on_photo"),
    PAN_ZOOM_ON_PHOTO("pan_zoom_on_photo"),
    THREE_PARTY_CALL("three_party_call"),
    DOC_SHARING("document_sharing"),
    TELESTRATION_ON_FIELD("telestration_on_field"),
    CALL_CENTER_MODE("call_center_mode"),
    UNSUPPORTED_FEATURE("unsupported_feature"),
    ENABLE_MESSAGING("enable_messaging"),
    SCREEN_SHARING("screen_sharing");

    public final String gssName;

    /**
     * Filled in the static block below, which runs after all constants exist, so values() already
     * returns every constant.
     */
    public static final Map<String, Feature> featuresByGssName;
    static {
        featuresByGssName = new HashMap<>();
        for (Feature feature : values()) {
            featuresByGssName.put(feature.gssName, feature);
        }
    }

    Feature(String gssName) {
        this.gssName = gssName;
    }

    public static Feature[] allFeatures() {
        return new Feature[] {
                RECORDING,
                GIVE_HELP_ON_PHOTO,
                PAN_ZOOM_ON_PHOTO,
                THREE_PARTY_CALL,
                DOC_SHARING,
                TELESTRATION_ON_FIELD,
                CALL_CENTER_MODE,
                UNSUPPORTED_FEATURE,
                ENABLE_MESSAGING,
                SCREEN_SHARING,
        };
    }

    public static Feature fromGssName(String gssName) {
        Feature result = featuresByGssName.get(gssName);
        // A null or unknown name, e.g. "foo", finds no entry and yields UNSUPPORTED_FEATURE.
        return result == null ? UNSUPPORTED_FEATURE : result;
    }

    public static List<Feature> fromGssNames(List<String> gssNames) {
        List<Feature> result = new ArrayList<>();
        // Keeps input order and size; each unknown name becomes its own UNSUPPORTED_FEATURE entry.
        for(String s : gssNames) {
            result.add(Feature.fromGssName(s));
        }
        return result;
    }
}
