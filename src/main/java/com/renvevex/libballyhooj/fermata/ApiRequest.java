/*
 * Stores the parts of one REST call, fixed at construction, for a command to perform;
 * FermataClient builds one for each permissions request.
 */
package com.renvevex.libballyhooj.fermata;

import java.util.HashMap;
import java.util.Map;

/**
 * One REST call: method, URL, parameters (query for GET, JSON body for POST) and headers.
 */
public class ApiRequest {

    private final String method;
    private final String url;
    /**
     * The caller's map is kept by reference, so later changes to it show through getParams.
     */
    private final HashMap<String, String> params;
    private final Map<String, String> headers;
    /**
     * Kept apart from the headers; FermataClient passes its configured key here while the user
     * token goes in the Authorization header.
     */
    private final String apiKey;

    public ApiRequest(String method, String url, HashMap<String, String> params, Map<String, String> headers,
                      String apiKey) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.apiKey = apiKey;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getApiKey() {
        return apiKey;
    }
}
