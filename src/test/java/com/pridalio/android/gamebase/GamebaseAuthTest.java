/*
 * Exercises the public Gamebase auth API under Robolectric against a local server stub. Each test
 * starts a fresh stub offering the google IdP with a one-second heartbeat, points the SDK at it
 * through a system property, and initializes before acting. Calls report through Answer objects
 * that the tests await and check by code. The main looper is advanced by hand so that heartbeats
 * and request timeouts fire on demand. The tests cover guest sessions, error mapping, IdP mapping,
 * withdrawal, transfer keys, ban and maintenance pages, and a server that never replies.
 */
package com.pridalio.android.gamebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.TransferKeyInfo;
import com.pridalio.android.gamebase.auth.idp.IdPSignIn;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.webview.WebViewActivity;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.GamebaseServerStub;
import testsupport.Answer;
import testsupport.Looping;

@RunWith(RobolectricTestRunner.class)
public class GamebaseAuthTest {
    private GamebaseServerStub server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new GamebaseServerStub().startAndWait();
        server.addIdP("google");
        server.setHeartbeatIntervalMillis(1000);
        // Set before initialize so the SDK connects to this stub; the timeout test repoints it
        // after disconnecting.
        System.setProperty("pridalio.gamebase.server.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test begins initialized with the ban popup on; a nonzero code here fails setUp
        // before any test body runs.
        assertEquals(0, initialize(true).code());
    }

    @After
    public void tearDown() throws Exception {
        // Drops the SDK's shared socket so the next test's stub gets a new connection.
        GamebaseWebSocket.getInstance().disconnect();
        server.stop();
    }

    /**
     * banPopup feeds enableBanPopup; the ban test passes false to check that the error then comes
     * without the page.
     */
    private Answer<LaunchingInfo> initialize(boolean banPopup) {
        Answer<LaunchingInfo> answer = new Answer<>();
        Gamebase.initialize(activity, GamebaseConfiguration.newBuilder("GB-APP", "1.0.0", "TEST")
                .setZoneType("alpha").enablePopup(true).enableBanPopup(banPopup).build(), answer);
        return answer.await();
    }

    private Answer<AuthToken> loginGuest() {
        Answer<AuthToken> answer = new Answer<>();
        Gamebase.login(activity, "guest", null, answer);
        return answer.await();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs the tasks that fall due in
     * that span, such as heartbeats and timeouts.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void guestLoginKeepsASessionThatSurvivesARestartUntilLogout() throws Exception {
        Answer<AuthToken> login = loginGuest();
        assertNull(login.error);
        String userId = login.data.getUserId();
        assertEquals(userId, Gamebase.getUserID());
        assertEquals(server.user(userId).accessToken, Gamebase.getAccessToken());
        assertTrue(Gamebase.isLoggedIn());
        assertEquals("guest", Gamebase.getLastLoggedInProvider());
        assertEquals(Collections.singletonList("guest"), Gamebase.getAuthMappingList());
        // For a guest, the provider user id, access token and profile all carry the device's guest
        // UUID.
        String guestUuid = GamebaseSystemInfo.getInstance().getGuestUUID();
        assertEquals(guestUuid, Gamebase.getAuthProviderUserID("guest"));
        assertEquals(guestUuid, Gamebase.getAuthProviderAccessToken("guest"));
        assertEquals(guestUuid, Gamebase.getAuthProviderProfile("guest").getInformation().get("guestUUID"));

        // The heartbeat runs while logged in.
        Looping.until(() -> server.heartbeats(userId) == 1);
        // One heartbeat interval (1000 ms, set in setUp) later, the count should reach 2.
        advance(1000);
        Looping.until(() -> server.heartbeats(userId) == 2);

        // A restart restores the saved session; the last session logs in again.
        initialize(true);
        // After re-initializing, the user id is back before any login call, restored from the
        // saved session.
        assertEquals(userId, Gamebase.getUserID());
        Answer<AuthToken> again = new Answer<>();
        Gamebase.loginForLastLoggedInProvider(activity, again);
        assertEquals(userId, again.await().data.getUserId());

        Answer<Void> logout = new Answer<>();
        Gamebase.logout(activity, logout);
        assertEquals(0, logout.code());
        assertFalse(Gamebase.isLoggedIn());
        assertNull(server.user(userId).accessToken);
        // The count taken here must not grow over 3000 ms of looper time, which would otherwise
        // hold three heartbeats at the 1000 ms interval.
        int beats = server.heartbeats(userId);
        advance(3000);
        Looping.until(() -> true);
        assertEquals(beats, server.heartbeats(userId));

        Answer<AuthToken> noSession = new Answer<>();
        Gamebase.loginForLastLoggedInProvider(activity, noSession);
        // After logout there is no saved session, so the last-provider login is refused.
        assertEquals(3102, noSession.code());
        // Logging in again with the same guest account finds the same member.
        assertEquals(userId, loginGuest().data.getUserId());
    }

    @Test
    public void loginErrorsAreMappedFromTheCodeAndTheServer() throws Exception {
        Answer<AuthToken> unknown = new Answer<>();
        // facebook is not an IdP the stub offers; only google was added in setUp.
        Gamebase.login(activity, "facebook", null, unknown);
        assertEquals(3202, unknown.code());

        // With no account on the device, the IdP's sign-in is cancelled.
        IdPSignIn.setAccount("google", null);
        Answer<AuthToken> cancelled = new Answer<>();
        Gamebase.login(activity, "google", null, cancelled);
        assertEquals(3001, cancelled.code());

        // A credential the server cannot verify is an IdP login failure.
        Answer<AuthToken> refused = new Answer<>();
        Gamebase.login(activity, new AuthProviderCredential("guest", "", null), refused);
        assertEquals(3201, refused.code());
        // The server's detail code and the request's transactionId travel in the exception.
        assertEquals(GamebaseServerStub.INVALID_TOKEN, refused.error.getDetailCode());
        assertNotNull(refused.error.getExtra("transactionId"));

        // While one login is on, another is refused.
        Answer<AuthToken> first = new Answer<>();
        Answer<AuthToken> second = new Answer<>();
        Gamebase.login(activity, "guest", null, first);
        // Called before the first login has answered; second.code() is read first to get the
        // refusal, and the first login still succeeds.
        Gamebase.login(activity, "guest", null, second);
        assertEquals(3010, second.code());
        assertEquals(0, first.code());

        Answer<AuthToken> already = new Answer<>();
        // A guest login while already logged in fails with the same code as a refused credential.
        Gamebase.login(activity, "guest", null, already);
        assertEquals(3201, already.code());
    }

    private void logout() {
        Answer<Void> logout = new Answer<>();
        Gamebase.logout(activity, logout);
        logout.await();
    }

    @Test
    public void aGuestMapsASecondIdPThatThenLeadsToTheSameMember() {
        String userId = loginGuest().data.getUserId();
        Answer<Void> last = new Answer<>();
        // Removing the only mapping, guest, is refused.
        Gamebase.removeMapping(activity, "guest", last);
        assertEquals(3402, last.code());

        // Gives the google sign-in an account, so addMapping and login can sign in without a
        // credential.
        IdPSignIn.setAccount("google", "alice");
        Answer<AuthToken> mapped = new Answer<>();
        Gamebase.addMapping(activity, "google", false, null, mapped);
        assertEquals(0, mapped.code());
        assertEquals("google", Gamebase.getLastLoggedInProvider());
        assertEquals(Arrays.asList("guest", "google"), Gamebase.getAuthMappingList());
        assertEquals("alice", Gamebase.getAuthProviderUserID("google"));

        // Only the IdP account leads to the member, as on another device.
        logout();
        Answer<AuthToken> viaIdp = new Answer<>();
        Gamebase.login(activity, "google", null, viaIdp);
        assertEquals(userId, viaIdp.await().data.getUserId());

        logout();
        loginGuest();
        Answer<Void> removed = new Answer<>();
        Gamebase.removeMapping(activity, "google", removed);
        assertEquals(0, removed.code());
        assertEquals(Collections.singletonList("guest"), Gamebase.getAuthMappingList());
        // The mapping is gone on the server side too, not only from the SDK's list.
        assertNull(server.user(userId).mappings.get("google"));
    }

    @Test
    public void anIdPAccountOfAnotherMemberIsMappedOnlyByForce() {
        // A separate member is created first through google; then the device logs in as a guest
        // member.
        IdPSignIn.setAccount("google", "bob");
        Answer<AuthToken> bob = new Answer<>();
        Gamebase.login(activity, "google", null, bob);
        String bobId = bob.await().data.getUserId();
        logout();
        String guestId = loginGuest().data.getUserId();

        Answer<AuthToken> guestAccount = new Answer<>();
        Gamebase.addMapping(activity, false, new AuthProviderCredential("guest", "another-device", null), guestAccount);
        // A guest credential from another device cannot be mapped, and without force the google
        // account owned by the other member gives 3302; the last provider stays guest.
        assertEquals(3305, guestAccount.code());
        Answer<AuthToken> refused = new Answer<>();
        Gamebase.addMapping(activity, "google", false, null, refused);
        assertEquals(3302, refused.code());
        assertEquals("guest", Gamebase.getLastLoggedInProvider());

        // The credential form, with a token the game got from the IdP itself.
        Answer<AuthToken> forced = new Answer<>();
        // With force, the google account moves: the guest member gains it and the member that had
        // it loses it.
        Gamebase.addMapping(activity, true, new AuthProviderCredential("google", IdPSignIn.signIn("google"), null), forced);
        assertEquals(guestId, forced.await().data.getUserId());
        assertEquals("bob", server.user(guestId).mappings.get("google"));
        assertNull(server.user(bobId).mappings.get("google"));
    }

    @Test
    public void withdrawEndsTheAccount() {
        String userId = loginGuest().data.getUserId();
        Answer<Void> withdraw = new Answer<>();
        Gamebase.withdraw(activity, withdraw);
        assertEquals(0, withdraw.code());
        assertFalse(Gamebase.isLoggedIn());
        // Withdrawal deletes the stub's user record; a second withdraw without a login fails with
        // code 2.
        assertNull(server.user(userId));
        Answer<Void> notLoggedIn = new Answer<>();
        Gamebase.withdraw(activity, notLoggedIn);
        assertEquals(2, notLoggedIn.code());
    }

    @Test
    public void transferKeyMovesTheAccountOnce() {
        String userId = loginGuest().data.getUserId();
        Answer<TransferKeyInfo> issued = new Answer<>();
        Gamebase.issueTransferKey(3600, issued);
        String key = issued.await().data.transferKey;
        // Keys are eight uppercase letters or digits, and the expiry is after the registration
        // time.
        assertTrue(key.matches("[A-Z0-9]{8}"));
        assertTrue(issued.data.expireDate > issued.data.regDate);

        Answer<Void> logout = new Answer<>();
        Gamebase.logout(activity, logout);
        logout.await();

        Answer<AuthToken> badKey = new Answer<>();
        Gamebase.requestTransfer("short", badKey);
        // A key not in the eight-character form fails with 3; a well-formed key the server never
        // issued fails with 3033.
        assertEquals(3, badKey.code());
        Answer<AuthToken> unknownKey = new Answer<>();
        Gamebase.requestTransfer("ZZZZZZZZ", unknownKey);
        assertEquals(3033, unknownKey.code());

        Answer<AuthToken> transferred = new Answer<>();
        Gamebase.requestTransfer(key, transferred);
        // A valid key logs the device in as the original member, as a guest; reusing it fails with
        // 3032, so a key works once.
        assertEquals(userId, transferred.await().data.getUserId());
        assertEquals(userId, Gamebase.getUserID());
        assertEquals("guest", Gamebase.getLastLoggedInProvider());
        Answer<AuthToken> used = new Answer<>();
        Gamebase.requestTransfer(key, used);
        assertEquals(3032, used.code());
    }

    @Test
    public void bannedAccountSeesTheBanPageThenTheError() throws Exception {
        String userId = loginGuest().data.getUserId();
        Answer<Void> logout = new Answer<>();
        Gamebase.logout(activity, logout);
        logout.await();
        // The ban is placed after logout so that the next login runs into it.
        server.ban(userId, "PERMANENT", 0, 0, "Cheating");

        Answer<AuthToken> banned = new Answer<>();
        Gamebase.login(activity, "guest", null, banned);
        // The login opens the ban page as an activity for result; the test then checks the ban
        // info and feeds the page's result back through Gamebase.onActivityResult before reading
        // the answer.
        ShadowActivity.IntentForResult page = Looping.startedForResult(activity);
        assertEquals(38293, page.requestCode);
        assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("Cheating", Gamebase.getBanInfo().message);
        assertEquals("help@game.example", Gamebase.getBanInfo().csInfo);
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        Gamebase.onActivityResult(page.requestCode, Activity.RESULT_OK, null);
        assertEquals(7, banned.code());
        assertEquals(GamebaseServerStub.BANNED, banned.error.getDetailCode());

        // Without the ban popup the error comes at once.
        initialize(false);
        // Re-initialized with the ban popup off, the same banned login answers 7 without opening a
        // page.
        Answer<AuthToken> noPopup = new Answer<>();
        Gamebase.login(activity, "guest", null, noPopup);
        assertEquals(7, noPopup.code());
    }

    @Test
    public void maintenanceShowsItsPageAndStopsLogins() throws Exception {
        // The local begin and end are epoch milliseconds, with the end two hours after the begin
        // (7200000 ms).
        long begin = System.currentTimeMillis();
        server.setMaintenance(new JSONObject().put("pageTypeCode", "DEFAULT").put("message", "Server upgrade")
                .put("beginDate", "2026-12-12 10:00").put("endDate", "2026-12-12 12:00").put("timezone", "UTC")
                .put("localBeginDate", String.valueOf(begin)).put("localEndDate", String.valueOf(begin + 7200000)));
        Answer<LaunchingInfo> init = new Answer<>();
        Gamebase.initialize(activity, GamebaseConfiguration.newBuilder("GB-APP", "1.0.0", "TEST")
                .setZoneType("alpha").enablePopup(true).build(), init);
        // With popups on, maintenance opens the web page; init answers after its result is passed
        // back, with a status that is not playable.
        ShadowActivity.IntentForResult page = Looping.startedForResult(activity);
        assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        Gamebase.onActivityResult(page.requestCode, Activity.RESULT_OK, null);
        assertFalse(init.await().data.getStatus().isPlayable());

        Answer<AuthToken> login = new Answer<>();
        Gamebase.login(activity, "guest", null, login);
        // Logins are refused while under maintenance, with detail code 303.
        assertEquals(3701, login.code());
        assertEquals(303, login.error.getDetailCode());
    }

    @Test
    public void aReplyThatDoesNotComeInTimeIsError101() throws Exception {
        // Accepts connections but never sends anything, so any request waits until its timeout.
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        silent.start();
        // Port 0 lets the OS choose a free port; getPort turns positive once the server is bound.
        Looping.until(() -> silent.getPort() > 0);
        // Drops the connection to the stub so that the next request connects to the silent server.
        GamebaseWebSocket.getInstance().disconnect();
        System.setProperty("pridalio.gamebase.server.url", "ws://127.0.0.1:" + silent.getPort());
        Answer<AuthToken> login = new Answer<>();
        Gamebase.login(activity, "guest", null, login);
        // Real time for the connection, which runs off the main looper, to open and send the
        // request before the clock jumps.
        Thread.sleep(500);
        // One millisecond past the request timeout, so the timeout fires and the login answers
        // 101.
        advance(GamebaseWebSocket.REQUEST_TIMEOUT_MILLIS + 1);
        assertEquals(101, login.code());
        silent.stop();
    }
}
