// Stand-in for the video service SDK (com.opentok.android): sessions of one process with the same session id meet here, and each hears of the others' connections and streams.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** Connected sessions by session id. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        /** Every address is reachable in one process. */
        public Builder setIpWhitelist(boolean ipWhitelist) {
            return this;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    /** Listener calls arrive on the main thread, as the engine's do. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * The token is not checked, no server is contacted and the API key is never used; the SDK
     * authenticates with them and can fail with an error.
     */
    public void connect(String token) {
        List<Session> others;
        synchronized (ROOMS) {
            if (connection != null) {
                return;
            }
            connection = new Connection();
            List<Session> room = ROOMS.computeIfAbsent(sessionId, id -> new ArrayList<>());
            others = new ArrayList<>(room);
            room.add(this);
        }
        Connection mine = connection;
        post(() -> {
            SessionListener listener = sessionListener;
            if (listener != null) {
                listener.onConnected(this);
            }
        });
        for (Session other : others) {
            List<Stream> streams = other.streams();
            post(() -> {
                other.connectionCreated(mine);
                connectionCreated(other.connection);
                for (Stream stream : streams) {
                    streamReceived(stream);
                }
            });
        }
    }

    public void disconnect() {
        Connection mine;
        List<Session> others;
        List<PublisherKit> published;
        List<SubscriberKit> subscribed;
        synchronized (ROOMS) {
            published = new ArrayList<>(publishers);
            subscribed = new ArrayList<>(subscribers);
        }
        for (PublisherKit publisher : published) {
            unpublish(publisher);
        }
        for (SubscriberKit subscriber : subscribed) {
            unsubscribe(subscriber);
        }
        synchronized (ROOMS) {
            if (connection == null) {
                return;
            }
            List<Session> room = ROOMS.get(sessionId);
            room.remove(this);
            if (room.isEmpty()) {
                ROOMS.remove(sessionId);
            }
            others = new ArrayList<>(room);
            mine = connection;
            connection = null;
        }
        post(() -> {
            for (Session other : others) {
                ConnectionListener listener = other.connectionListener;
                if (listener != null) {
                    listener.onConnectionDestroyed(other, mine);
                }
            }
            SessionListener listener = sessionListener;
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    public void publish(PublisherKit publisher) {
        Stream stream;
        List<Session> others;
        synchronized (ROOMS) {
            if (connection == null) {
                publisher.onError(new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                        OpentokError.ErrorCode.SessionNotConnected, "The session is not connected"));
                return;
            }
            if (publishers.contains(publisher)) {
                return;
            }
            stream = new Stream(publisher.name, connection, publisher);
            publishers.add(publisher);
            publisher.session = this;
            others = othersInRoom();
        }
        publisher.onPublished(stream);
        post(() -> {
            for (Session other : others) {
                other.streamReceived(stream);
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        Stream stream;
        List<Session> others;
        synchronized (ROOMS) {
            if (!publishers.remove(publisher)) {
                return;
            }
            stream = publisher.getStream();
            others = othersInRoom();
        }
        for (SubscriberKit subscriber : new ArrayList<>(publisher.subscribers)) {
            Session session = subscriber.session;
            if (session != null) {
                session.unsubscribe(subscriber);
            }
        }
        publisher.onUnpublished();
        post(() -> {
            for (Session other : others) {
                SessionListener listener = other.sessionListener;
                if (listener != null) {
                    listener.onStreamDropped(other, stream);
                }
            }
        });
    }

    /** Frames of the stream reach the subscriber's renderer while its publisher is in this room. */
    public void subscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            PublisherKit publisher = subscriber.getStream().publisher;
            Session source = publisher.session;
            if (connection == null || source == null || publisher.getStream() != subscriber.getStream()
                    || !sessionId.equals(source.sessionId)) {
                subscriber.onError(new OpentokError(OpentokError.Domain.SubscriberErrorDomain,
                        OpentokError.ErrorCode.StreamNotFound, "The stream is not in this session"));
                return;
            }
            if (subscribers.contains(subscriber)) {
                return;
            }
            subscribers.add(subscriber);
            publisher.subscribers.add(subscriber);
        }
        subscriber.onSubscribed(this);
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (ROOMS) {
            if (!subscribers.remove(subscriber)) {
                return;
            }
            subscriber.getStream().publisher.subscribers.remove(subscriber);
        }
        subscriber.onUnsubscribed();
    }

    /** Counts the audio on every stream that sends it; true when some subscriber hears it. */
    static boolean routeAudio(byte[] pcm) {
        List<PublisherKit> senders = new ArrayList<>();
        List<SubscriberKit> listeners = new ArrayList<>();
        synchronized (ROOMS) {
            for (List<Session> room : ROOMS.values()) {
                for (Session session : room) {
                    for (PublisherKit publisher : session.publishers) {
                        if (publisher.getPublishAudio()) {
                            senders.add(publisher);
                            for (SubscriberKit subscriber : publisher.subscribers) {
                                if (subscriber.getSubscribeToAudio()) {
                                    listeners.add(subscriber);
                                }
                            }
                        }
                    }
                }
            }
        }
        for (PublisherKit publisher : senders) {
            publisher.sendAudio(pcm.length);
        }
        for (SubscriberKit subscriber : listeners) {
            subscriber.receiveAudio(pcm.length);
        }
        return !listeners.isEmpty();
    }

    private List<Session> othersInRoom() {
        List<Session> others = new ArrayList<>(ROOMS.get(sessionId));
        others.remove(this);
        return others;
    }

    private List<Stream> streams() {
        synchronized (ROOMS) {
            List<Stream> streams = new ArrayList<>();
            for (PublisherKit publisher : publishers) {
                streams.add(publisher.getStream());
            }
            return streams;
        }
    }

    private void connectionCreated(Connection other) {
        ConnectionListener listener = connectionListener;
        if (listener != null && other != null) {
            listener.onConnectionCreated(this, other);
        }
    }

    private void streamReceived(Stream stream) {
        SessionListener listener = sessionListener;
        if (listener != null && connection != null) {
            listener.onStreamReceived(this, stream);
        }
    }
}
