// Stand-in for the video service SDK (com.opentok.android): one participant's link to a session.
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();

    Connection() {
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
