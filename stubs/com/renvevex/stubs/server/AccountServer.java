// Replacement for the account server (stand-in): users, sign-in tokens and user info kept in memory.
package com.renvevex.stubs.server;

import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountServer extends BallyhooServer {
    public static final String API_VERSION = "429";
    public static final int UNKNOWN_EMAIL = 1012;
    public static final int INVALID_TOKEN = 1042;

    /** Users by id, each a struct in the shape user_get_info answers. */
    public final Map<Integer, HashMap<String, Object>> users = new ConcurrentHashMap<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Auth token to user id. */
    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public AccountServer(int port, String apiKey) throws IOException {
        super(port, API_VERSION, apiKey);
        handle("user_authenticate", (session, request) -> {
            Object[] args = request.getArgs();
            Integer id = findByEmail((String) args[0]);
            if (id == null)
                throw new BallyhooException(UNKNOWN_EMAIL, "unknown email");
            if (!args[1].equals(passwords.get(args[0])) && !id.equals(tokens.get(args[1])))
                throw new BallyhooException(AUTHENTICATION_FAILED, "wrong password");
            session.owner = id;
            return new Object[] {newToken(id), newToken(id)};
        });
        handle("user_get_info", (session, request) -> {
            Integer id = tokens.get((String) request.getArgs()[0]);
            if (id == null)
                throw new BallyhooException(INVALID_TOKEN, "invalid token");
            return users.get(id);
        });
    }

    public int addUser(String email, String password, String name) {
        int id = nextId.getAndIncrement();
        HashMap<String, Object> avatar = new HashMap<>();
        avatar.put("is_default", true);
        avatar.put("url", "");
        avatar.put("timestamp", new Date());
        HashMap<String, Object> oauth2 = new HashMap<>();
        oauth2.put("logout_url", "");
        oauth2.put("provider", "");
        oauth2.put("account_url", "");
        HashMap<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        user.put("username", email);
        user.put("email", email);
        user.put("title", "");
        user.put("location", "");
        user.put("phone", "");
        user.put("status", "");
        user.put("avatar", avatar);
        user.put("available", true);
        user.put("auth_type", "password");
        user.put("oauth2", oauth2);
        user.put("license", "pro");
        user.put("language", "en");
        users.put(id, user);
        passwords.put(email, password);
        return id;
    }

    /** Signs the user in without a password, as a stored token would. */
    public String newToken(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    private Integer findByEmail(String email) {
        for (Map.Entry<Integer, HashMap<String, Object>> e : users.entrySet()) {
            if (e.getValue().get("email").equals(email))
                return e.getKey();
        }
        return null;
    }

    /**
     * Runs until stopped: AccountServer [port [apiKey [email password name]]].
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4430;
        AccountServer server = new AccountServer(port, args.length > 1 ? args[1] : "local-api-key");
        if (args.length > 4)
            server.addUser(args[2], args[3], args[4]);
        System.out.println("account server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
