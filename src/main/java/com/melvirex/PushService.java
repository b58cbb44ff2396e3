/*
 * Keeps a WebSocket open to the push server and relays its messages inside the app. Commands
 * arrive as intents in onStartCommand, from AlarmHelper alarms, NetworkReceiver or other callers.
 * Connecting builds an authenticated URL and arms a reconnect alarm that onConnect cancels, while
 * onDisconnect and onError arm it again unless a deliberate disconnect set mShouldDisconnect. Each
 * callback holds a partial wake lock until it returns, and the connection id the server sends is
 * kept in a static field and sent back on later connects.
 */
package com.melvirex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.melvirex.interfaces.PushAuthenticator;
import com.melvirex.models.PushAuthentication;
import com.melvirex.websockets.WebSocketClient;
import com.evvetia.library.utils.ConnectionUtils;
import com.evvetia.library.utils.TextUtils;

import java.net.URI;
import java.util.Map;

import org.json.JSONObject;

public class PushService extends Service implements WebSocketClient.Listener {

    String TAG = "Push Service";
    private WebSocketClient mClient;
    /**
     * Set by disconnect() and cleared by every other start command; onDisconnect uses it to choose
     * between cancelling alarms and scheduling a reconnect, and onStartCommand uses it to skip
     * re-arming the ping alarm.
     */
    private boolean mShouldDisconnect = false;

    PushController mPushController;

    AlarmHelper mAlarmHelper;

    /**
     * Static, so the id survives this service being destroyed and recreated within the same
     * process; initiateConnection appends it as the cuid parameter.
     */
    public static String mPushServerConnectionId = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPushController = PushController.getInstance();
        mAlarmHelper = new AlarmHelper(getApplicationContext());
        String url = mPushController.getAuthenticator().getPushURL();
        if (TextUtils.isStringEmpty(url) || url.equals("none")) {
            stopSelf();
        } else {
            Log.e(TAG, "onCreate");
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        if (mClient != null && mClient.isConnected())
            mClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acquired so the CPU stays awake while the command runs; both return paths release it.
        PowerManager.WakeLock wakelock = getWakeLock();
        Log.e(TAG, "onStartCommand");
        if (intent != null) {
            Log.wtf(TAG, intent.toUri(0));
        }
        String url = mPushController.getAuthenticator().getPushURL();
        if (TextUtils.isStringEmpty(url) || url.equals("none")) {
            Log.wtf(TAG, "No Push server URL available. Canceling and disconnecting!");
            disconnect();
            stopSelf();
            wakelock.release();
            // START_STICKY lets the system restart the service after it is killed, possibly with a
            // null intent, which matches no action and so falls to the connect branch below.
            return START_STICKY;
        }
        if (PushIntents.actionEquals(intent, PushIntents.Action.DISCONNECT))
            disconnect();
        else if (PushIntents.actionEquals(intent, PushIntents.Action.SHUT_DOWN)) {
            disconnect();
            stopSelf();
        } else {
            mShouldDisconnect = false;
            // Re-authorizing drops the client so initiateConnection creates a new one from fresh
            // credentials.
            if (PushIntents.actionEquals(intent, PushIntents.Action.REAUTHORIZE)) {
                if (isConnected())
                    mClient.disconnect();
                mClient = null;
            }
            initiateConnection();
        }
        // PING also passes through the connect branch above, so a lost connection is retried
        // before the ping; ping only sends when connected.
        if (PushIntents.actionEquals(intent, PushIntents.Action.PING))
            ping();
        // Re-arms the ping alarm on each command while a connection is wanted and possible, which
        // is what keeps PING alarms recurring.
        if (!mShouldDisconnect && allowedToConnect()) mAlarmHelper.startPingInterval();
        wakelock.release();
        return START_STICKY;
    }

    private boolean allowedToConnect() {
        ConnectionUtils connectionUtils = new ConnectionUtils(this);
        return connectionUtils.hasConnection() && mPushController.getAuthenticator().isAuthorized();
    }

    public synchronized boolean isConnected() {
        return mClient != null && mClient.isConnected();
    }

    public void initiateConnection() {
        if (allowedToConnect()) {
            PushAuthenticator authenticator = mPushController.getAuthenticator();
            PushAuthentication auth = authenticator.generateAuthentication();
            StringBuilder nodeURLBuilder = new StringBuilder(authenticator.getPushURL());
            nodeURLBuilder.append("?id=").append(auth.userId);
            nodeURLBuilder.append("&auth=").append(auth.auth);
            nodeURLBuilder.append("&build=").append(auth.build);
            nodeURLBuilder.append("&package=").append(auth.packageName);
            Log.wtf(TAG, "current CUID: " + mPushServerConnectionId);
            if (!TextUtils.isStringEmpty(mPushServerConnectionId))
                nodeURLBuilder.append("&cuid=").append(mPushServerConnectionId);
            // Armed before connecting as a watchdog: onConnect cancels it; otherwise it fires
            // CONNECT about 10 to 20 seconds later and the connect is retried.
            if (mClient == null || !mClient.isConnected())
                mAlarmHelper.startConnectInterval();
            if (mClient == null) {
                Map<String, String> headers = new ArrayMap<>(1);
                headers.put("Sec-WebSocket-Protocol", PushConfig.PUSH_NODE_WEB_SOCKET_PROTOCOL);
                mClient = new WebSocketClient(URI.create(nodeURLBuilder.toString()), this, headers, getWakeLock(false));
            } else
                mClient.setURI(URI.create(nodeURLBuilder.toString()));
            if (mClient != null && !mClient.isConnected())
                mClient.connect();
        }
    }

    /**
     * Acknowledges a delivered message with {"action":"confirm","id":id}; any exception while
     * building or sending is ignored.
     */
    public void confirmMessage(int id) {
        try {
            JSONObject confirm = new JSONObject();
            confirm.put("action", "confirm");
            confirm.put("id", id);
            if (mClient.isConnected())
                mClient.send(confirm.toString());
        } catch (Exception e) {
        }
    }

    public void ping() {
        if (isConnected()) {
            JSONObject ping = new JSONObject();
            try {
                ping.put("action", "ping");
            } catch (Exception e) {
            }
            mClient.send(ping.toString());
        }
    }

    /**
     * The flag is set first so that the onDisconnect callback that follows cancels the alarms
     * instead of scheduling a reconnect.
     */
    public void disconnect() {
        mShouldDisconnect = true;
        mAlarmHelper.cancelPingInterval();
        mAlarmHelper.cancelConnectInterval();
        if (isConnected()) {
            mClient.disconnect();
        }
    }

    private PowerManager.WakeLock getWakeLock() {
        return getWakeLock(true);
    }

    private PowerManager.WakeLock getWakeLock(boolean acquire) {
        PowerManager.WakeLock wakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EECS780 Service");
        if (acquire) {
            wakelock.acquire();
        }
        return wakelock;
    }

    @Override
    public void onConnect() {
        PowerManager.WakeLock wakelock = getWakeLock();
        Log.e(TAG, "onConnect");
        // The connection succeeded, so the reconnect watchdog set in initiateConnection is no
        // longer needed.
        mAlarmHelper.cancelConnectInterval();
        wakelock.release();
    }

    @Override
    public synchronized void onDisconnect(int code, String reason) {
        PowerManager.WakeLock wakelock = getWakeLock();
        Log.e(TAG, String.format("onDisconnect (Code: %d Reason: %s)", code, reason));
        if (mShouldDisconnect) {
            mAlarmHelper.cancelConnectInterval();
            mAlarmHelper.cancelPingInterval();
        } else
            mAlarmHelper.startConnectInterval();
        wakelock.release();
    }

    @Override
    public synchronized void onError(Exception error) {
        PowerManager.WakeLock wakelock = getWakeLock();
        Log.e(TAG, "onError: " + error.toString());
        // Errors schedule a reconnect regardless of mShouldDisconnect.
        mAlarmHelper.startConnectInterval();
        wakelock.release();
    }

    @Override
    public void onPing() {
        Log.e(TAG, "onPing");
        // A server ping arrived; startPingInterval cancels and re-sets the alarm, pushing the next
        // client ping a full interval away.
        mAlarmHelper.startPingInterval();
    }

    @Override
    public synchronized void onMessage(String data) {
        PowerManager.WakeLock wakelock = getWakeLock();
        try {
            JSONObject message = new JSONObject(data);
            Log.e(TAG, "onMessage: " + message);
            // Only the "message" and "connect" actions are handled; others, and data that fails to
            // parse, are dropped, and the finally block releases the wake lock on every path.
            switch (message.optString("action", "unknown")) {
                case "message":
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.evvetia.roamersim.push.MESSAGE");
                        intent.setPackage(getPackageName());

                        intent.putExtra("data", message.getString("data"));
                        sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                    // Sent even when the broadcast step failed; a missing id confirms 0.
                    confirmMessage(message.optInt("id"));
                    break;
                case "connect":
                    // A connect frame without a cuid stores null, so the next URL omits the cuid
                    // parameter.
                    mPushServerConnectionId = message.optString("cuid", null);
                    Log.wtf(TAG, "Got CUID: " + mPushServerConnectionId);
                    int heartbeat = message.optInt("heartbeat");
                    if (heartbeat > 0)
                        mAlarmHelper.setPingIntervalValue(heartbeat);
                    break;
            }
        } catch (Exception e) {
        } finally {
            wakelock.release();
        }
    }

    @Override
    public synchronized void onMessage(byte[] data) {

    }
}
