// Replacement for the account server (stand-in): users, tokens, workspaces, contacts, groups, sessions, chats, video requests, links and workboxes kept in memory.
package com.renvevex.stubs.server;

import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public class AccountServer extends BallyhooServer {
    public static final String API_VERSION = "429";
    public static final int PERMISSION_DENIED = 202;
    public static final int INVALID_SESSION = 301;
    public static final int INVALID_METHOD_PARAMETER = 402;
    public static final int EXISTING_CONTACT = 1002;
    public static final int EXPIRED_TOKEN = 1003;
    public static final int INVALID_PASSWORD = 1008;
    public static final int UNKNOWN_EMAIL = 1012;
    public static final int UNKNOWN_CONTACT_REQUEST = 1013;
    public static final int EXISTING_CONTACT_REQUEST = 1031;
    public static final int CONTACT_REQUEST_ACTION = 1033;
    public static final int UNKNOWN_CONTACT = 1040;
    public static final int INVALID_TOKEN = 1042;
    public static final int DATA_UNAVAILABLE = 1043;

    /** A signed-in token: whose it is, in which workspace, and until when. */
    public static class Grant {
        public final int userId;
        public final int workspaceId;
        public volatile long expiresAt;

        Grant(int userId, int workspaceId, long expiresAt) {
            this.userId = userId;
            this.workspaceId = workspaceId;
            this.expiresAt = expiresAt;
        }
    }

    /** One conversation between users; each member holds their own token for it. */
    public static class Room {
        final String id;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<HashMap<String, Object>> messages = new ArrayList<>();
        final Map<Integer, Integer> lastRead = new HashMap<>();
        Date updatedAt = new Date();
        boolean videoActive;
        String pin = "";

        Room(String id) {
            this.id = id;
        }
    }

    /** Users by id, each a struct in the shape user_get_info answers. */
    public final Map<Integer, HashMap<String, Object>> users = new ConcurrentHashMap<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Auth token to user id. */
    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    public final Map<String, Grant> grants = new ConcurrentHashMap<>();
    public final Map<String, Integer> refreshTokens = new ConcurrentHashMap<>();
    /** How long an auth token lasts. */
    public volatile long tokenLifetimeMs = 3600_000;
    public final Map<Integer, HashMap<String, Object>> workspaces = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> workspaceMembers = new ConcurrentHashMap<>();
    public final Map<Integer, HashMap<String, Object>> enterprises = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> contacts = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> favorites = new ConcurrentHashMap<>();
    public final Map<Integer, HashMap<String, Object>> groups = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> groupMembers = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> groupFavorites = new ConcurrentHashMap<>();
    /** Contact requests by id: from (user id), email (of the invitee), greeting, sent_at. */
    public final Map<Integer, HashMap<String, Object>> contactRequests = new ConcurrentHashMap<>();
    public final Map<Integer, List<String>> permissions = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> acceptedDisclaimers = new ConcurrentHashMap<>();
    public final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Session token to {room id, user id}. */
    public final Map<String, Object[]> roomTokens = new ConcurrentHashMap<>();
    /** Files sent in session chats by id: id, room, mime_type, created_at and bytes. */
    public final Map<String, HashMap<String, Object>> sessionResources = new ConcurrentHashMap<>();
    /** Where those files are served over HTTP, the id appended. */
    public volatile String filesUrl = "http://127.0.0.1:4432" + RestServer.FILES_PATH;
    /** Video requests by id: room, from, to, gss token. */
    public final Map<String, HashMap<String, Object>> videoRequests = new ConcurrentHashMap<>();
    public final Map<Integer, List<HashMap<String, Object>>> recentCalls = new ConcurrentHashMap<>();
    public final Map<String, HashMap<String, Object>> links = new ConcurrentHashMap<>();
    /** Links sent by email or text message: url, email, phone. */
    public final List<HashMap<String, Object>> sentLinks = Collections.synchronizedList(new ArrayList<>());
    public final List<HashMap<String, Object>> analytics = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded log files: user_id, filename, message and bytes. */
    public final List<HashMap<String, Object>> logFiles = Collections.synchronizedList(new ArrayList<>());
    /** Where the call-session server listens, handed out in gss_info; and the server itself, told of each token. */
    public volatile String gssUrl = "gss://127.0.0.1:4431";
    public volatile GssServer gss;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final AtomicInteger nextWorkspace = new AtomicInteger(1);

    public AccountServer(int port, String apiKey) throws IOException {
        this(port, apiKey, null);
    }

    public AccountServer(int port, String apiKey, SSLContext tls) throws IOException {
        super(port, API_VERSION, apiKey, tls);
        addWorkspace("Personal", 0);
        authCommands();
        profileCommands();
        contactCommands();
        sessionCommands();
        linkCommands();
        callCommands();
        workboxCommands();
        for (String name : new String[] {"conn_unregister", "conn_ping", "device_set_push_id",
                "device_delete_push_id", "device_set_state"})
            handle(name, (session, request) -> true);
        handle("conn_register", (session, request) -> {
            session.owner = grant(request.getArgs()[0]).userId;
            return true;
        });
        handle("diagnostic_analytics", (session, request) -> {
            grant(request.getArgs()[0]);
            analytics.add(new HashMap<>((Map<String, Object>) request.getArgs()[1]));
            return true;
        });
        handle("diagnostic_upload_log_file", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            if (request.getStreams() == null || request.getStreams().length == 0)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no file");
            HashMap<String, Object> file = new HashMap<>();
            file.put("user_id", g.userId);
            file.put("filename", request.getArgs()[1]);
            file.put("message", request.getArgs()[2]);
            file.put("bytes", request.getStreams()[0].readAllBytes());
            logFiles.add(file);
            return true;
        });
    }

    private void authCommands() {
        handle("user_authenticate", (session, request) -> {
            Object[] args = request.getArgs();
            Integer id = findByEmail((String) args[0]);
            if (id == null)
                throw new BallyhooException(UNKNOWN_EMAIL, "unknown email");
            Grant old = grants.get(String.valueOf(args[1]));
            if (!args[1].equals(passwords.get(args[0])) && (old == null || old.userId != id))
                throw new BallyhooException(AUTHENTICATION_FAILED, "wrong password");
            session.owner = id;
            return newTokens(id, defaultWorkspace(id));
        });
        handle("anonymous_authenticate", (session, request) -> {
            int id = addUser("anonymous-" + request.getArgs()[0] + "@local", UUID.randomUUID().toString(), "Guest");
            session.owner = id;
            return newToken(id);
        });
        handle("user_refresh_token", (session, request) -> {
            Object[] args = request.getArgs();
            // The auth token may be the expired one or empty, as at sign-in with a stored refresh token.
            Integer id = refreshTokens.get(String.valueOf(args[1]));
            if (id == null)
                throw new BallyhooException(INVALID_TOKEN, "invalid refresh token");
            Grant old = grants.get(String.valueOf(args[0]));
            session.owner = id;
            return newTokens(id, old != null && old.userId == id ? old.workspaceId : defaultWorkspace(id));
        });
        handle("user_exchange_token", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            return newTokens(g.userId, g.workspaceId);
        });
        handle("workspace_switch", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            int workspace = toInt(request.getArgs()[1]);
            if (!workspaceMembers.getOrDefault(workspace, Set.of()).contains(g.userId))
                throw new BallyhooException(PERMISSION_DENIED, "not in workspace " + workspace);
            return newTokens(g.userId, workspace);
        });
        handle("user_get_workspaces", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, HashMap<String, Object>> e : workspaces.entrySet()) {
                if (workspaceMembers.get(e.getKey()).contains(user))
                    list.add(e.getValue());
            }
            return list.toArray();
        });
        handle("user_get_info", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            session.owner = g.userId;
            return users.get(g.userId);
        });
        handle("user_get_permissions", (session, request) ->
                permissions.getOrDefault(grant(request.getArgs()[0]).userId, List.of()).toArray());
        handle("user_get_enterprises", (session, request) -> {
            HashMap<String, Object> enterprise = enterprises.get(grant(request.getArgs()[0]).workspaceId);
            return enterprise == null ? new Object[0] : new Object[] {enterprise};
        });
        handle("enterprise_get_info", (session, request) -> enterpriseByToken(request.getArgs()[0]));
        handle("user_get_branding", (session, request) -> {
            HashMap<String, Object> enterprise = enterprises.get(toInt(request.getArgs()[0]));
            if (enterprise == null)
                throw new BallyhooException(DATA_UNAVAILABLE, "no branding");
            return enterprise.get("branding");
        });
        handle("user_password_policy", (session, request) -> passwordPolicy());
        handle("enterprise_password_policy", (session, request) -> {
            enterpriseByToken(request.getArgs()[0]);
            return passwordPolicy();
        });
        handle("disclaimer_get", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            HashMap<String, Object> enterprise = enterprises.get(g.workspaceId);
            if (enterprise == null || !(Boolean) enterprise.get("disclaimer_enabled"))
                throw new BallyhooException(DATA_UNAVAILABLE, "no disclaimer");
            HashMap<String, Object> disclaimer = new HashMap<>();
            disclaimer.put("enterprise_id", enterprise.get("id"));
            disclaimer.put("enterprise_name", enterprise.get("name"));
            disclaimer.put("needs_acceptance",
                    !acceptedDisclaimers.getOrDefault(g.userId, Set.of()).contains(g.workspaceId));
            disclaimer.put("disclaimer_text", "Calls in " + enterprise.get("name") + " may be recorded.");
            disclaimer.put("delete_user_upon_decline", false);
            return disclaimer;
        });
        handle("disclaimer_accept", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            Set<Integer> accepted = acceptedDisclaimers.computeIfAbsent(g.userId, k -> ConcurrentHashMap.newKeySet());
            if (Boolean.TRUE.equals(request.getArgs()[1]))
                accepted.add(g.workspaceId);
            else
                accepted.remove(g.workspaceId);
            setField(g.userId, "disclaimer_accepted", request.getArgs()[1]);
            return true;
        });
    }

    private void profileCommands() {
        for (String field : new String[] {"email", "language", "location", "name", "phone", "status", "title", "username"}) {
            handle("user_set_" + field, (session, request) -> {
                setField(grant(request.getArgs()[0]).userId, field, String.valueOf(request.getArgs()[1]));
                return true;
            });
        }
        handle("user_set_on_call", (session, request) -> {
            setField(grant(request.getArgs()[0]).userId, "expert_on_call", request.getArgs()[1]);
            return true;
        });
        handle("user_set_unavailable", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            users.get(user).put("unavailable_expires_at",
                    new Date(System.currentTimeMillis() + toInt(request.getArgs()[1]) * 60_000L));
            setField(user, "available", false);
            return true;
        });
        handle("user_cancel_unavailable", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            users.get(user).remove("unavailable_expires_at");
            setField(user, "available", true);
            return true;
        });
        handle("user_set_password", (session, request) -> {
            Object[] args = request.getArgs();
            String email = (String) users.get(grant(args[0]).userId).get("email");
            if (!args[1].equals(passwords.get(email)))
                throw new BallyhooException(AUTHENTICATION_FAILED, "wrong password");
            if (String.valueOf(args[2]).length() < 6)
                throw new BallyhooException(INVALID_PASSWORD, "password too short");
            passwords.put(email, (String) args[2]);
            return true;
        });
        // A path, which the client puts under the data centre's link host.
        handle("user_get_personal_room_url", (session, request) -> "/" + grant(request.getArgs()[0]).userId);
    }

    private void contactCommands() {
        handle("user_search_contacts", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            return page(g.userId, contactsOf(g.userId), request.getArgs());
        });
        handle("user_search_favorites", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            return page(g.userId, favorites.getOrDefault(g.userId, Set.of()), request.getArgs());
        });
        handle("user_search_all_contacts", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            Set<Integer> all = new LinkedHashSet<>(contactsOf(g.userId));
            all.addAll(workspaceMembers.getOrDefault(g.workspaceId, Set.of()));
            all.remove(g.userId);
            return page(g.userId, all, request.getArgs());
        });
        handle("user_search_team", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            Set<Integer> team = new LinkedHashSet<>(workspaceMembers.getOrDefault(g.workspaceId, Set.of()));
            team.remove(g.userId);
            return page(g.userId, team, request.getArgs());
        });
        handle("enterprise_search_users", (session, request) -> {
            HashMap<String, Object> enterprise = enterpriseByToken(request.getArgs()[0]);
            Grant g = grant(request.getArgs()[1]);
            Set<Integer> team = new LinkedHashSet<>(workspaceMembers.get((Integer) enterprise.get("id")));
            team.remove(g.userId);
            return page(g.userId, team, Arrays.copyOfRange(request.getArgs(), 1, 5));
        });
        handle("user_get_contact", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            int id = toInt(request.getArgs()[1]);
            if (!users.containsKey(id))
                throw new BallyhooException(UNKNOWN_CONTACT, "unknown contact");
            return briefContact(g.userId, id);
        });
        handle("search_user", (session, request) -> {
            grant(request.getArgs()[0]);
            String query = String.valueOf(request.getArgs()[1]).toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (int id : users.keySet()) {
                if (matches(id, query) && found.size() < toInt(request.getArgs()[2]))
                    found.add(user(id));
            }
            return found.toArray();
        });
        handle("contact_delete", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            int other = toInt(request.getArgs()[1]);
            if (!contactsOf(user).remove(other))
                throw new BallyhooException(UNKNOWN_CONTACT, "not a contact");
            contactsOf(other).remove(user);
            favorites.getOrDefault(user, new LinkedHashSet<>()).remove(other);
            pushToUser(user, "contact_removed", user, String.valueOf(other));
            pushToUser(other, "contact_removed", other, String.valueOf(user));
            return true;
        });
        handle("contact_favorite", (session, request) -> favorite(favorites, request.getArgs(), true));
        handle("contact_unfavorite", (session, request) -> favorite(favorites, request.getArgs(), false));
        handle("group_favorite", (session, request) -> favorite(groupFavorites, request.getArgs(), true));
        handle("group_unfavorite", (session, request) -> favorite(groupFavorites, request.getArgs(), false));
        handle("user_search_on_call_groups", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            Set<Integer> mine = new LinkedHashSet<>();
            for (Map.Entry<Integer, Set<Integer>> e : groupMembers.entrySet()) {
                if (e.getValue().contains(g.userId))
                    mine.add(e.getKey());
            }
            return groupPage(g.userId, mine, request.getArgs());
        });
        handle("user_search_on_call_group_favorites", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            return groupPage(g.userId, groupFavorites.getOrDefault(g.userId, Set.of()), request.getArgs());
        });
        handle("contact_request_get", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            boolean incoming = "incoming".equals(request.getArgs()[1]);
            String email = (String) users.get(g.userId).get("email");
            List<Object> list = new ArrayList<>();
            for (HashMap<String, Object> r : contactRequests.values()) {
                if (incoming ? email.equals(r.get("email")) : r.get("from").equals(g.userId))
                    list.add(contactRequest(r, incoming));
            }
            return list.toArray();
        });
        handle("contact_request_create", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            String email = String.valueOf(request.getArgs()[1]);
            Integer to = findByEmail(email);
            if (to != null && contactsOf(user).contains(to))
                throw new BallyhooException(EXISTING_CONTACT, "already a contact");
            for (HashMap<String, Object> r : contactRequests.values()) {
                if (r.get("from").equals(user) && email.equals(r.get("email")))
                    throw new BallyhooException(EXISTING_CONTACT_REQUEST, "already requested");
            }
            HashMap<String, Object> r = new HashMap<>();
            r.put("id", nextId.getAndIncrement());
            r.put("from", user);
            r.put("email", email);
            r.put("greeting", String.valueOf(request.getArgs()[2]));
            r.put("sent_at", new Date());
            contactRequests.put((Integer) r.get("id"), r);
            if (to != null)
                pushToUser(to, "contact_request_added", to, contactRequest(r, true));
            return true;
        });
        handle("contact_request_update", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            HashMap<String, Object> r = contactRequests.get(toInt(request.getArgs()[1]));
            if (r == null)
                throw new BallyhooException(UNKNOWN_CONTACT_REQUEST, "unknown contact request");
            int from = (Integer) r.get("from");
            Integer to = findByEmail((String) r.get("email"));
            String action = String.valueOf(request.getArgs()[2]);
            boolean mine = from == user;
            boolean toMe = to != null && to == user;
            if (("cancel".equals(action) && !mine) || (("accept".equals(action) || "reject".equals(action)) && !toMe))
                throw new BallyhooException(CONTACT_REQUEST_ACTION, "cannot " + action + " this request");
            if (!Set.of("accept", "reject", "cancel").contains(action))
                throw new BallyhooException(CONTACT_REQUEST_ACTION, "unknown action " + action);
            contactRequests.remove(r.get("id"));
            if ("accept".equals(action)) {
                contactsOf(from).add(to);
                contactsOf(to).add(from);
                pushToUser(from, "contact_added", from, briefContact(from, to));
                pushToUser(to, "contact_added", to, briefContact(to, from));
            }
            pushToUser(from, "contact_request_removed", from, r.get("id"));
            if (to != null)
                pushToUser(to, "contact_request_removed", to, r.get("id"));
            return true;
        });
    }

    private void sessionCommands() {
        handle("session_create_with_contact", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            return sessionFor(user, roomWith(user, List.of(toInt(request.getArgs()[1]))));
        });
        handle("session_create_with_contacts", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            List<Integer> others = new ArrayList<>();
            for (Object o : (Object[]) request.getArgs()[1])
                others.add(toInt(o));
            return sessionFor(user, roomWith(user, others));
        });
        handle("session_create", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            List<Integer> others = new ArrayList<>();
            for (Object o : (Object[]) request.getArgs()[1])
                others.add(grant(o).userId);
            return sessionFor(user, roomWith(user, others));
        });
        handle("session_add_user", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            room.members.add(grant(request.getArgs()[1]).userId);
            changed(room);
            return sessionFor((Integer) member[1], room);
        });
        handle("session_get_by_id", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Room room = rooms.get(String.valueOf(request.getArgs()[1]));
            if (room == null || !room.members.contains(user))
                throw new BallyhooException(INVALID_SESSION, "no such session");
            return sessionFor(user, room);
        });
        handle("session_get_personal_room_for", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            String url = String.valueOf(request.getArgs()[1]);
            int owner = toInt(url.substring(url.lastIndexOf('/') + 1));
            if (!users.containsKey(owner))
                throw new BallyhooException(INVALID_SESSION, "no such room");
            return sessionFor(user, roomWith(user, List.of(owner)));
        });
        handle("session_get_recent", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            List<Object> list = new ArrayList<>();
            for (Room room : roomsOf(user))
                list.add(sessionFor(user, room));
            return list.toArray();
        });
        handle("session_get_recent_chats", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            List<Object> list = new ArrayList<>();
            for (Room room : roomsOf(user)) {
                if (room.messages.isEmpty() || list.size() >= toInt(request.getArgs()[1]))
                    continue;
                HashMap<String, Object> chat = new HashMap<>();
                chat.put("session", sessionFor(user, room));
                chat.put("latest_message", room.messages.get(room.messages.size() - 1));
                int read = room.lastRead.getOrDefault(user, 0);
                if (read > 0)
                    chat.put("most_recent_read_message", room.messages.get(read - 1));
                chat.put("unread_count", unread(room, user));
                list.add(chat);
            }
            return list.toArray();
        });
        handle("session_get_unread_message_count", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            int count = 0;
            for (Room room : roomsOf(user))
                count += unread(room, user);
            return count;
        });
        handle("session_get_recent_calls", (session, request) -> {
            List<Object> list = new ArrayList<>();
            for (Object call : recentCalls.getOrDefault(grant(request.getArgs()[0]).userId, List.of()).toArray()) {
                HashMap<String, Object> c = new HashMap<>((HashMap<String, Object>) call);
                HashMap<String, Object> notes = callNotes.get(String.valueOf(c.get("call_id")));
                if (notes != null && notes.containsKey("tags"))
                    c.put("tags", ((List<?>) notes.get("tags")).toArray());
                list.add(c);
            }
            return list.toArray();
        });
        handle("session_leave", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            room.members.remove(member[1]);
            pushToUser((Integer) member[1], "session_removed", member[1], room.id);
            changed(room);
            return true;
        });
        handle("session_delete_chat", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Room room = rooms.get(String.valueOf(request.getArgs()[1]));
            if (room == null || !room.members.contains(user))
                throw new BallyhooException(INVALID_SESSION, "no such session");
            room.lastRead.put(user, room.messages.size());
            pushToUser(user, "session_chat_deleted", user, tokenFor(user, room), room.id);
            return true;
        });
        handle("session_send_message", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            return addMessage(rooms.get((String) member[0]), (Integer) member[1], null, String.valueOf(request.getArgs()[1]));
        });
        handle("session_reply_to_message", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            message(room, request.getArgs()[1]);
            return addMessage(room, (Integer) member[1], String.valueOf(request.getArgs()[1]),
                    String.valueOf(request.getArgs()[2])).get("id");
        });
        handle("session_get_message", (session, request) ->
                message(rooms.get((String) member(request.getArgs()[0])[0]), request.getArgs()[1]));
        handle("session_get_message_recent_history", (session, request) -> {
            Room room = rooms.get((String) member(request.getArgs()[0])[0]);
            synchronized (room) {
                return room.messages.subList(Math.max(0, room.messages.size() - 50), room.messages.size()).toArray();
            }
        });
        handle("session_get_message_history_by_direction", (session, request) -> {
            Room room = rooms.get((String) member(request.getArgs()[0])[0]);
            synchronized (room) {
                int at = room.messages.indexOf(message(room, request.getArgs()[1]));
                boolean before = !"after".equals(request.getArgs()[2]) && !"next".equals(request.getArgs()[2]);
                return (before ? room.messages.subList(Math.max(0, at - 50), at)
                        : room.messages.subList(at + 1, Math.min(room.messages.size(), at + 51))).toArray();
            }
        });
        handle("session_set_message_flag", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            HashMap<String, Object> message = message(room, request.getArgs()[1]);
            synchronized (room) {
                int index = room.messages.indexOf(message) + 1;
                int read = room.lastRead.getOrDefault((Integer) member[1], 0);
                if (Boolean.TRUE.equals(request.getArgs()[2]))
                    room.lastRead.put((Integer) member[1], Math.max(read, index));
                else if (read >= index)
                    room.lastRead.put((Integer) member[1], index - 1);
            }
            pushToUser((Integer) member[1], "session_message_flag_updated", member[1], request.getArgs()[0],
                    message.get("id"), request.getArgs()[2]);
            return true;
        });
        handle("session_batch_set_message_flag", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            synchronized (room) {
                int to = room.messages.indexOf(message(room, request.getArgs()[2])) + 1;
                room.lastRead.put((Integer) member[1], Boolean.TRUE.equals(request.getArgs()[3]) ? to : 0);
            }
            pushToUser((Integer) member[1], "session_batch_message_flag_updated", member[1], request.getArgs()[0],
                    unread(room, (Integer) member[1]));
            return true;
        });
        handle("session_search_messages", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            String pattern = String.valueOf(request.getArgs()[1]).toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (Room room : roomsOf(user)) {
                synchronized (room) {
                    for (HashMap<String, Object> m : room.messages) {
                        if (((String) m.get("body")).toLowerCase(Locale.ROOT).contains(pattern))
                            found.add(m);
                    }
                }
            }
            return paginate(found, toInt(request.getArgs()[2]), toInt(request.getArgs()[3]));
        });
        handle("session_upload_resource", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            if (request.getStreams() == null || request.getStreams().length == 0)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no file");
            HashMap<String, Object> resource = new HashMap<>();
            resource.put("id", UUID.randomUUID().toString());
            resource.put("room", member[0]);
            resource.put("mime_type", String.valueOf(request.getArgs()[1]));
            resource.put("created_at", System.currentTimeMillis() / 1000.0);
            resource.put("bytes", request.getStreams()[0].readAllBytes());
            sessionResources.put((String) resource.get("id"), resource);
            return resource.get("id");
        });
        handle("session_get_resource", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            HashMap<String, Object> resource = sessionResources.get(String.valueOf(request.getArgs()[1]));
            if (resource == null || !resource.get("room").equals(member[0]))
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown resource");
            HashMap<String, Object> info = new HashMap<>(resource);
            info.remove("bytes");
            info.remove("room");
            info.put("url", filesUrl + resource.get("id"));
            return info;
        });
        handle("session_get_session_auth", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            return sessionAuth(rooms.get((String) member[0]), (Integer) member[1]);
        });
        handle("session_send_video_request", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            int from = (Integer) member[1];
            List<Object> ids = new ArrayList<>();
            for (int to : new ArrayList<>(room.members)) {
                if (to == from)
                    continue;
                HashMap<String, Object> r = new HashMap<>();
                String id = String.valueOf(nextId.getAndIncrement());
                r.put("room", room.id);
                r.put("from", from);
                r.put("to", to);
                r.put("start", new Date());
                videoRequests.put(id, r);
                ids.add(id);
                pushToUser(to, "session_video_requested", String.valueOf(to), tokenFor(to, room), id,
                        room.id, briefContact(to, from));
            }
            room.videoActive = true;
            HashMap<String, Object> info = new HashMap<>();
            info.put("session_auth", sessionAuth(room, from));
            info.put("request_ids", ids.toArray());
            return info;
        });
        handle("session_accept_video_request", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            HashMap<String, Object> r = videoRequest(member, request.getArgs()[1], "to");
            Room room = rooms.get((String) member[0]);
            int from = (Integer) r.get("from");
            int to = (Integer) member[1];
            String callId = UUID.randomUUID().toString();
            addRecentCall(from, to, true, tokenFor(from, room), callId);
            addRecentCall(to, from, false, tokenFor(to, room), callId);
            pushToUser(from, "session_video_request_accepted", from, tokenFor(from, room), request.getArgs()[1], String.valueOf(to));
            return sessionAuth(room, to);
        });
        handle("session_decline_video_request", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            HashMap<String, Object> r = videoRequest(member, request.getArgs()[1], "to");
            int from = (Integer) r.get("from");
            pushToUser(from, "session_video_request_declined", from, member[0], String.valueOf(request.getArgs()[1]),
                    String.valueOf(member[1]), toInt(request.getArgs()[2]), String.valueOf(request.getArgs()[3]));
            return true;
        });
        handle("session_cancel_video_request", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            HashMap<String, Object> r = videoRequest(member, request.getArgs()[1], "from");
            int to = (Integer) r.get("to");
            pushToUser(to, "session_video_request_canceled", to, tokenFor(to, rooms.get((String) member[0])),
                    String.valueOf(request.getArgs()[1]), String.valueOf(member[1]));
            return true;
        });
        handle("session_get_help", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            // Help comes from the first other member of the workspace.
            Integer helper = null;
            for (int id : workspaceMembers.getOrDefault(g.workspaceId, Set.of())) {
                if (id != g.userId && helper == null)
                    helper = id;
            }
            if (helper == null)
                throw new BallyhooException(DATA_UNAVAILABLE, "nobody to help");
            return help(g.userId, roomWith(g.userId, List.of(helper)));
        });
    }

    /** Asks the room's other members to a call, as session_get_help answers: the first request id and the caller's auth. */
    private HashMap<String, Object> help(int from, Room room) {
        String first = null;
        for (int to : new ArrayList<>(room.members)) {
            if (to == from)
                continue;
            String id = String.valueOf(nextId.getAndIncrement());
            HashMap<String, Object> r = new HashMap<>();
            r.put("room", room.id);
            r.put("from", from);
            r.put("to", to);
            videoRequests.put(id, r);
            pushToUser(to, "session_video_requested", String.valueOf(to), tokenFor(to, room), id,
                    room.id, briefContact(to, from));
            if (first == null)
                first = id;
        }
        HashMap<String, Object> auth = sessionAuth(room, from);
        auth.put("session_info", sessionFor(from, room));
        HashMap<String, Object> help = new HashMap<>();
        help.put("request_id", first);
        help.put("session_auth", auth);
        return help;
    }

    /** Tags, comments, ratings of the calls in the recent-call lists, by call id. */
    public final Map<String, HashMap<String, Object>> callNotes = new ConcurrentHashMap<>();

    private void callCommands() {
        handle("call_get_tags", (session, request) -> callNote(request.getArgs(), "tags").toArray());
        handle("call_set_tags", (session, request) -> {
            List<Object> tags = callNote(request.getArgs(), "tags");
            tags.clear();
            tags.addAll(Arrays.asList((Object[]) request.getArgs()[2]));
            return true;
        });
        handle("call_add_tags", (session, request) -> {
            List<Object> tags = callNote(request.getArgs(), "tags");
            for (Object tag : (Object[]) request.getArgs()[2]) {
                if (!tags.contains(tag))
                    tags.add(tag);
            }
            return true;
        });
        handle("call_get_comments", (session, request) -> callNote(request.getArgs(), "comments").toArray());
        handle("call_add_comment", (session, request) -> {
            HashMap<String, Object> comment = new HashMap<>();
            comment.put("text", String.valueOf(request.getArgs()[2]));
            comment.put("creator", briefContact(grant(request.getArgs()[0]).userId, grant(request.getArgs()[0]).userId));
            comment.put("created_at", new Date());
            callNote(request.getArgs(), "comments").add(comment);
            return true;
        });
        handle("call_set_rating", (session, request) -> {
            List<Object> rating = callNote(request.getArgs(), "rating");
            rating.clear();
            rating.add(toInt(request.getArgs()[2]));
            return true;
        });
        handle("call_get_survey", (session, request) -> {
            callNote(request.getArgs(), "tags");
            HashMap<String, Object> survey = new HashMap<>();
            survey.put("url", "http://127.0.0.1/survey/" + request.getArgs()[1]);
            return survey;
        });
        handle("enterprise_get_call_tags", (session, request) -> {
            enterpriseByToken(request.getArgs()[0]);
            return new Object[] {"support", "install", "repair"};
        });
        handle("user_get_languages", (session, request) -> {
            grant(request.getArgs()[0]);
            return new Object[] {"en", "de", "fr", "es"};
        });
        handle("user_resend_confirmation", (session, request) -> knownEmail(request.getArgs()[0]));
        handle("user_reset_password", (session, request) -> knownEmail(request.getArgs()[0]));
        handle("session_generate_pin", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            room.pin = String.valueOf(100000 + new java.util.Random().nextInt(900000));
            return sessionFor((Integer) member[1], room);
        });
        handle("session_clear_pin", (session, request) -> {
            Object[] member = member(request.getArgs()[0]);
            Room room = rooms.get((String) member[0]);
            room.pin = "";
            return sessionFor((Integer) member[1], room);
        });
        handle("session_video_invite_with_contact", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Room room = rooms.get(String.valueOf(request.getArgs()[1]));
            int invitee = toInt(request.getArgs()[2]);
            if (room == null || !room.members.contains(user) || !users.containsKey(invitee))
                throw new BallyhooException(INVALID_SESSION, "no such session or user");
            room.members.add(invitee);
            String id = String.valueOf(nextId.getAndIncrement());
            HashMap<String, Object> r = new HashMap<>();
            r.put("room", room.id);
            r.put("from", user);
            r.put("to", invitee);
            videoRequests.put(id, r);
            pushToUser(invitee, "session_video_requested", String.valueOf(invitee), tokenFor(invitee, room), id,
                    room.id, briefContact(invitee, user));
            return true;
        });
    }

    /** One list of a call's notes; the caller must have been in the call. */
    @SuppressWarnings("unchecked")
    private List<Object> callNote(Object[] args, String kind) throws BallyhooException {
        int user = grant(args[0]).userId;
        String callId = String.valueOf(args[1]);
        boolean inCall = false;
        for (HashMap<String, Object> call : recentCalls.getOrDefault(user, List.of()))
            inCall |= callId.equals(call.get("call_id"));
        if (!inCall)
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown call");
        HashMap<String, Object> notes = callNotes.computeIfAbsent(callId, k -> new HashMap<>());
        synchronized (notes) {
            return (List<Object>) notes.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
        }
    }

    private Object knownEmail(Object email) throws BallyhooException {
        if (findByEmail(String.valueOf(email)) == null)
            throw new BallyhooException(UNKNOWN_EMAIL, "unknown email");
        return true;
    }

    /** One workbox: participants each hold their own token for it; messages are numbered from 1. */
    public static class Workbox {
        final int id;
        final Set<Integer> participants = new LinkedHashSet<>();
        final List<HashMap<String, Object>> messages = new ArrayList<>();
        final Map<Integer, Integer> lastRead = new HashMap<>();
        final List<Object> procedures = new ArrayList<>();
        final Map<String, Object> customFields = new LinkedHashMap<>();
        final Date createdAt = new Date();
        Date updatedAt = createdAt;
        String title;
        String status = "open";
        String room;

        Workbox(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public final Map<Integer, Workbox> workboxes = new ConcurrentHashMap<>();
    /** Workbox token to {workbox id, user id}. */
    public final Map<String, Object[]> workboxTokens = new ConcurrentHashMap<>();

    private void workboxCommands() {
        handle("workbox_new", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Workbox box = new Workbox(nextId.getAndIncrement(), String.valueOf(request.getArgs()[2]));
            box.participants.add(user);
            for (Object o : list(request.getArgs()[1])) {
                if (!users.containsKey(toInt(o)))
                    throw new BallyhooException(UNKNOWN_CONTACT, "unknown user " + o);
                box.participants.add(toInt(o));
            }
            workboxes.put(box.id, box);
            return workboxChanged(box, user, "created");
        });
        handle("workbox_get_by_id", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Workbox box = workboxes.get(toInt(request.getArgs()[1]));
            if (box == null || !box.participants.contains(user))
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such workbox");
            return workboxFor(user, box);
        });
        handle("workbox_get_by_token", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            return workboxFor((Integer) member[1], (Workbox) member[0]);
        });
        handle("workbox_get_by_call_id", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            String call = String.valueOf(request.getArgs()[1]);
            Object[] member = roomTokens.get(call);
            for (Workbox box : workboxesOf(user)) {
                if (box.room != null && (box.room.equals(call) || member != null && box.room.equals(member[0])))
                    return workboxFor(user, box);
            }
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "no workbox for call");
        });
        handle("workbox_paginate", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Object status = request.getArgs()[2] instanceof Map ? ((Map<?, ?>) request.getArgs()[2]).get("status") : null;
            List<Object> found = new ArrayList<>();
            for (Workbox box : workboxesOf(user)) {
                if (status == null || status.equals(box.status))
                    found.add(workboxFor(user, box));
            }
            return paginate(found, toInt(request.getArgs()[1]), 20);
        });
        handle("workbox_send_message", (session, request) -> {
            Object[] args = request.getArgs();
            Object[] member = participant(args[0]);
            Workbox box = (Workbox) member[0];
            int user = (Integer) member[1];
            if (!"open".equals(box.status))
                throw new BallyhooException(PERMISSION_DENIED, "workbox closed");
            HashMap<String, Object> m = new HashMap<>();
            m.put("workbox_id", box.id);
            m.put("owner_id", user);
            m.put("owner_name", users.get(user).get("name"));
            m.put("type", String.valueOf(args[1]));
            m.put("body", String.valueOf(args[2]));
            m.put("secondary_text", args[3] == null ? "" : String.valueOf(args[3]));
            m.put("provisional", Boolean.TRUE.equals(args[4]));
            m.put("sent_at", args[5] == null ? new Date() : args[5]);
            m.put("status", toInt(args[6]));
            m.put("readonly_state", args[7] == null ? "" : String.valueOf(args[7]));
            m.put("deleted", false);
            m.put("updated_at", new Date());
            synchronized (box) {
                m.put("id", box.messages.size() + 1);
                box.messages.add(m);
                box.lastRead.put(user, box.messages.size());
            }
            return messageChanged(box, user, m, "created");
        });
        handle("workbox_edit_message", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            HashMap<String, Object> m = ownMessage(member, request.getArgs()[1]);
            m.put("body", String.valueOf(request.getArgs()[2]));
            return messageChanged((Workbox) member[0], (Integer) member[1], m, "edited");
        });
        handle("workbox_delete_message", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            HashMap<String, Object> m = ownMessage(member, request.getArgs()[1]);
            m.put("body", "");
            m.put("deleted", true);
            return messageChanged((Workbox) member[0], (Integer) member[1], m, "deleted");
        });
        handle("workbox_get_message_by_id", (session, request) ->
                workboxMessage((Workbox) participant(request.getArgs()[0])[0], request.getArgs()[1]));
        handle("workbox_get_message_recent_history", (session, request) -> {
            Workbox box = (Workbox) participant(request.getArgs()[0])[0];
            synchronized (box) {
                int count = Math.max(1, toInt(request.getArgs()[1]));
                return box.messages.subList(Math.max(0, box.messages.size() - count), box.messages.size()).toArray();
            }
        });
        handle("workbox_get_message_history_by_direction", (session, request) -> {
            Object[] args = request.getArgs();
            Workbox box = (Workbox) participant(args[0])[0];
            synchronized (box) {
                int at = toInt(workboxMessage(box, args[1]).get("id")) - 1;
                int count = Math.max(1, toInt(args[3]));
                boolean before = !"after".equals(args[2]) && !"next".equals(args[2]);
                return (before ? box.messages.subList(Math.max(0, at - count), at)
                        : box.messages.subList(at + 1, Math.min(box.messages.size(), at + 1 + count))).toArray();
            }
        });
        handle("workbox_paginate_messages", (session, request) -> {
            Workbox box = (Workbox) participant(request.getArgs()[0])[0];
            synchronized (box) {
                return paginate(new ArrayList<>(box.messages), toInt(request.getArgs()[1]), 20);
            }
        });
        handle("workbox_message_updates_since", (session, request) -> {
            Workbox box = (Workbox) participant(request.getArgs()[0])[0];
            Date since = request.getArgs()[1] instanceof Date ? (Date) request.getArgs()[1] : new Date(0);
            List<Object> found = new ArrayList<>();
            synchronized (box) {
                for (HashMap<String, Object> m : box.messages) {
                    if (((Date) m.get("updated_at")).after(since))
                        found.add(m);
                }
            }
            return found.toArray();
        });
        handle("workbox_set_last_read_message", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            Workbox box = (Workbox) member[0];
            synchronized (box) {
                int read = toInt(workboxMessage(box, request.getArgs()[1]).get("id"));
                box.lastRead.merge((Integer) member[1], read, Math::max);
                // The messages still unread after this one.
                return box.messages.subList(box.lastRead.get((Integer) member[1]), box.messages.size()).toArray();
            }
        });
        handle("workbox_set_title", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            ((Workbox) member[0]).title = String.valueOf(request.getArgs()[1]);
            return workboxChanged((Workbox) member[0], (Integer) member[1], "title");
        });
        for (String[] change : new String[][] {{"workbox_close", "closed"}, {"workbox_reopen", "open"}}) {
            handle(change[0], (session, request) -> {
                Object[] member = participant(request.getArgs()[0]);
                ((Workbox) member[0]).status = change[1];
                return workboxChanged((Workbox) member[0], (Integer) member[1], change[1]);
            });
        }
        handle("workbox_add_participant", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            int id = toInt(request.getArgs()[1]);
            if (!users.containsKey(id))
                throw new BallyhooException(UNKNOWN_CONTACT, "unknown user " + id);
            ((Workbox) member[0]).participants.add(id);
            return workboxChanged((Workbox) member[0], (Integer) member[1], "participant_added");
        });
        handle("workbox_remove_participant", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            Workbox box = (Workbox) member[0];
            int id = toInt(request.getArgs()[1]);
            if (box.participants.remove(id))
                pushToUser(id, "workbox_updated", id, box.id, "participant_removed");
            return workboxChanged(box, (Integer) member[1], "participant_removed");
        });
        handle("workbox_add_procedure", (session, request) -> {
            Object[] args = request.getArgs();
            Object[] member = participant(args[0]);
            HashMap<String, Object> p = new HashMap<>();
            p.put("id", nextId.getAndIncrement());
            p.put("task_uuid", args[1]);
            p.put("procedure_id", args[2]);
            p.put("procedure_version", args[3]);
            p.put("state", args[4]);
            p.put("values_url", args[5]);
            p.put("action_time", args[6]);
            p.put("offline", args[7]);
            p.put("owner_id", args[8]);
            synchronized (member[0]) {
                ((Workbox) member[0]).procedures.add(p);
            }
            return workboxChanged((Workbox) member[0], (Integer) member[1], "procedure");
        });
        handle("workbox_update_procedure", (session, request) -> {
            Object[] args = request.getArgs();
            Object[] member = participant(args[0]);
            synchronized (member[0]) {
                for (Object o : ((Workbox) member[0]).procedures) {
                    HashMap<String, Object> p = (HashMap<String, Object>) o;
                    if (p.get("id").equals(toInt(args[2])) && String.valueOf(p.get("task_uuid")).equals(String.valueOf(args[1]))) {
                        p.put("state", args[3]);
                        p.put("action_time", args[4]);
                        return workboxChanged((Workbox) member[0], (Integer) member[1], "procedure");
                    }
                }
            }
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown procedure");
        });
        handle("workbox_update_custom_fields", (session, request) -> {
            Object[] member = participant(request.getArgs()[0]);
            Workbox box = (Workbox) member[0];
            synchronized (box) {
                for (Object o : list(request.getArgs()[1])) {
                    Map<?, ?> field = (Map<?, ?>) o;
                    box.customFields.put(String.valueOf(field.containsKey("id") ? field.get("id") : field.get("name")),
                            new HashMap<>(field));
                }
            }
            return workboxChanged(box, (Integer) member[1], "custom_fields");
        });
        handle("workbox_start_call", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            Workbox box = workboxes.get(toInt(request.getArgs()[1]));
            if (box == null || !box.participants.contains(user))
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such workbox");
            List<Integer> others = new ArrayList<>(box.participants);
            others.remove(Integer.valueOf(user));
            Room room = roomWith(user, others);
            box.room = room.id;
            return help(user, room);
        });
    }

    private static Object[] list(Object value) {
        return value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
    }

    private List<Workbox> workboxesOf(int user) {
        List<Workbox> list = new ArrayList<>();
        for (Workbox box : workboxes.values()) {
            if (box.participants.contains(user))
                list.add(box);
        }
        list.sort((a, b) -> b.updatedAt.compareTo(a.updatedAt));
        return list;
    }

    /** {workbox, user id} of a workbox token whose user is still a participant. */
    private Object[] participant(Object token) throws BallyhooException {
        Object[] member = workboxTokens.get(String.valueOf(token));
        Workbox box = member == null ? null : workboxes.get((Integer) member[0]);
        if (box == null || !box.participants.contains(member[1]))
            throw new BallyhooException(INVALID_SESSION, "invalid workbox token");
        return new Object[] {box, member[1]};
    }

    private String workboxToken(int user, Workbox box) {
        for (Map.Entry<String, Object[]> e : workboxTokens.entrySet()) {
            if (e.getValue()[0].equals(box.id) && e.getValue()[1].equals(user))
                return e.getKey();
        }
        String token = UUID.randomUUID().toString();
        workboxTokens.put(token, new Object[] {box.id, user});
        return token;
    }

    private HashMap<String, Object> workboxFor(int user, Workbox box) {
        List<Object> participants = new ArrayList<>();
        for (int p : box.participants)
            participants.add(briefContact(user, p));
        HashMap<String, Object> w = new HashMap<>();
        w.put("id", box.id);
        w.put("token", workboxToken(user, box));
        w.put("title", box.title);
        w.put("status", box.status);
        w.put("participants", participants.toArray());
        w.put("created_at", box.createdAt);
        w.put("updated_at", box.updatedAt);
        w.put("call_id", box.room == null ? "" : box.room);
        synchronized (box) {
            int read = box.lastRead.getOrDefault(user, 0);
            w.put("last_read_message_id", read);
            w.put("unread_count", box.messages.size() - read);
            w.put("procedures", box.procedures.toArray());
            w.put("custom_fields", box.customFields.values().toArray());
        }
        return w;
    }

    /** Tells the other participants what changed and answers the one who changed it. */
    private HashMap<String, Object> workboxChanged(Workbox box, int by, String what) {
        box.updatedAt = new Date();
        for (int p : new ArrayList<>(box.participants)) {
            if (p != by)
                pushToUser(p, "workbox_updated", p, box.id, what);
        }
        return workboxFor(by, box);
    }

    private HashMap<String, Object> messageChanged(Workbox box, int by, HashMap<String, Object> m, String what) {
        box.updatedAt = new Date();
        m.put("updated_at", box.updatedAt);
        for (int p : new ArrayList<>(box.participants)) {
            if (p != by)
                pushToUser(p, "workbox_message_updated", p, box.id, m.get("id"), what, m,
                        box.messages.size() - box.lastRead.getOrDefault(p, 0));
        }
        return m;
    }

    private HashMap<String, Object> workboxMessage(Workbox box, Object id) throws BallyhooException {
        int n = toInt(id);
        synchronized (box) {
            if (n < 1 || n > box.messages.size())
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown message");
            return box.messages.get(n - 1);
        }
    }

    private HashMap<String, Object> ownMessage(Object[] member, Object id) throws BallyhooException {
        HashMap<String, Object> m = workboxMessage((Workbox) member[0], id);
        if (!m.get("owner_id").equals(member[1]))
            throw new BallyhooException(PERMISSION_DENIED, "not the sender");
        return m;
    }

    private void linkCommands() {
        handle("link_create", (session, request) -> {
            Grant g = grant(request.getArgs()[0]);
            return addLink(g.userId, roomWith(g.userId, List.of()), request.getArgs()[1]);
        });
        handle("link_get_info", (session, request) -> {
            int user = grant(request.getArgs()[0]).userId;
            HashMap<String, Object> link = links.get(String.valueOf(request.getArgs()[1]));
            if (link == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown link");
            Room room = rooms.get((String) link.get("room"));
            room.members.add(user);
            HashMap<String, Object> info = new HashMap<>();
            info.put("creator", user((Integer) link.get("creator")));
            info.put("workflow", 1);
            info.put("session", sessionFor(user, room));
            return info;
        });
        handle("link_send", (session, request) -> {
            Object[] args = request.getArgs();
            grant(args[0]);
            HashMap<String, Object> link = links.get(String.valueOf(args[1]));
            if (link == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown link");
            return sendLink(link.get("short_link"), args[2], args[3]);
        });
        handle("session_send_third_party_invite", (session, request) -> {
            Object[] args = request.getArgs();
            grant(args[0]);
            Object[] member = member(args[1]);
            Object url = addLink((Integer) member[1], rooms.get((String) member[0]), "one_time_use").get("short_link");
            Object[] sent = sendLink(url, args[3], args[4]);
            return new Object[] {sent[0], url, sent[1], sent[2]};
        });
        handle("link_get_data_center", (session, request) -> {
            grant(request.getArgs()[0]);
            if (!links.containsKey(String.valueOf(request.getArgs()[1])))
                throw new BallyhooException(1092, "unknown data center");
            HashMap<String, Object> dc = new HashMap<>();
            dc.put("environment", "proda");
            return dc;
        });
    }

    /** A link that opens the room; the reply of link_create. */
    private HashMap<String, Object> addLink(int creator, Room room, Object type) {
        String id = UUID.randomUUID().toString().substring(0, 8);
        HashMap<String, Object> link = new HashMap<>();
        link.put("short_link", "https://127.0.0.1/l/" + id);
        link.put("long_link", "https://127.0.0.1/link/" + id + "?type=" + type);
        link.put("signature", id);
        HashMap<String, Object> reply = new HashMap<>(link);
        link.put("creator", creator);
        link.put("room", room.id);
        links.put(id, link);
        return reply;
    }

    /** Sends the url to each address given: whether the email is a user's, then the email's and the text's status (0 sent, 1 ignored). */
    private Object[] sendLink(Object url, Object email, Object phone) {
        boolean toEmail = email != null && !"".equals(email);
        boolean toPhone = phone != null && !"".equals(phone);
        HashMap<String, Object> sent = new HashMap<>();
        sent.put("url", url);
        sent.put("email", toEmail ? email : "");
        sent.put("phone", toPhone ? phone : "");
        sentLinks.add(sent);
        return new Object[] {toEmail && findByEmail(String.valueOf(email)) != null, toEmail ? 0 : 1, toPhone ? 0 : 1};
    }

    // State

    public int addUser(String email, String password, String name) {
        int id = nextId.getAndIncrement();
        HashMap<String, Object> avatar = new HashMap<>();
        avatar.put("is_default", true);
        avatar.put("url", "");
        avatar.put("timestamp", new Date());
        HashMap<String, Object> oauth2 = new HashMap<>();
        oauth2.put("logout_url", "http://127.0.0.1/logout");
        oauth2.put("provider", "");
        oauth2.put("account_url", "http://127.0.0.1/account");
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
        user.put("is_expert", false);
        user.put("auth_type", "password");
        user.put("oauth2", oauth2);
        user.put("license", "pro");
        user.put("language", "en");
        users.put(id, user);
        passwords.put(email, password);
        workspaceMembers.get(1).add(id);
        return id;
    }

    /** A workspace, with an enterprise of the same id when enterprise is set (its disclaimer on when 2). */
    public int addWorkspace(String name, int enterprise) {
        int id = nextWorkspace.getAndIncrement();
        HashMap<String, Object> workspace = new HashMap<>();
        workspace.put("id", id);
        workspace.put("name", name);
        workspaces.put(id, workspace);
        workspaceMembers.put(id, ConcurrentHashMap.newKeySet());
        if (enterprise > 0) {
            HashMap<String, Object> branding = new HashMap<>();
            branding.put("enabled", false);
            branding.put("product_name", name);
            branding.put("accent_color", "#1E88E5");
            branding.put("big_logo_url", "");
            branding.put("default_avatar_url", "");
            HashMap<String, Object> e = new HashMap<>();
            e.put("id", id);
            e.put("name", name);
            e.put("token", "enterprise-" + id);
            e.put("branding", branding);
            e.put("disclaimer_enabled", enterprise == 2);
            e.put("workbox_enabled", false);
            e.put("translation_file_url", "");
            enterprises.put(id, e);
        }
        return id;
    }

    public int addGroup(String name, int workspace, Integer... members) {
        int id = nextId.getAndIncrement();
        HashMap<String, Object> group = new HashMap<>();
        group.put("id", id);
        group.put("enterprise_id", workspace);
        group.put("name", name);
        group.put("description", "");
        group.put("avatar", users.values().iterator().next().get("avatar"));
        groups.put(id, group);
        groupMembers.put(id, ConcurrentHashMap.newKeySet());
        groupMembers.get(id).addAll(Arrays.asList(members));
        return id;
    }

    public void addContact(int a, int b) {
        contactsOf(a).add(b);
        contactsOf(b).add(a);
    }

    /** Signs the user in without a password, as a stored token would. */
    public String newToken(int userId) {
        return newTokens(userId, defaultWorkspace(userId))[0].toString();
    }

    /** Makes the user's tokens out of date, as time would. */
    public void expireTokens(int userId) {
        for (Grant g : grants.values()) {
            if (g.userId == userId)
                g.expiresAt = 0;
        }
    }

    private Object[] newTokens(int userId, int workspaceId) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        grants.put(token, new Grant(userId, workspaceId, System.currentTimeMillis() + tokenLifetimeMs));
        tokens.put(token, userId);
        refreshTokens.put(refresh, userId);
        return new Object[] {token, refresh};
    }

    private int defaultWorkspace(int userId) {
        for (Map.Entry<Integer, Set<Integer>> e : workspaceMembers.entrySet()) {
            if (e.getKey() != 1 && e.getValue().contains(userId))
                return e.getKey();
        }
        return 1;
    }

    /** The grant of a token that is known and still in date. */
    private Grant grant(Object token) throws BallyhooException {
        Grant g = grants.get(String.valueOf(token));
        if (g == null)
            throw new BallyhooException(INVALID_TOKEN, "invalid token");
        if (g.expiresAt < System.currentTimeMillis())
            throw new BallyhooException(EXPIRED_TOKEN, "token expired");
        return g;
    }

    private Integer findByEmail(String email) {
        for (Map.Entry<Integer, HashMap<String, Object>> e : users.entrySet()) {
            if (e.getValue().get("email").equals(email))
                return e.getKey();
        }
        return null;
    }

    private HashMap<String, Object> enterpriseByToken(Object token) throws BallyhooException {
        for (HashMap<String, Object> e : enterprises.values()) {
            if (e.get("token").equals(token))
                return e;
        }
        throw new BallyhooException(INVALID_TOKEN, "unknown enterprise");
    }

    private Set<Integer> contactsOf(int user) {
        return contacts.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
    }

    private void setField(int user, String field, Object value) {
        users.get(user).put(field, value);
        pushToUser(user, "user_changed", users.get(user));
    }

    private void pushToUser(int user, String name, Object... args) {
        push(s -> Integer.valueOf(user).equals(s.owner), name, args);
    }

    private Object favorite(Map<Integer, Set<Integer>> map, Object[] args, boolean on) throws BallyhooException {
        int user = grant(args[0]).userId;
        int id = toInt(args[1]);
        Set<Integer> set = map.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
        if (on)
            set.add(id);
        else
            set.remove(id);
        return true;
    }

    private HashMap<String, Object> user(int id) {
        HashMap<String, Object> u = users.get(id);
        HashMap<String, Object> user = new HashMap<>();
        for (String key : new String[] {"id", "name", "username", "avatar"})
            user.put(key, u.get(key));
        return user;
    }

    private HashMap<String, Object> briefContact(int viewer, int id) {
        HashMap<String, Object> u = users.get(id);
        HashMap<String, Object> contact = user(id);
        for (String key : new String[] {"title", "location", "license"})
            contact.put(key, u.get(key));
        contact.put("favorite", favorites.getOrDefault(viewer, Set.of()).contains(id));
        contact.put("reachable", true);
        contact.put("active", !Boolean.FALSE.equals(u.get("available")));
        contact.put("supports_messaging", true);
        return contact;
    }

    private boolean matches(int id, String query) {
        HashMap<String, Object> u = users.get(id);
        return query.isEmpty() || ((String) u.get("name")).toLowerCase(Locale.ROOT).contains(query)
                || ((String) u.get("email")).toLowerCase(Locale.ROOT).contains(query);
    }

    /** args: token, query, page (from 1), page size. */
    private HashMap<String, Object> page(int viewer, Set<Integer> ids, Object[] args) {
        String query = String.valueOf(args[1]).toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (int id : ids) {
            if (users.containsKey(id) && matches(id, query))
                found.add(briefContact(viewer, id));
        }
        return paginate(found, toInt(args[2]), toInt(args[3]));
    }

    private HashMap<String, Object> groupPage(int viewer, Set<Integer> ids, Object[] args) {
        String query = String.valueOf(args[1]).toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (int id : ids) {
            HashMap<String, Object> group = groups.get(id);
            if (group == null || !((String) group.get("name")).toLowerCase(Locale.ROOT).contains(query))
                continue;
            HashMap<String, Object> g = new HashMap<>(group);
            g.put("favorite", groupFavorites.getOrDefault(viewer, Set.of()).contains(id));
            found.add(g);
        }
        return paginate(found, toInt(args[2]), toInt(args[3]));
    }

    private static HashMap<String, Object> paginate(List<Object> all, int page, int size) {
        size = Math.max(1, size);
        page = Math.max(1, page);
        int from = Math.min(all.size(), (page - 1) * size);
        HashMap<String, Object> result = new HashMap<>();
        result.put("entries", all.subList(from, Math.min(all.size(), from + size)).toArray());
        result.put("page", page);
        result.put("page_size", size);
        result.put("total_entries", all.size());
        result.put("total_pages", (all.size() + size - 1) / size);
        return result;
    }

    private HashMap<String, Object> contactRequest(HashMap<String, Object> r, boolean incoming) {
        int from = (Integer) r.get("from");
        Integer to = findByEmail((String) r.get("email"));
        HashMap<String, Object> request = new HashMap<>();
        request.put("id", r.get("id"));
        request.put("name", incoming ? users.get(from).get("name") : to == null ? r.get("email") : users.get(to).get("name"));
        request.put("email", incoming ? users.get(from).get("email") : r.get("email"));
        request.put("direction", incoming ? "incoming" : "outgoing");
        request.put("sent_at", r.get("sent_at"));
        request.put("avatar", users.get(incoming || to == null ? from : to).get("avatar"));
        return request;
    }

    private static HashMap<String, Object> passwordPolicy() {
        HashMap<String, Object> rule = new HashMap<>();
        rule.put("text", "At least 6 characters");
        rule.put("regex", ".{6,}");
        rule.put("required", true);
        HashMap<String, Object> policy = new HashMap<>();
        policy.put("rules", new Object[] {rule});
        policy.put("password_required_description", "Your password must have at least 6 characters.");
        return policy;
    }

    /** The room of exactly these members, made if there is none yet. */
    private Room roomWith(int user, List<Integer> others) throws BallyhooException {
        Set<Integer> members = new LinkedHashSet<>();
        members.add(user);
        for (int o : others) {
            if (!users.containsKey(o))
                throw new BallyhooException(UNKNOWN_CONTACT, "unknown user " + o);
            members.add(o);
        }
        if (members.size() > 1) {
            for (Room room : rooms.values()) {
                if (room.members.equals(members))
                    return room;
            }
        }
        Room room = new Room(UUID.randomUUID().toString());
        room.members.addAll(members);
        rooms.put(room.id, room);
        for (int m : members)
            pushToUser(m, "session_created", m, sessionFor(m, room));
        return room;
    }

    private List<Room> roomsOf(int user) {
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.members.contains(user))
                list.add(room);
        }
        list.sort((a, b) -> b.updatedAt.compareTo(a.updatedAt));
        return list;
    }

    private String tokenFor(int user, Room room) {
        for (Map.Entry<String, Object[]> e : roomTokens.entrySet()) {
            if (e.getValue()[0].equals(room.id) && e.getValue()[1].equals(user))
                return e.getKey();
        }
        String token = UUID.randomUUID().toString();
        roomTokens.put(token, new Object[] {room.id, user});
        return token;
    }

    /** {room id, user id} of a session token whose user is still in the room. */
    private Object[] member(Object token) throws BallyhooException {
        Object[] member = roomTokens.get(String.valueOf(token));
        if (member == null || !rooms.get((String) member[0]).members.contains(member[1]))
            throw new BallyhooException(INVALID_SESSION, "invalid session token");
        return member;
    }

    private HashMap<String, Object> sessionFor(int user, Room room) {
        List<Object> members = new ArrayList<>();
        for (int m : room.members)
            members.add(user(m));
        HashMap<String, Object> session = new HashMap<>();
        session.put("id", room.id);
        session.put("token", tokenFor(user, room));
        session.put("users", members.toArray());
        session.put("pin", room.pin);
        session.put("updated_at", room.updatedAt);
        session.put("video_active", room.videoActive);
        return session;
    }

    private void changed(Room room) {
        room.updatedAt = new Date();
        for (int m : new ArrayList<>(room.members))
            pushToUser(m, "session_updated", m, sessionFor(m, room));
    }

    private int unread(Room room, int user) {
        return room.messages.size() - room.lastRead.getOrDefault(user, 0);
    }

    private HashMap<String, Object> message(Room room, Object id) throws BallyhooException {
        synchronized (room) {
            for (HashMap<String, Object> m : room.messages) {
                if (m.get("id").equals(String.valueOf(id)))
                    return m;
            }
        }
        throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown message");
    }

    private HashMap<String, Object> addMessage(Room room, int owner, String replyTo, String body) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("id", String.valueOf(nextId.getAndIncrement()));
        m.put("reply_to_id", replyTo == null ? "" : replyTo);
        m.put("session_id", room.id);
        m.put("timestamp", System.currentTimeMillis() / 1000.0);
        m.put("owner_id", String.valueOf(owner));
        m.put("owner_name", users.get(owner).get("name"));
        m.put("read_flag", false);
        m.put("body", body);
        synchronized (room) {
            room.messages.add(m);
            room.lastRead.put(owner, room.messages.size());
        }
        room.updatedAt = new Date();
        for (int member : new ArrayList<>(room.members)) {
            if (member != owner)
                pushToUser(member, "session_message_received", member, m);
        }
        return m;
    }

    private HashMap<String, Object> sessionAuth(Room room, int user) {
        String token = "gss-" + UUID.randomUUID();
        if (gss != null)
            gss.admit(token, room.id, String.valueOf(user), (String) users.get(user).get("name"));
        HashMap<String, Object> info = new HashMap<>();
        info.put("token", token);
        info.put("server", gssUrl);
        HashMap<String, Object> auth = new HashMap<>();
        auth.put("gss_info", info);
        return auth;
    }

    private HashMap<String, Object> videoRequest(Object[] member, Object id, String side) throws BallyhooException {
        HashMap<String, Object> r = videoRequests.get(String.valueOf(id));
        if (r == null || !r.get("room").equals(member[0]) || !r.get(side).equals(member[1]))
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown video request");
        videoRequests.remove(String.valueOf(id));
        return r;
    }

    private void addRecentCall(int user, int other, boolean outgoing, String token, String callId) {
        HashMap<String, Object> call = new HashMap<>();
        call.put("is_group", false);
        call.put("contact", briefContact(user, other));
        call.put("token", token);
        call.put("tags", new Object[0]);
        call.put("outgoing", outgoing);
        call.put("start_time", new Date());
        call.put("duration", 0);
        call.put("reason", "");
        call.put("status", true);
        call.put("call_id", callId);
        recentCalls.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<>())).add(0, call);
    }

    static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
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
