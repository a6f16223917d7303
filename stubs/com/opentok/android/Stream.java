// Stand-in for the video service SDK (com.opentok.android): a stream that a publisher sends into a session.
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();
    private final String name;
    private final Connection connection;
    final PublisherKit publisher;

    Stream(String name, Connection connection, PublisherKit publisher) {
        this.name = name;
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public Connection getConnection() {
        return connection;
    }
}
