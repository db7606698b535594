/*
 * Holds one server's status: a fixed name, plus listener counts and a bitrate that code in the
 * package fills in; all of these are zero until set.
 */
package com.lorrerel.joker;

/**
 * The status of a live stream's Shoutcast server.
 */
public class ShoutcastInfo {

    /**
     * Shared, so callers can test for no data by identity with empty(); for that reason its fields
     * must not be written.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    private final String serverName;
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    ShoutcastInfo(String serverName) {
        this.serverName = serverName;
    }

    /**
     * @return the one instance that means no station data
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return what the server is playing now, never null
     */
    String getServerName() {
        return serverName;
    }
}
