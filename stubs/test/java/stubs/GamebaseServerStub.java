/*
 * Answers the SDK's websocket requests: onMessage parses each request, runs handle under one lock
 * that the test-side methods (addIdP, setMaintenance, ban, user, heartbeats) also take, and sends
 * the reply with the request's transactionId, or a -4000201 error when parsing or handling throws.
 * handle serves launching, idPLogin and transferKeyWithIdPLogin without a member; the other APIs
 * first find the member, by access token alone for tokenLogin or by userId and token, and answer
 * INVALID_TOKEN (NOT_A_MEMBER for withdraw) when none matches. mappedUsers, keyed "provider:IdP
 * user", points to userIds and is updated with each User's mappings. login refuses a banned member
 * and issues a token only when the member holds none, so repeated logins get the same token until
 * logout or a transfer clears it. startAndWait blocks for up to ten seconds until onStart counts
 * down the latch. The socket factory turns each write demand into an immediate write on the thread
 * that queued the frame.
 */
package stubs;

import com.pridalio.android.gamebase.auth.idp.IdPSignIn;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Gamebase server (a sign-in service that cannot be had here): a websocket server on
 * 127.0.0.1 (a free port) that answers the SDK's requests {"apiId", "transactionId", "params"} with
 * {"transactionId", "isSuccessful", "resultCode", "resultMessage", "traceError", "body", "transfer"}. In memory:
 * the launching info, users with their access tokens, IdP mappings and bans, transfer keys and heartbeats.
 * The guest IdP's IdP user is the device's guest UUID; further IdPs that a test names ({@link #addIdP}) are
 * checked with the IdP sign-in stand-in ({@code IdPSignIn.accountOf}), whose account is the IdP user. Point the SDK
 * at it with the system property {@code pridalio.gamebase.server.url} set to {@link #url()}.
 */
public class GamebaseServerStub extends WebSocketServer {
    public static final int INVALID_TOKEN = -4000404;
    public static final int BANNED = -4000405;
    public static final int TRANSFER_KEY_EXPIRED = -4000407;
    public static final int TRANSFER_KEY_CONSUMED = -4000408;
    public static final int TRANSFER_KEY_NOT_EXIST = -4040403;
    public static final int LAST_MAPPED_IDP = -4060401;
    public static final int CANNOT_ADD_GUEST_IDP = -4120405;
    public static final int MAPPED_TO_OTHER_MEMBER = -4120401;
    public static final int ALREADY_HAS_SAME_IDP = -4120402;
    public static final int NOT_A_MEMBER = -4100401;

    private static final String ALPHANUMERIC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> mappedUsers = new HashMap<>();
    private final Map<String, TransferKey> transferKeys = new HashMap<>();
    private final Map<String, Integer> heartbeats = new HashMap<>();
    private final Set<String> idps = new LinkedHashSet<>(Collections.singleton("guest"));
    private JSONObject maintenance;
    private long heartbeatIntervalMillis = 60000;
    private int nextUser = 1;

    /** A member: access token, IdPs mapped (provider to IdP user) and a ban, if any. */
    public static final class User {
        public final String userId;
        public String accessToken;
        public final Map<String, String> mappings = new LinkedHashMap<>();
        public JSONObject ban;

        User(String userId) {
            this.userId = userId;
        }
    }

    private static final class TransferKey {
        final String userId;
        final long expireDate;
        boolean consumed;

        TransferKey(String userId, long expireDate) {
            this.userId = userId;
            this.expireDate = expireDate;
        }
    }

    public GamebaseServerStub() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        // Java-WebSocket's selector thread, once it has written what a connection had queued, sets the connection to
        // wait for reads only: a reply that a worker thread queues, and asks to have written, in that moment stays
        // unsent, and its request never gets an answer. So each connection writes what it queues at once, itself.
        setWebSocketFactory(new DefaultWebSocketServerFactory() {
            @Override
            public WebSocketImpl createWebSocket(WebSocketAdapter server, List<Draft> drafts) {
                WebSocketListener listener = (WebSocketListener) Proxy.newProxyInstance(
                        WebSocketListener.class.getClassLoader(), new Class<?>[] {WebSocketListener.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onWriteDemand")) {
                                write((WebSocketImpl) args[0]);
                                return null;
                            }
                            try {
                                return method.invoke(server, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
                return new WebSocketImpl(listener, drafts);
            }
        });
    }

    /** Writes a connection's queued frames, then ends the connection if it is closing (as the selector would). */
    private static void write(WebSocketImpl conn) {
        synchronized (conn.outQueue) {
            try {
                for (ByteBuffer buffer; (buffer = conn.outQueue.peek()) != null; conn.outQueue.poll()) {
                    while (buffer.hasRemaining()) {
                        conn.getChannel().write(buffer);
                    }
                }
            } catch (IOException e) {
                // The peer is gone: the selector reads the end of the connection and closes it.
                conn.outQueue.clear();
            }
        }
        if (conn.isFlushAndClose()) {
            conn.closeConnection();
        }
    }

    /** Starts and waits until it listens. */
    public GamebaseServerStub startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort();
    }

    public User user(String userId) {
        synchronized (lock) {
            return users.get(userId);
        }
    }

    public int heartbeats(String userId) {
        synchronized (lock) {
            return heartbeats.getOrDefault(userId, 0);
        }
    }

    /** Names one more IdP in the launching info. */
    public void addIdP(String providerName) {
        synchronized (lock) {
            idps.add(providerName);
        }
    }

    /** Puts the game under maintenance (not playable), or ends it with null. */
    public void setMaintenance(JSONObject maintenanceInfo) {
        synchronized (lock) {
            this.maintenance = maintenanceInfo;
        }
    }

    public void setHeartbeatIntervalMillis(long interval) {
        synchronized (lock) {
            this.heartbeatIntervalMillis = interval;
        }
    }

    /** Bans a member ("TEMPORARY" from begin to end, or "PERMANENT"). */
    public void ban(String userId, String banType, long beginDate, long endDate, String message)
            throws JSONException {
        synchronized (lock) {
            users.get(userId).ban = new JSONObject().put("userId", userId).put("banType", banType)
                    .put("beginDate", beginDate).put("endDate", endDate).put("message", message);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String transactionId = null;
        try {
            JSONObject request = new JSONObject(message);
            transactionId = request.getString("transactionId");
            JSONObject reply;
            synchronized (lock) {
                reply = handle(request.getString("apiId"), request.getJSONObject("params"));
            }
            conn.send(reply.put("transactionId", transactionId).toString());
        } catch (JSONException | RuntimeException e) {
            try {
                conn.send(error(-4000201, String.valueOf(e)).putOpt("transactionId", transactionId).toString());
            } catch (JSONException ignored) {
                // error() puts only strings and numbers.
            }
        }
    }

    private JSONObject handle(String apiId, JSONObject p) throws JSONException {
        if (apiId.equals("launching")) {
            return ok(launchingInfo());
        }
        if (apiId.equals("idPLogin")) {
            return idpLogin(p);
        }
        if (apiId.equals("transferKeyWithIdPLogin")) {
            return transfer(p);
        }
        User user = apiId.equals("tokenLogin") ? byToken(p.optString("accessToken")) : authorized(p);
        if (user == null) {
            return apiId.equals("withdraw") ? error(NOT_A_MEMBER, "Not a member") : error(INVALID_TOKEN, "Invalid token");
        }
        switch (apiId) {
            case "tokenLogin":
                return login(user);
            case "heartbeat":
                heartbeats.merge(user.userId, 1, Integer::sum);
                return ok(new JSONObject());
            case "logout":
                user.accessToken = null;
                return ok(new JSONObject());
            case "withdraw":
                users.remove(user.userId);
                mappedUsers.values().removeIf(user.userId::equals);
                return ok(new JSONObject());
            case "addMapping":
                return addMapping(user, p);
            case "removeMapping":
                if (!user.mappings.containsKey(p.getString("providerName"))) {
                    return error(INVALID_TOKEN, "The IdP is not mapped to the member");
                }
                if (user.mappings.size() == 1) {
                    return error(LAST_MAPPED_IDP, "The last IdP of the member cannot be removed");
                }
                mappedUsers.remove(p.getString("providerName") + ":" + user.mappings.remove(p.getString("providerName")));
                return ok(authToken(user));
            case "issueTransferKey":
                String key = newKey();
                long now = System.currentTimeMillis();
                transferKeys.put(key, new TransferKey(user.userId, now + p.getLong("expiresIn") * 1000));
                return ok(new JSONObject()).put("transfer", new JSONObject().put("transferKey", key)
                        .put("regDate", now).put("expireDate", now + p.getLong("expiresIn") * 1000));
            default:
                return error(-4040201, "Unknown API " + apiId);
        }
    }

    private JSONObject launchingInfo() throws JSONException {
        boolean playable = maintenance == null;
        JSONObject idpInfo = new JSONObject();
        for (String idp : idps) {
            idpInfo.put(idp, new JSONObject());
        }
        return new JSONObject()
                .put("status", new JSONObject().put("code", playable ? 200 : 303).put("playable", playable)
                        .put("message", playable ? "In service" : "Under maintenance"))
                .putOpt("maintenance", maintenance)
                .put("csInfo", "help@game.example").put("csUrl", "https://help.game.example")
                .put("idpInfo", idpInfo)
                .put("heartbeatIntervalMillis", heartbeatIntervalMillis);
    }

    private User byToken(String accessToken) {
        for (User user : users.values()) {
            if (accessToken != null && accessToken.equals(user.accessToken)) {
                return user;
            }
        }
        return null;
    }

    private User authorized(JSONObject p) {
        User user = users.get(p.optString("userId"));
        return user != null && p.optString("accessToken").equals(user.accessToken) ? user : null;
    }

    /** The IdP user that the request's IdP token stands for, or null when the token cannot be verified. */
    private static String idpUser(String provider, JSONObject p) {
        String token = p.optString("idPAccessToken");
        if ("guest".equals(provider)) {
            return token.isEmpty() ? null : token;
        }
        return IdPSignIn.accountOf(provider, token);
    }

    private JSONObject idpLogin(JSONObject p) throws JSONException {
        String provider = p.getString("providerName");
        String idpUser = idpUser(provider, p);
        if (idpUser == null) {
            return error(INVALID_TOKEN, "The IdP token cannot be verified");
        }
        User user = users.get(mappedUsers.get(provider + ":" + idpUser));
        if (user == null) {
            user = new User("U" + nextUser++);
            users.put(user.userId, user);
            user.mappings.put(provider, idpUser);
            mappedUsers.put(provider + ":" + idpUser, user.userId);
        }
        return login(user);
    }

    private JSONObject login(User user) throws JSONException {
        if (user.ban != null) {
            return error(BANNED, "The member is banned").put("body", new JSONObject().put("banInfo", user.ban));
        }
        if (user.accessToken == null) {
            user.accessToken = "T-" + newKey() + newKey();
        }
        return ok(authToken(user));
    }

    private JSONObject addMapping(User user, JSONObject p) throws JSONException {
        String provider = p.getString("providerName");
        if ("guest".equals(provider)) {
            return error(CANNOT_ADD_GUEST_IDP, "A guest account cannot be added");
        }
        String idpUser = idpUser(provider, p);
        if (idpUser == null) {
            return error(INVALID_TOKEN, "The IdP token cannot be verified");
        }
        if (user.mappings.containsKey(provider)) {
            return error(ALREADY_HAS_SAME_IDP, "The member has an account of this IdP already");
        }
        User owner = users.get(mappedUsers.get(provider + ":" + idpUser));
        if (owner != null && !p.optBoolean("forceMapping")) {
            return error(MAPPED_TO_OTHER_MEMBER, "The IdP account is another member's");
        }
        if (owner != null) {
            owner.mappings.remove(provider);
        }
        user.mappings.put(provider, idpUser);
        mappedUsers.put(provider + ":" + idpUser, user.userId);
        return ok(authToken(user));
    }

    private JSONObject transfer(JSONObject p) throws JSONException {
        TransferKey key = transferKeys.get(p.getString("transferKey"));
        if (key == null) {
            return error(TRANSFER_KEY_NOT_EXIST, "No such transfer key");
        }
        if (key.consumed) {
            return error(TRANSFER_KEY_CONSUMED, "The transfer key is used");
        }
        if (key.expireDate < System.currentTimeMillis()) {
            return error(TRANSFER_KEY_EXPIRED, "The transfer key is expired");
        }
        key.consumed = true;
        User user = users.get(key.userId);
        // This device's guest account now leads to the transferred member.
        String guest = p.optString("idPAccessToken");
        User previous = users.get(mappedUsers.put("guest:" + guest, user.userId));
        if (previous != null && previous != user) {
            previous.mappings.remove("guest");
        }
        user.mappings.put("guest", guest);
        user.accessToken = null;
        return login(user);
    }

    private JSONObject authToken(User user) throws JSONException {
        return new JSONObject()
                .put("token", new JSONObject().put("userId", user.userId).put("accessToken", user.accessToken))
                .put("authMappingList", new JSONObject(user.mappings));
    }

    private String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            key.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return key.toString();
    }

    private static JSONObject ok(JSONObject body) throws JSONException {
        return new JSONObject().put("isSuccessful", true).put("resultCode", 0).put("resultMessage", "SUCCESS")
                .put("body", body);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("isSuccessful", false).put("resultCode", code).put("resultMessage", message)
                .put("traceError", new JSONObject().put("productId", "gamebase").put("throwPoint", "server")
                        .put("resultCode", code).put("resultMessage", message));
    }
}
