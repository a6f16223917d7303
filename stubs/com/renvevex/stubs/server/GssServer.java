// Replacement for the call-session server (stand-in): versioned session state, participants, chats and their pushes kept in memory.
package com.renvevex.stubs.server;

import com.renvevex.libballyhooj.comm.Constants;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class GssServer extends BallyhooServer {
    public static final String API_VERSION = "116";
    public static final int INVALID_SESSION = 301;
    public static final int INVALID_STATE_CHANGE = 302;
    public static final int INVALID_SCHEMA = 307;
    public static final int INVALID_METHOD_PARAMETER = 402;
    public static final int NEWEST_SCHEMA = 15;
    /** Top-level state keys that paths may change. */
    private static final List<String> WRITABLE = List.of("participants", "role", "telestration", "resources",
            "call_quality", "doc_sharing", "screen_sharing", "last_shared_video");
    /** What a drawn item's create command lists, in order. */
    private static final Map<String, List<String>> DRAWN_FIELDS = Map.of("curves", List.of("points", "color"),
            "arrows", List.of("start", "end", "color"), "push_pins", List.of("position", "color"),
            "ar_curves", List.of("color"), "ar_arrows", List.of("color"), "ar_push_pins", List.of("color"),
            "overlay_images", List.of("resource_uri", "mime_type", "pose"));
    /** What an AR item's later updates fill; it is made with them empty. */
    private static final Map<String, List<String>> FILLED_LATER = Map.of("ar_curves", List.of("world_points", "correction_matrix"),
            "ar_arrows", List.of("surface_vertices", "correction_matrix"), "ar_push_pins", List.of("pose", "correction_matrix"));

    /** Who an access code lets in: which call and which user. */
    public static class Admission {
        final String callId;
        final String userId;
        final String name;

        Admission(String callId, String userId, String name) {
            this.callId = callId;
            this.userId = userId;
            this.name = name;
        }
    }

    public static class Participant {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final String userId;
        final Call call;
        String name;
        volatile Session connection;
        boolean joined;

        /** Counts the state changes pushed to this participant, who applies them in this order. */
        final AtomicInteger revision = new AtomicInteger();

        Participant(Call call, String userId, String name) {
            this.call = call;
            this.userId = userId;
            this.name = name;
        }
    }

    /** One call: its state, its participants by access token, its chat. */
    public static class Call {
        public final String id;
        public final String videoSessionId = UUID.randomUUID().toString();
        public final HashMap<String, Object> state = new HashMap<>();
        final Map<String, Participant> participants = new LinkedHashMap<>();
        final List<Object> chat = new ArrayList<>();
        /** Shared files by id: id, owner, description, mime_type, and bytes once uploaded. */
        final Map<String, HashMap<String, Object>> resources = new LinkedHashMap<>();
        int schema = NEWEST_SCHEMA;
        /** Drawn items in the order made: owner's participant id and state path. */
        final List<String[]> drawn = new ArrayList<>();
        /** Users waiting in the reception by user id, as ReceptionUser structs. */
        final Map<String, HashMap<String, Object>> reception = new LinkedHashMap<>();
        /** Screenshots asked for and not yet answered: token, asking and asked participant ids. */
        final List<String[]> screenshots = new ArrayList<>();

        Call(String id) {
            this.id = id;
            state.put("version", schema);
            state.put("participants", new HashMap<String, Object>());
            // In-call chat is on, as a workspace has it by default.
            state.put("features", new Object[] {"enable_messaging"});
            state.put("disabled_features", new Object[0]);
            state.put("telestration", emptyTelestration());
            HashMap<String, Object> role = new HashMap<>();
            role.put("name", "face_to_face");
            role.put("params", new HashMap<String, Object>());
            state.put("role", role);
            document(this, "", 0, "", 0);
            state.put("max_participant_number", 3);
            HashMap<String, Object> quality = new HashMap<>();
            quality.put("status", 2);
            quality.put("updated_by", "");
            state.put("call_quality", quality);
            HashMap<String, Object> screen = new HashMap<>();
            screen.put("status", 0);
            screen.put("presenter", "");
            state.put("screen_sharing", screen);
            HashMap<String, Object> shared = new HashMap<>();
            shared.put("helper", "");
            shared.put("receiver", "");
            state.put("last_shared_video", shared);
            state.put("resources", new HashMap<String, Object>());
        }
    }

    /** A stream relayed between two participants, each joined to it on a connection of its own. */
    static class DirectStream {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        final Participant[] sides;
        /** Per side: the msgToken that its join returned, and its relaying connection. */
        final String[] msgTokens = new String[2];
        final Session[] relays = new Session[2];

        DirectStream(Participant from, Participant to) {
            sides = new Participant[] {from, to};
        }

        int side(Participant p) {
            return sides[0] == p ? 0 : sides[1] == p ? 1 : -1;
        }
    }

    public final Map<String, Admission> admissions = new ConcurrentHashMap<>();
    private final Map<String, DirectStream> directStreams = new ConcurrentHashMap<>();
    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Participant> byToken = new ConcurrentHashMap<>();
    private final AtomicInteger nextMessage = new AtomicInteger(1);
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gss pushes");
        t.setDaemon(true);
        return t;
    });

    @SuppressWarnings("unchecked")
    public GssServer(int port, String apiKey) throws IOException {
        super(port, API_VERSION, apiKey);
        handle("authenticate", (session, request) -> {
            Admission admission = admissions.get(String.valueOf(request.getArgs()[1]));
            if (admission == null)
                throw new BallyhooException(AUTHENTICATION_FAILED, "unknown access code");
            Call call = calls.computeIfAbsent(admission.callId, Call::new);
            Participant p = new Participant(call, admission.userId, admission.name);
            p.connection = session;
            boolean owner;
            synchronized (call) {
                owner = call.participants.isEmpty();
                call.participants.put(p.token, p);
            }
            byToken.put(p.token, p);
            session.owner = p;
            HashMap<String, Object> access = new HashMap<>();
            access.put("id", p.id);
            access.put("token", p.token);
            access.put("permissions", owner ? new Object[] {"owner"} : new Object[0]);
            access.put("session_type", 1);
            access.put("participant_id", p.id);
            return access;
        });
        handle("info", (session, request) -> {
            Call call = participant(request.getArgs()[0]).call;
            synchronized (call) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("active", !joined(call).isEmpty());
                info.put("participants", participantsOf(call).values().toArray());
                return info;
            }
        });
        handle("join", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            Call call = p.call;
            int schema = 0;
            for (Object f : (Object[]) args[2])
                schema = Math.max(schema, Math.min(NEWEST_SCHEMA, AccountServer.toInt(f)));
            if (schema == 0)
                throw new BallyhooException(INVALID_SCHEMA, "no schema in common");
            HashMap<String, Object> entry;
            synchronized (call) {
                if (joined(call).isEmpty()) {
                    call.schema = schema;
                    call.state.put("version", schema);
                }
                p.name = String.valueOf(args[3]);
                p.joined = true;
                entry = participantEntry(p, args);
                participantsOf(call).put(p.id, entry);
            }
            HashMap<String, Object> created = new HashMap<>();
            created.put(p.id, entry);
            // The joining participant has it in the state that session_ready brings.
            pushOthers(p, "state_changed", call.id, p.id, p.name, "participants/" + p.id, "add", created, "", 0);
            later.schedule(() -> sessionReady(p), 100, TimeUnit.MILLISECONDS);
            HashMap<String, Object> reply = new HashMap<>();
            reply.put("id", p.id);
            reply.put("call_id", call.id);
            reply.put("guests", new Object[0]);
            reply.put("extra_permissions", new Object[0]);
            return reply;
        });
        handle("check_pending_call", (session, request) -> false);
        handle("get_state", (session, request) -> {
            Call call = participant(request.getArgs()[0]).call;
            synchronized (call) {
                return call.state;
            }
        });
        handle("update_state", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            String path = String.valueOf(args[1]);
            String op = String.valueOf(args[2]);
            Object value;
            synchronized (p.call) {
                value = "role".equals(path) ? role(p.call, args[3])
                        : apply(p.call, path, op, drawn(p, path, op, "call_quality".equals(path) ? callQuality(p, args[3]) : args[3]));
            }
            if (value == NOT_APPLIED)
                throw new BallyhooException(INVALID_STATE_CHANGE, "cannot " + op + " " + path);
            if (path.startsWith(PHOTO + "/"))
                pushState(p, PHOTO, "update", photoStep(p, path.substring(PHOTO.length() + 1)));
            else
                pushState(p, path, op, value);
            HashMap<String, Object> reply = new HashMap<>();
            reply.put("path", path);
            reply.put("version", p.call.schema);
            return reply;
        });
        handle("update_batch_state", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            Object[] commands = (Object[]) request.getArgs()[1];
            Object[] results = new Object[commands.length];
            List<Object> applied = new ArrayList<>();
            synchronized (p.call) {
                for (int i = 0; i < commands.length; i++) {
                    Object[] c = (Object[]) commands[i];
                    Object value = apply(p.call, String.valueOf(c[0]), String.valueOf(c[1]),
                            drawn(p, String.valueOf(c[0]), String.valueOf(c[1]), c[2]));
                    results[i] = value != NOT_APPLIED;
                    if (value != NOT_APPLIED)
                        applied.add(new Object[] {c[0], c[1], value, true});
                }
            }
            if (!applied.isEmpty())
                // A batch (the strokes of a drawing) goes to the others; its sender has it already.
                pushOthers(p, "state_batch_changed", p.call.id, p.id, p.name, applied.toArray(),
                        UUID.randomUUID().toString(), 0);
            return results;
        });
        handle("set_video_stream_id", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String path = "participants/" + p.id + "/stream_id";
            Object value;
            synchronized (p.call) {
                value = apply(p.call, path, "update", new Object[] {request.getArgs()[1]});
            }
            pushState(p, path, "update", value);
            return true;
        });
        handle("telestration_clear_all", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            synchronized (p.call) {
                apply(p.call, "telestration", "clear_all", new Object[0]);
            }
            pushState(p, "telestration", "clear_all", null);
            return true;
        });
        handle("telestration_undo", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String undone = null;
            synchronized (p.call) {
                for (int i = p.call.drawn.size() - 1; i >= 0 && undone == null; i--) {
                    String[] item = p.call.drawn.get(i);
                    if (item[0].equals(p.id) && p.call.drawn.remove(i) != null
                            && apply(p.call, item[1], "delete", new Object[0]) != NOT_APPLIED)
                        undone = item[1];
                }
            }
            if (undone == null)
                return false;
            pushState(p, undone, "delete", null);
            return true;
        });
        handle("screen_sharing_start", (session, request) -> screenSharing(request.getArgs()[0], true));
        handle("screen_sharing_stop", (session, request) -> screenSharing(request.getArgs()[0], false));
        // Asked on the asker's own connection, which names it; the token names the request in each push.
        handle("screenshot_request", (session, request) -> {
            Participant p = caller(session);
            Participant to = null;
            for (Participant other : joined(p.call)) {
                if (other != p && other.id.equals(request.getArgs()[0]))
                    to = other;
            }
            if (to == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such participant in the call");
            String[] shot = {UUID.randomUUID().toString(), p.id, to.id};
            synchronized (p.call) {
                p.call.screenshots.add(shot);
            }
            call(to, "screenshot_requested", shot[0], p.userId, p.id, shot[0]);
            return shot[0];
        });
        handle("screenshot_capture", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            resource(p, args[1]);
            String[] shot = screenshot(p, args[2]);
            call(asker(p.call, shot), "screenshot_captured", shot[0], p.userId, p.id, String.valueOf(args[1]), shot[0],
                    String.valueOf(args[3]));
            return true;
        });
        handle("screenshot_cancel", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String[] shot = screenshot(p, request.getArgs()[1]);
            Object stream;
            synchronized (p.call) {
                stream = ((Map<?, ?>) participantsOf(p.call).get(p.id)).get("stream_id");
            }
            call(asker(p.call, shot), "screenshot_canceled", shot[0], p.userId, p.id, String.valueOf(stream));
            return true;
        });
        handle("set_recording_settings", (session, request) -> recording(caller(session), request.getArgs()[0],
                (Boolean) request.getArgs()[1]));
        handle("get_session_host_id", (session, request) -> host(participant(request.getArgs()[0]).call));
        handle("get_session_organizer_id", (session, request) -> host(participant(request.getArgs()[0]).call));
        handle("participant_mute", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String target = String.valueOf(request.getArgs()[1]);
            String path = "participants/" + target + "/mic_on";
            synchronized (p.call) {
                if (apply(p.call, path, "update", new Object[] {false}) == NOT_APPLIED)
                    throw new BallyhooException(INVALID_STATE_CHANGE, "no participant " + target);
            }
            pushState(p, path, "update", false);
            for (Participant other : joined(p.call)) {
                if (other.id.equals(target))
                    call(other, "participant_muted", p.call.id, p.id, p.name, target);
            }
            return true;
        });
        handle("participant_set_co_host", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String path = "participants/" + request.getArgs()[1] + "/co_host";
            Object value;
            synchronized (p.call) {
                value = apply(p.call, path, "update", new Object[] {request.getArgs()[2]});
            }
            if (value == NOT_APPLIED)
                throw new BallyhooException(INVALID_STATE_CHANGE, "no participant " + request.getArgs()[1]);
            pushState(p, path, "update", value);
            return true;
        });
        handle("participant_remove", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            String target = String.valueOf(request.getArgs()[1]);
            for (Participant other : joined(p.call)) {
                if (other != p && other.id.equals(target)) {
                    call(other, "session_video_ended", p.call.id, p.id, p.name);
                    leave(other);
                    return true;
                }
            }
            throw new BallyhooException(INVALID_STATE_CHANGE, "no participant " + target);
        });
        handle("send_chat", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> from = new HashMap<>();
            from.put("id", p.id);
            from.put("name", p.name);
            from.put("avatar_url", "");
            from.put("avatar_color", "#1E88E5");
            from.put("user_initials", p.name.isEmpty() ? "" : p.name.substring(0, 1).toUpperCase());
            HashMap<String, Object> message = new HashMap<>();
            message.put("id", String.valueOf(nextMessage.getAndIncrement()));
            message.put("from", from);
            message.put("body", String.valueOf(request.getArgs()[2]));
            message.put("timestamp", System.currentTimeMillis() / 1000.0);
            synchronized (p.call) {
                p.call.chat.add(message);
            }
            pushOthers(p, "chat_message_received", p.call.id, p.id, p.name, message);
            return message;
        });
        handle("get_chats", (session, request) -> {
            Call call = participant(request.getArgs()[0]).call;
            synchronized (call) {
                List<Object> userIds = new ArrayList<>();
                for (Participant p : call.participants.values())
                    userIds.add(p.userId);
                HashMap<String, Object> chat = new HashMap<>();
                chat.put("id", call.id);
                chat.put("user_ids", userIds.toArray());
                chat.put("messages", call.chat.toArray());
                return new Object[] {chat};
            }
        });
        handle("leave", (session, request) -> {
            leave(participant(request.getArgs()[0]));
            return true;
        });
        handle("generate_resource_id", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> resource = new HashMap<>();
            resource.put("id", UUID.randomUUID().toString());
            resource.put("owner", p.id);
            resource.put("mime_type", String.valueOf(request.getArgs()[1]));
            resource.put("description", String.valueOf(request.getArgs()[2]));
            synchronized (p.call) {
                p.call.resources.put((String) resource.get("id"), resource);
            }
            return resource.get("id");
        });
        handle(Constants.Requests.UPLOAD_RESOURCE_WITH_ID, (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> resource = resource(p, request.getArgs()[1]);
            if (request.getStreams() == null || request.getStreams().length == 0)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no file");
            resource.put("bytes", request.getStreams()[0].readAllBytes());
            pushOthers(p, "resource_updated", p.userId, p.call.id, resource.get("id"), p.id, "create");
            return resource.get("id");
        });
        handle("get_resource", (session, request) -> {
            HashMap<String, Object> resource = resource(participant(request.getArgs()[0]), request.getArgs()[1]);
            byte[] bytes = (byte[]) resource.get("bytes");
            if (bytes == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "not uploaded yet");
            return new Payload<>(true, new InputStream[] {new ByteArrayInputStream(bytes)});
        });
        handle("get_resources", (session, request) -> {
            Call call = participant(request.getArgs()[0]).call;
            List<Object> list = new ArrayList<>();
            synchronized (call) {
                for (HashMap<String, Object> r : call.resources.values()) {
                    HashMap<String, Object> meta = new HashMap<>(r);
                    meta.remove("bytes");
                    list.add(meta);
                }
            }
            return list.toArray();
        });
        handle("delete_resource", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> resource = resource(p, request.getArgs()[1]);
            synchronized (p.call) {
                p.call.resources.remove(resource.get("id"));
            }
            pushOthers(p, "resource_updated", p.userId, p.call.id, resource.get("id"), p.id, "delete");
            return resource.get("id");
        });
        handle("document_enter", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> docs = document(p.call, UUID.randomUUID().toString(), 1, p.id,
                    AccountServer.toInt(request.getArgs()[1]));
            pushState(p, "doc_sharing", "update", docs);
            return docs.get("uuid");
        });
        handle("document_update_page_with_id", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            String resourceId = String.valueOf(args[2]);
            int page = AccountServer.toInt(args[3]);
            resource(p, resourceId);
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("resource_id", resourceId);
            boolean first;
            synchronized (p.call) {
                HashMap<String, Object> docs = openDocument(p.call, args[1]);
                ((HashMap<String, Object>) docs.get("pages")).put(String.valueOf(page), entry);
                first = AccountServer.toInt(docs.get("current_page")) == 0;
                if (first)
                    docs.put("current_page", page);
            }
            pushState(p, "doc_sharing/pages/" + page, "update", entry);
            if (first)
                pushState(p, "doc_sharing/current_page", "update", page);
            return resourceId;
        });
        handle("document_page_ready", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            int page = AccountServer.toInt(args[2]);
            synchronized (p.call) {
                ((HashMap<String, Object>) openDocument(p.call, args[1]).get("showing")).put(p.id, page);
            }
            pushState(p, "doc_sharing/showing/" + p.id, "update", page);
            return true;
        });
        handle("document_set_navigation_mode", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            synchronized (p.call) {
                openDocument(p.call, request.getArgs()[1]).put("mode", 1);
            }
            pushState(p, "doc_sharing/mode", "update", 1);
            return true;
        });
        handle("document_set_markup_mode", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            int page = AccountServer.toInt(args[2]);
            synchronized (p.call) {
                HashMap<String, Object> docs = openDocument(p.call, args[1]);
                docs.put("mode", 2);
                docs.put("current_page", page);
            }
            pushState(p, "doc_sharing/current_page", "update", page);
            pushState(p, "doc_sharing/mode", "update", 2);
            return true;
        });
        handle("document_exit", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> docs;
            synchronized (p.call) {
                openDocument(p.call, request.getArgs()[1]);
                docs = document(p.call, "", 0, "", 0);
            }
            pushState(p, "doc_sharing", "update", docs);
            return true;
        });
        handle("reception_join", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            HashMap<String, Object> user = new HashMap<>();
            user.put("user_id", p.userId);
            user.put("display_name", String.valueOf(request.getArgs()[2]));
            user.put("avatar", "");
            user.put("request_id", String.valueOf(request.getArgs()[1]));
            synchronized (p.call) {
                p.call.reception.put(p.userId, user);
            }
            pushOthers(p, "reception_requested", p.call.id, "add", user);
            return true;
        });
        handle("reception_list", (session, request) -> {
            Call call = participant(request.getArgs()[0]).call;
            synchronized (call) {
                return call.reception.values().toArray();
            }
        });
        handle("reception_accept", (session, request) -> reception(request.getArgs(), true));
        handle("reception_reject", (session, request) -> reception(request.getArgs(), false));
        handle("request_direct_stream", (session, request) -> {
            Participant p = participant(request.getArgs()[0]);
            Participant to = null;
            for (Participant other : joined(p.call)) {
                if (other != p && other.id.equals(request.getArgs()[1]))
                    to = other;
            }
            if (to == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such participant in the call");
            DirectStream stream = new DirectStream(p, to);
            directStreams.put(stream.id, stream);
            call(to, "direct_stream_request", p.call.id, p.id, p.id, stream.id, stream.token);
            HashMap<String, Object> reply = new HashMap<>();
            reply.put("stream_id", stream.id);
            reply.put("stream_token", stream.token);
            return reply;
        });
        // Comes on the side's relaying connection, which later messages of the stream use.
        handle("join_direct_stream", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            DirectStream stream = directStream(p, args[1], args[2]);
            String msgToken = UUID.randomUUID().toString();
            synchronized (stream) {
                stream.msgTokens[stream.side(p)] = msgToken;
                stream.relays[stream.side(p)] = session;
            }
            return msgToken;
        });
        // Handed on, stream part and all, to the other side's relaying connection; its answer is the reply.
        handle("direct_stream_message", (session, request) -> {
            DirectStream stream = directStreams.get(String.valueOf(request.getExtra("stream-id")));
            if (stream == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown stream");
            String from = String.valueOf(request.getExtra("relay"));
            String msgToken;
            Session relay;
            synchronized (stream) {
                int to = from.equals(stream.msgTokens[0]) ? 1 : from.equals(stream.msgTokens[1]) ? 0 : -1;
                if (to < 0 || stream.relays[to] == null)
                    throw new BallyhooException(INVALID_METHOD_PARAMETER, "the stream is not joined");
                msgToken = stream.msgTokens[to];
                relay = stream.relays[to];
            }
            CommandRequest forward = new CommandRequest(request.getName(), request.getArgs(), request.getStreams());
            forward.putExtra("relay", msgToken);
            forward.putExtra("stream-id", stream.id);
            return relay.call(forward);
        });
        handle("conn_pong", (session, request) -> true);
        handle("leave_direct_stream", (session, request) -> {
            Object[] args = request.getArgs();
            Participant p = participant(args[0]);
            DirectStream stream = directStream(p, args[1], args[2]);
            directStreams.remove(stream.id);
            call(stream.sides[1 - stream.side(p)], "direct_stream_closed", p.call.id, p.id, p.id, stream.id);
            return true;
        });
        handle("participant_end_call", (session, request) -> {
            // The caller is the participant on this connection; naming itself or the call ends it for all.
            Participant p = caller(session);
            String target = String.valueOf(request.getArgs()[0]);
            for (Participant other : joined(p.call)) {
                if (other != p && (target.equals(p.id) || target.equals(p.call.id) || target.equals(other.id))) {
                    call(other, "session_video_ended", p.call.id, p.id, p.name);
                    leave(other);
                }
            }
            if (target.equals(p.id) || target.equals(p.call.id))
                leave(p);
            return true;
        });
    }

    /** Lets the holder of the access code into the call, as the account server's gss_info hands it out. */
    public void admit(String accessCode, String callId, String userId, String name) {
        admissions.put(accessCode, new Admission(callId, userId, name));
    }

    @Override
    public void close() {
        super.close();
        later.shutdownNow();
    }

    /**
     * Takes a waiting user, named by user id, out of the reception; one accepted is let into the call
     * with the request id as access code. The call and the waiting user hear of it.
     */
    private Object reception(Object[] args, boolean accept) throws BallyhooException {
        Participant p = participant(args[0]);
        String userId = String.valueOf(args[1]);
        HashMap<String, Object> user;
        synchronized (p.call) {
            user = p.call.reception.remove(userId);
        }
        if (user == null)
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "no one waiting as " + userId);
        String requestId = String.valueOf(user.get("request_id"));
        if (accept)
            admit(requestId, p.call.id, userId, String.valueOf(user.get("display_name")));
        List<Participant> told = new ArrayList<>(joined(p.call));
        synchronized (p.call) {
            for (Participant waiting : p.call.participants.values()) {
                if (!waiting.joined && waiting.userId.equals(userId))
                    told.add(waiting);
            }
        }
        for (Participant to : told)
            call(to, "reception_cancelled", p.call.id, userId, requestId);
        return true;
    }

    private static HashMap<String, Object> resource(Participant p, Object id) throws BallyhooException {
        synchronized (p.call) {
            HashMap<String, Object> resource = p.call.resources.get(String.valueOf(id));
            if (resource == null)
                throw new BallyhooException(INVALID_METHOD_PARAMETER, "unknown resource");
            return resource;
        }
    }

    private Participant participant(Object token) throws BallyhooException {
        Participant p = byToken.get(String.valueOf(token));
        if (p == null)
            throw new BallyhooException(INVALID_SESSION, "not in a call");
        return p;
    }

    /** The stream that the participant is a side of, given its id and token. */
    private DirectStream directStream(Participant p, Object id, Object token) throws BallyhooException {
        DirectStream stream = directStreams.get(String.valueOf(id));
        if (stream == null || !stream.token.equals(token) || stream.side(p) < 0)
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such stream");
        return stream;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> participantsOf(Call call) {
        return (HashMap<String, Object>) call.state.get("participants");
    }

    private static List<Participant> joined(Call call) {
        List<Participant> list = new ArrayList<>();
        synchronized (call) {
            for (Participant p : call.participants.values()) {
                if (p.joined)
                    list.add(p);
            }
        }
        return list;
    }

    private static String host(Call call) {
        List<Participant> joined = joined(call);
        return joined.isEmpty() ? "" : joined.get(0).id;
    }

    /** join's args: token, call id, features, name, {ar_channel, ar_capable}, role, title, location, device. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> participantEntry(Participant p, Object[] args) {
        Map<String, Object> params = args[4] instanceof Map ? (Map<String, Object>) args[4] : Map.of();
        HashMap<String, Object> e = new HashMap<>();
        e.put("id", p.id);
        e.put("user_id", p.userId);
        e.put("name", p.name);
        e.put("device_id", String.valueOf(args[8]));
        e.put("status", "joined");
        e.put("title", String.valueOf(args[6]));
        e.put("location", String.valueOf(args[7]));
        e.put("avatar_url", "");
        e.put("avatar_color", "#1E88E5");
        e.put("user_initials", p.name.isEmpty() ? "" : p.name.substring(0, 1).toUpperCase());
        e.put("supported_schemas", args[2]);
        e.put("view_window", new Object[] {0.0, 0.0, 1.0, 1.0});
        e.put("camera_type", "back");
        e.put("ar_channel", params.getOrDefault("ar_channel", new Object[] {"video"}));
        e.put("ar_capable", params.getOrDefault("ar_capable", false));
        e.put("mic_on", true);
        e.put("co_host", false);
        e.put("camera_on", true);
        e.put("mirror_x", false);
        e.put("mirror_y", false);
        e.put("join_at", System.currentTimeMillis() / 1000.0);
        e.put("video_profile", 0);
        e.put("stream_id", "");
        e.put("video_established_time", 0);
        e.put("video_effect", 0);
        return e;
    }

    private static HashMap<String, Object> emptyTelestration() {
        HashMap<String, Object> t = new HashMap<>();
        t.put("uuid", UUID.randomUUID().toString());
        for (String kind : new String[] {"pointers", "arrows", "curves", "push_pins", "overlay_images",
                "ar_curves", "ar_arrows", "ar_push_pins"})
            t.put(kind, new HashMap<String, Object>());
        return t;
    }

    private static final Object NOT_APPLIED = new Object();
    private static final String PHOTO = "role/params/photo_resource";

    /** Puts a new document-sharing state (uuid "" and mode 0: none) in the call and gives a copy of it. */
    private static HashMap<String, Object> document(Call call, String uuid, int mode, String presenter, int pages) {
        HashMap<String, Object> docs = new HashMap<>();
        docs.put("uuid", uuid);
        docs.put("mode", mode);
        docs.put("presenter", presenter);
        docs.put("current_page", 0);
        docs.put("total_pages", pages);
        docs.put("pages", new HashMap<String, Object>());
        docs.put("showing", new HashMap<String, Object>());
        synchronized (call) {
            call.state.put("doc_sharing", docs);
        }
        HashMap<String, Object> copy = new HashMap<>(docs);
        copy.put("pages", new HashMap<String, Object>());
        copy.put("showing", new HashMap<String, Object>());
        return copy;
    }

    /** The call's shared document, if it is the one named. */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> openDocument(Call call, Object uuid) throws BallyhooException {
        HashMap<String, Object> docs = (HashMap<String, Object>) call.state.get("doc_sharing");
        if ("".equals(docs.get("uuid")) || !docs.get("uuid").equals(String.valueOf(uuid)))
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such document");
        return docs;
    }

    /** A role change comes as [name, [helper, receiver, mode]]: the call gets that role with fresh photo params. */
    private static Object role(Call call, Object params) {
        Object[] list = params instanceof Object[] ? (Object[]) params : ((List<?>) params).toArray();
        if (list.length < 2)
            return NOT_APPLIED;
        Object[] who = list[1] instanceof Object[] ? (Object[]) list[1] : ((List<?>) list[1]).toArray();
        HashMap<String, Object> photo = new HashMap<>();
        photo.put("use_photo", 0);
        photo.put("use_mode", 0);
        photo.put("photo_uri", "");
        photo.put("use_photo_initiator", "");
        HashMap<String, Object> values = new HashMap<>();
        values.put("helper", String.valueOf(who[0]));
        values.put("receiver", String.valueOf(who[1]));
        if (who.length > 2)
            values.put("photo_mode", String.valueOf(who[2]));
        values.put("photo_resource", photo);
        values.put("photo_locks", new HashMap<String, Object>());
        HashMap<String, Object> role = new HashMap<>();
        role.put("name", String.valueOf(list[0]));
        role.put("params", values);
        call.state.put("role", role);
        return role;
    }

    /**
     * The shared photo's steps (use_photo): a photo mode turned on starts step 1 with its setter as
     * initiator, the photo's uri then gives step 2, later steps come from the clients, and the mode
     * turned off clears it all. Gives the whole photo_resource, as clients take it.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> photoStep(Participant p, String key) {
        synchronized (p.call) {
            HashMap<String, Object> params = (HashMap<String, Object>) ((HashMap<String, Object>) p.call.state.get("role")).get("params");
            HashMap<String, Object> photo = (HashMap<String, Object>) params.get("photo_resource");
            photo.putIfAbsent("use_photo", 0);
            photo.putIfAbsent("use_mode", 0);
            photo.putIfAbsent("photo_uri", "");
            int step = AccountServer.toInt(photo.get("use_photo"));
            if ("use_mode".equals(key) && AccountServer.toInt(photo.get("use_mode")) == 0) {
                photo.put("use_photo", 0);
                photo.put("photo_uri", "");
                photo.put("use_photo_initiator", "");
            } else if ("use_mode".equals(key) && step == 0) {
                photo.put("use_photo", 1);
                photo.put("use_photo_initiator", p.userId);
            } else if ("photo_uri".equals(key) && step == 1 && !"".equals(photo.get("photo_uri"))) {
                photo.put("use_photo", 2);
            }
            return new HashMap<>(photo);
        }
    }

    /**
     * A drawing's create command, as the state keeps it: the listed fields with the owner and
     * a depth above the items before it. Other commands pass unchanged. Call under the call's lock.
     */
    private static Object drawn(Participant p, String path, String op, Object params) {
        String[] keys = path.split("/");
        List<String> fields = keys.length == 3 && "telestration".equals(keys[0]) && "create".equals(op)
                ? DRAWN_FIELDS.get(keys[1]) : null;
        if (fields == null)
            return params;
        Object[] list = params instanceof Object[] ? (Object[]) params : ((List<?>) params).toArray();
        HashMap<String, Object> item = new HashMap<>();
        for (int i = 0; i < fields.size() && i < list.length; i++)
            item.put(fields.get(i), list[i]);
        for (String field : FILLED_LATER.getOrDefault(keys[1], List.of()))
            item.put(field, new Object[0]);
        item.put("owner", p.id);
        item.put("zindex", p.call.drawn.size());
        p.call.drawn.add(new String[] {p.id, path});
        return new Object[] {item};
    }

    /**
     * Applies one path command to the call's state and gives the value that the other
     * participants are told of, or NOT_APPLIED. Params come as the client's argument list.
     */
    @SuppressWarnings("unchecked")
    static Object apply(Call call, String path, String op, Object params) {
        String[] keys = path.split("/");
        if (!WRITABLE.contains(keys[0]))
            return NOT_APPLIED;
        Object[] list = params instanceof Object[] ? (Object[]) params
                : params instanceof List ? ((List<?>) params).toArray() : new Object[] {params};
        Object value = list.length == 1 ? list[0] : list;
        if ("clear_all".equals(op) || "clear_tos".equals(op) || "clear_tof".equals(op)) {
            if (!"telestration".equals(path))
                return NOT_APPLIED;
            HashMap<String, Object> t = (HashMap<String, Object>) call.state.get("telestration");
            for (String kind : t.keySet()) {
                boolean ar = kind.startsWith("ar_");
                if (!"uuid".equals(kind) && ("clear_all".equals(op) || ar == "clear_tof".equals(op)))
                    t.put(kind, new HashMap<String, Object>());
            }
            return null;
        }
        // A participant's entry is made by join; commands only change it.
        boolean create = "create".equals(op);
        if ("participants".equals(keys[0]) && (keys.length < 3 || !participantsOf(call).containsKey(keys[1])))
            return NOT_APPLIED;
        HashMap<String, Object> parent = call.state;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = parent.get(keys[i]);
            if (!(child instanceof HashMap)) {
                if (!create && !"update".equals(op))
                    return NOT_APPLIED;
                child = new HashMap<String, Object>();
                parent.put(keys[i], child);
            }
            parent = (HashMap<String, Object>) child;
        }
        String last = keys[keys.length - 1];
        switch (op) {
            case "update":
                parent.put(last, value);
                return value;
            case "create":
                if (parent.containsKey(last))
                    return NOT_APPLIED;
                parent.put(last, value);
                HashMap<String, Object> created = new HashMap<>();
                created.put(last, value);
                return created;
            case "delete":
                return parent.remove(last) == null ? NOT_APPLIED : null;
            case "append":
            case "add": {
                Object old = parent.get(last);
                List<Object> items = new ArrayList<>();
                if (old instanceof Object[])
                    items.addAll(List.of((Object[]) old));
                else if (old != null)
                    return NOT_APPLIED;
                items.addAll(List.of(list));
                parent.put(last, items.toArray());
                return list;
            }
            default:
                return NOT_APPLIED;
        }
    }

    /** A quality change names the status alone; the state keeps it with who set it. */
    private static Object callQuality(Participant p, Object params) {
        Object[] list = params instanceof Object[] ? (Object[]) params
                : params instanceof List ? ((List<?>) params).toArray() : new Object[] {params};
        if (list.length != 1 || !(list[0] instanceof Number))
            return params;
        HashMap<String, Object> quality = new HashMap<>();
        quality.put("status", ((Number) list[0]).intValue());
        quality.put("updated_by", p.id);
        return new Object[] {quality};
    }

    private void pushState(Participant from, String path, String op, Object value) {
        pushAll(from, "state_changed", from.call.id, from.id, from.name, path, op, value, "", 0);
    }

    /** State changes go to every participant, the one that made them too: clients apply them only from here. */
    private void pushAll(Participant from, String name, Object... args) {
        for (Participant p : joined(from.call))
            call(p, name, args);
    }

    private void pushOthers(Participant from, String name, Object... args) {
        for (Participant p : joined(from.call)) {
            if (p != from)
                call(p, name, args);
        }
    }

    private void call(Participant to, String name, Object... args) {
        if (name.startsWith("state_")) {
            // A state push ends with the recipient's next revision.
            args = args.clone();
            args[args.length - 1] = to.revision.incrementAndGet();
        }
        push(s -> s == to.connection, name, args);
    }

    /** The call's video session, its token for this participant, and the whole state. */
    private void sessionReady(Participant p) {
        HashMap<String, Object> state;
        synchronized (p.call) {
            state = new HashMap<>(p.call.state);
        }
        call(p, "session_ready", p.call.id, p.id, p.name, p.call.videoSessionId, "video-token-" + p.id, 0,
                state, "", p.revision.get(), 0);
    }

    private Object screenSharing(Object token, boolean on) throws BallyhooException {
        Participant p = participant(token);
        HashMap<String, Object> screen = new HashMap<>();
        screen.put("status", on ? 1 : 0);
        screen.put("presenter", on ? p.id : "");
        synchronized (p.call) {
            apply(p.call, "screen_sharing", "update", new Object[] {screen});
        }
        pushState(p, "screen_sharing", "update", screen);
        return p.id;
    }

    /** The participant on this connection, for calls that carry no token. */
    private Participant caller(Session session) throws BallyhooException {
        if (!(session.owner instanceof Participant) || !byToken.containsKey(((Participant) session.owner).token))
            throw new BallyhooException(INVALID_SESSION, "not in a call");
        return (Participant) session.owner;
    }

    /** Takes out the screenshot that the asker asked of this participant. */
    private static String[] screenshot(Participant p, Object askerId) throws BallyhooException {
        synchronized (p.call) {
            for (String[] shot : p.call.screenshots) {
                if (shot[1].equals(String.valueOf(askerId)) && shot[2].equals(p.id) && p.call.screenshots.remove(shot))
                    return shot;
            }
        }
        throw new BallyhooException(INVALID_METHOD_PARAMETER, "no screenshot asked by " + askerId);
    }

    private static Participant asker(Call call, String[] shot) throws BallyhooException {
        for (Participant p : joined(call)) {
            if (p.id.equals(shot[1]))
                return p;
        }
        throw new BallyhooException(INVALID_METHOD_PARAMETER, "the asker has left");
    }

    /**
     * The call's recording, kept as the record_session feature: a change of it changes the features
     * for all. Answers with the call's organizer (its host) and whether it records.
     */
    private Object recording(Participant p, Object userId, boolean on) throws BallyhooException {
        Participant host = null;
        boolean known = false;
        for (Participant other : joined(p.call)) {
            host = host == null ? other : host;
            known |= other.userId.equals(String.valueOf(userId));
        }
        if (!known)
            throw new BallyhooException(INVALID_METHOD_PARAMETER, "no such user in the call");
        Object[] features;
        synchronized (p.call) {
            List<Object> list = new ArrayList<>(List.of((Object[]) p.call.state.get("features")));
            if (list.contains("record_session") != on) {
                if (on)
                    list.add("record_session");
                else
                    list.remove("record_session");
                p.call.state.put("features", list.toArray());
            }
            features = (Object[]) p.call.state.get("features");
        }
        pushState(p, "features", "update", features);
        HashMap<String, Object> organizer = new HashMap<>();
        organizer.put("id", host.userId);
        organizer.put("name", host.name);
        organizer.put("recording_policy", "optional");
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("organizer", organizer);
        settings.put("enabled", List.of(features).contains("record_session"));
        return settings;
    }

    private void leave(Participant p) {
        byToken.remove(p.token);
        boolean empty;
        synchronized (p.call) {
            p.call.participants.remove(p.token);
            participantsOf(p.call).remove(p.id);
            empty = p.call.participants.isEmpty();
        }
        if (p.joined) {
            p.joined = false;
            pushState(p, "participants/" + p.id, "delete", p.id);
        }
        if (empty)
            calls.remove(p.call.id);
    }
}
