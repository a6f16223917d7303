// Replacement for the REST API (stand-in): JSON over HTTP on 127.0.0.1, answered from the account server's users and permissions, and the files sent in its session chats.
package com.renvevex.stubs.server;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * GET /api/v1/user/permissions with the API key header and "Authorization: &lt;auth token&gt;"
 * answers a JSON array of permission names; a bad key or token gets 401 with {"error": ...}.
 */
public class RestServer implements Closeable {
    public static final String API_KEY_HEADER = ConnectionConfiguration.API_KEY_HEADER;
    public static final String PERMISSIONS_PATH = "/api/v1/user/permissions";
    /** GET FILES_PATH + id answers the bytes of a file sent in a session chat. */
    public static final String FILES_PATH = "/files/";
    private final AccountServer accounts;
    private final HttpServer http;

    public RestServer(int port, AccountServer accounts) throws IOException {
        this.accounts = accounts;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(PERMISSIONS_PATH, this::permissions);
        http.createContext(FILES_PATH, this::file);
        http.start();
    }

    /** The base URL that the REST client's host setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void permissions(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String apiKey = exchange.getRequestHeaders().getFirst(API_KEY_HEADER);
        if (apiKey == null || !accounts.apiKeys.contains(apiKey)) {
            send(exchange, 401, "{\"error\":\"bad API key\"}");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        AccountServer.Grant grant = accounts.grants.get(auth);
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) {
            send(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        List<String> granted = accounts.permissions.getOrDefault(grant.userId, List.of());
        for (int i = 0; i < granted.size(); i++)
            json.append(i == 0 ? "" : ",").append('"').append(granted.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        send(exchange, 200, json.append("]").toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        HashMap<String, Object> file = accounts.sessionResources.get(exchange.getRequestURI().getPath().substring(FILES_PATH.length()));
        if (file == null) {
            send(exchange, 404, "{\"error\":\"no such file\"}");
            return;
        }
        byte[] bytes = (byte[]) file.get("bytes");
        exchange.getResponseHeaders().set("Content-Type", (String) file.get("mime_type"));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
