/*
 * A single shared REST client that holds the host and API key set by the app and turns a user
 * token into a permissions lookup. getUserPermissions builds a GET ApiRequest for the host plus
 * the permissions path and runs it through an HttpCommand on a shared thread pool. A callback then
 * parses the reply body as a JSON array of strings. setHost must be called before any request,
 * because the URL is built by plain string concatenation.
 */
package com.renvevex.libballyhooj.fermata;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.HttpCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The client of the REST API: set its host and API key, then call it with a user's token.
 */
public class FermataClient {

    static final String USER_PERMISSIONS_PATH = "/api/v1/user/permissions";
    /**
     * 30000 ms, that is 30 seconds, passed to each HttpCommand build.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final FermataClient instance = new FermataClient();

    /**
     * A cached pool creates threads on demand and reuses idle ones; every request of the single
     * instance shares it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String apiKey;
    private String host;

    public static FermataClient getInstance() {
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Resolves with the permission names of the user whose token is given.
     */
    public Deferred getUserPermissions(String userToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", userToken);
        // The parameter map is empty for this GET; the user token travels in the Authorization
        // header and the API key inside the ApiRequest itself.
        ApiRequest request = new ApiRequest("GET", host + USER_PERMISSIONS_PATH, new HashMap<>(), headers, apiKey);
        Deferred deferred = new HttpCommand(executor).build(request, TIMEOUT_MS);
        // The cast fixes the lambda's parameter type, and the returned list becomes the value
        // passed down the chain; for example, a body of ["read","write"] yields a list of two
        // strings. A body that is not a JSON array makes JSONArray throw.
        deferred.addCallback((Callback<ApiResponse>) response -> {
            JSONArray array = new JSONArray(response.getText());
            List<String> permissions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                permissions.add(array.getString(i));
            }
            return permissions;
        });
        return deferred;
    }
}
