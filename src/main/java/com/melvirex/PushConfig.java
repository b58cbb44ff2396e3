/*
 * Constants for the push connection: the WebSocket subprotocol, the default server URL, and timing
 * values in milliseconds used by AlarmHelper and PushService.
 */
package com.melvirex;

public class PushConfig {
    public static final String PUSH_NODE_WEB_SOCKET_PROTOCOL = "roamer-push";

    public static final String PUSH_NODE_DEFAULT_SERVER_SOCKET_URL = "ws://push.example:8888";
    public static final int PUSH_NODE_PING_INTERVAL = (60 * 5 * 1000) + 10000; // 5 minutes + 10 seconds.
    public static final int PUSH_NODE_RESTART_INTERVAL = 10000; // In milliseconds, delay before reconnecting if disconnected.
    public static final long PUSH_GCM_ID_EXPIRY_TIME_MS = 24 * 60 * 60 * 1000; // 24 hours
    public static final String PUSH_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
