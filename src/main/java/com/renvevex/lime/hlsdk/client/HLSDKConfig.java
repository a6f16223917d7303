/*
 * Holds the endpoints and key the SDK is configured with: two service URLs, an API key, and a
 * host, port and TLS flag for one more service. All fields are final and set once by the
 * constructor, and the getters return them unchanged.
 */
package com.renvevex.lime.hlsdk.client;

/**
 * Service Configuration data.
 */
public class HLSDKConfig {
    public final String antiphonyHost;
    public final int antiphonyPort;
    public final String citronUrl;
    public final String fermataUrl;
    public final String helpLightningApiKey;
    public final boolean antiphonyUseTls;

    public HLSDKConfig(String citronUrl, String fermataUrl, String helpLightningApiKey, String antiphonyHost, int antiphonyPort, boolean antiphonyUseTls) {
        this.citronUrl = citronUrl;
        this.fermataUrl = fermataUrl;
        this.helpLightningApiKey = helpLightningApiKey;
        this.antiphonyHost = antiphonyHost;
        this.antiphonyPort = antiphonyPort;
        this.antiphonyUseTls = antiphonyUseTls;
    }

    public String getAntiphonyHost() {
        return antiphonyHost;
    }

    public int getAntiphonyPort() {
        return antiphonyPort;
    }

    public String getCitronUrl() {
        return citronUrl;
    }

    public String getFermataUrl() {
        return fermataUrl;
    }

    public String getHelpLightningApiKey() {
        return helpLightningApiKey;
    }

    public boolean isAntiphonyUseTls() {
        return antiphonyUseTls;
    }

    @Override
    public String toString() {
        // Builds one "name: value" line per field, each ending in a newline. The int port goes
        // through %s, so 443 prints as "antiphonyPort: 443". Five fields are listed;
        // antiphonyUseTls is left out.
        return String.format("citronUrl: %s\n", citronUrl) +
                String.format("fermataUrl: %s\n", fermataUrl) +
                String.format("helpLightningApiKey: %s\n", helpLightningApiKey) +
                String.format("antiphonyHost: %s\n", antiphonyHost) +
                String.format("antiphonyPort: %s\n", antiphonyPort);
    }
}
