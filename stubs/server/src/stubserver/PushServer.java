// Stand-in for the app's server: the push websocket (roamer-push protocol).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

class PushServer extends WebSocketServer {

    static final int HEARTBEAT = 60000;

    private final StubServer mStub;
    private final CountDownLatch mStarted = new CountDownLatch(1);

    PushServer(StubServer stub) {
        super(new InetSocketAddress("127.0.0.1", 0), Collections.<Draft>singletonList(
                new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("roamer-push")))));
        mStub = stub;
    }

    void startAndWait() throws InterruptedException {
        start();
        mStarted.await();
    }

    /** Sends the frame to the account's open sockets; it stays pending until confirmed. */
    void deliver(Account account, int id, String frame) {
        account.pendingPush.put(id, frame);
        for (WebSocket conn : getConnections()) {
            if (conn.getAttachment() == account && conn.isOpen()) conn.send(frame);
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        Map<String, String> q = query(request);
        if (!"roamer-push".equals(request.getFieldValue("Sec-WebSocket-Protocol"))
                || q.get("build") == null || q.get("build").isEmpty()
                || !"com.evvetia.roamersim".equals(q.get("package"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad handshake");
        }
        synchronized (mStub) {
            Account account = mStub.accountById(q.get("id"));
            if (account == null || account.secret == null || !StubServer.sha512(account.secret).equals(q.get("auth"))) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad auth");
            }
            conn.setAttachment(account);
        }
        return builder;
    }

    private static Map<String, String> query(ClientHandshake request) {
        return StubServer.parseForm(request.getResourceDescriptor().replaceFirst("^[^?]*\\??", ""));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String cuid = query(handshake).get("cuid");
        JsonObject connect = new JsonObject();
        connect.addProperty("action", "connect");
        connect.addProperty("cuid", cuid == null || cuid.isEmpty() ? UUID.randomUUID().toString() : cuid);
        connect.addProperty("heartbeat", HEARTBEAT);
        conn.send(connect.toString());
        synchronized (mStub) {
            for (String frame : ((Account) conn.getAttachment()).pendingPush.values()) conn.send(frame);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
        String action = msg.has("action") ? msg.get("action").getAsString() : "";
        if (action.equals("ping")) {
            conn.send("{\"action\":\"pong\"}");
        } else if (action.equals("confirm")) {
            synchronized (mStub) {
                ((Account) conn.getAttachment()).pendingPush.remove(msg.get("id").getAsInt());
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("stubserver push error: " + ex);
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }
}
