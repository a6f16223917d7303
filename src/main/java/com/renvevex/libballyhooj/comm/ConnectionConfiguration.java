/*
 * Holds the host, port, TLS flag, protocol and API versions and the HTTP headers for a connection,
 * and always puts the API key into those headers.
 */
package com.renvevex.libballyhooj.comm;

import java.util.HashMap;

import java8.util.Optional;

@SuppressWarnings("unused")
public class ConnectionConfiguration {
    private String mHost;
    private int mPort;

    private boolean mTls;
    private HashMap<String, String> mHeaders;
    private String mProtocolVersion;
    private String mApiVersion;

    public static final String API_KEY_HEADER = "x-helplightning-api-key";

    public ConnectionConfiguration(String host, int port, boolean tls, String protocolVersion, String apiVersion,
                                   String apiKey) {
        // Delegates with null headers, which the main constructor replaces with a new map.
        this(host, port, tls, protocolVersion, apiVersion, null, apiKey);
    }

    public ConnectionConfiguration(String host,
                                   int port,
                                   boolean tls,
                                   String protocolVersion,
                                   String apiVersion,
                                   HashMap<String, String> headers,
                                   String apiKey) throws IllegalStateException {
        mHost = host;
        mPort = port;

        mTls = tls;
        mProtocolVersion = protocolVersion;
        mApiVersion = apiVersion;
        // A given map is used itself, not copied, so the API key put below also lands in the
        // caller's map.
        mHeaders = Optional.ofNullable(headers).orElseGet(HashMap::new);

        // A null key throws IllegalStateException after the other fields are already set; an API
        // key entry already in the given headers is overwritten.
        if (apiKey != null)
            mHeaders.put(API_KEY_HEADER, apiKey);
        else
            throw new IllegalStateException("API key must be specified");

    }

    public String getApiKey() {
        // Read from the headers, so changing that entry through getHeaders changes this value.
        return getHeaders().get(API_KEY_HEADER);
    }

    public String getApiVersion() {
        return mApiVersion;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public boolean isTls() {
        return mTls;
    }

    @Override
    public String toString() {
        // Only host and port are printed; headers are not included.
        String info = "";
        info += String.format("host: %s\n", mHost);
        info += String.format("port: %s\n", mPort);
        return info;
    }
}
