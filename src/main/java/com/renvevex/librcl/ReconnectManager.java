package com.renvevex.librcl;

/**
 * A request whose uid is tracked by the connection while it is handled or resent.
 */
public interface ReconnectManager extends Message {
}
