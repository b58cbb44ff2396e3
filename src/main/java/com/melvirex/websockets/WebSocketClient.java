/*
 * Wraps one Java-WebSocket client at a time and passes its events to a single Listener. connect
 * builds a fresh underlying client for the current URI and headers and starts it. disconnect,
 * isConnected and send then act on that client.
 */
package com.melvirex.websockets;

import android.os.PowerManager;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A websocket connection to the push server, on Java-WebSocket. The listener is called from the
 * socket's own thread; the wake lock is held while a frame is handed on.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);

        /**
         * A ping frame came from the server.
         */
        void onPing();
    }

    private URI mURI;
    private Listener mListener;
    private Map<String, String> mExtraHeaders;
    private PowerManager.WakeLock mWakeLock;
    /**
     * volatile because connect replaces it on one thread while other threads may call isConnected,
     * send or disconnect.
     */
    private volatile org.java_websocket.client.WebSocketClient mSocket;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders, PowerManager.WakeLock wakeLock) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
        mWakeLock = wakeLock;
    }

    /**
     * Takes effect on the next connect; an open connection keeps its address.
     */
    public void setURI(URI uri) {
        mURI = uri;
    }

    /**
     * Opens a new connection to the current URI; a closed Java-WebSocket client can't be reused.
     */
    public void connect() {
        mSocket = new org.java_websocket.client.WebSocketClient(mURI, mExtraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                // The release sits in finally, so a listener that throws still lets the device
                // sleep again.
                mWakeLock.acquire();
                try {
                    mListener.onMessage(message);
                } finally {
                    mWakeLock.release();
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                mWakeLock.acquire();
                try {
                    mListener.onMessage(bytes.array());
                } finally {
                    mWakeLock.release();
                }
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                // The super call keeps Java-WebSocket's own reply to the ping.
                super.onWebsocketPing(conn, f);
                mListener.onPing();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is not passed on, so the listener can't tell which side closed.
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        // Java-WebSocket connects on its own thread; this returns at once and onConnect comes
        // later.
        mSocket.connect();
    }

    public void disconnect() {
        if (mSocket != null)
            mSocket.close();
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isOpen();
    }

    public void send(String text) {
        // Needs connect to have run first; Java-WebSocket throws when the connection is not open
        // yet.
        mSocket.send(text);
    }
}
