/*
 * Runs one shared login session for the Gamebase SDK. It can log in through an identity provider
 * or a stored token, link and unlink more providers to the signed-in account, log out, withdraw,
 * and issue or redeem account transfer keys. Most public operations check SDK initialization and
 * login state, often confirm through GamebaseLaunching that the game is playable, send a request
 * through AuthClient, and handle the server reply in a WebSocketRequestCallback. The current
 * AuthToken, last provider name and ban details are held in the singleton and shared by all
 * operations, and the gamebase token and provider name are also saved with PreferencesUtil so
 * initialize can restore them. A synchronized flag marks an auth call as running, and each
 * caller's callback is wrapped so the flag is cleared once the result is delivered.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pridalio.android.gamebase.auth.AuthClient;
import com.pridalio.android.gamebase.auth.AuthErrorManager;
import com.pridalio.android.gamebase.auth.AuthProviderManager;
import com.pridalio.android.gamebase.auth.data.AuthGamebaseToken;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.data.TransferKeyInfo;
import com.pridalio.android.gamebase.auth.ui.AuthSystemPopup;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.Validate;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.websocket.WebSocket;
import com.pridalio.android.gamebase.websocket.WebSocketRequestCallback;
import com.pridalio.android.gamebase.websocket.WebSocketResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package-private singleton. Its state is only usable after initialize has created the provider
 * and error managers.
 */
final class GamebaseAuth {

    /**
     * Log tag for every Logger call in this class.
     */
    private static final String TAG = GamebaseAuth.class.getSimpleName();

    /**
     * Used as the error domain for every GamebaseException built here, so errors from this class
     * can be told apart by domain.
     */
    private static final String DOMAIN = GamebaseAuth.class.getCanonicalName();

    /**
     * Preference key for the name of the provider from the last successful login.
     * loginForLastLoggedIn reads this name back after a restart.
     */
    private static final String PREFS_KEY_LAST_LOGGED_IN_PROVIDER_NAME = "auth_last_logged_in_provider";
    /**
     * Preference key under which the gamebase token is stored as a JSON string. setAuthToken
     * writes it and initialize reads it back.
     */
    private static final String PREFS_KEY_GAMEBASE_TOKEN = "auth_gamebase_token";

    /**
     * Created in initialize. It performs provider-side login, logout and withdraw and supplies
     * provider configurations. It stays null until initialize runs, which is why the provider
     * getters check for null.
     */
    private AuthProviderManager mAuthProviderManager;

    /**
     * Turns unsuccessful server responses into GamebaseException instances inside the response
     * callbacks. It is null until initialize runs.
     */
    private AuthErrorManager mAuthErrorManager;

    /**
     * Current session token. isLogin treats a non-empty user id in it as logged in. It is replaced
     * on successful login or transfer and reset by clearAuthToken.
     */
    private AuthToken mAuthToken;

    /**
     * Created eagerly, so showBanPopup and onActivityResult can use it even before initialize.
     */
    private AuthSystemPopup mSystemPopup = new AuthSystemPopup();

    /**
     * True only when both popup flags given to initialize are true. It decides whether a banned
     * login shows a popup before the callback runs.
     */
    private boolean mEnableBanPopup;

    /**
     * Ban details from the last failed login that the server reported as BANNED_MEMBER. It is
     * reset to null before each login request.
     */
    private BanInfo mBanInfo;

    /**
     * Set when an auth operation starts and cleared by the wrapped callbacks. It is read and
     * written only through the synchronized accessors.
     */
    private boolean mIsOnAuthProcess;

    /**
     * In-memory copy of the persisted last provider name. It is kept in step by
     * setLastLoggedInProvider.
     */
    private String mLastLoggedInProvider;

    /**
     * Holder class. The JVM creates INSTANCE once, the first time getInstance touches Singleton,
     * so no explicit locking is needed.
     */
    private static class Singleton {
        private static final GamebaseAuth INSTANCE = new GamebaseAuth();
    }

    /**
     * Private so getInstance is the only way to reach the instance.
     */
    private GamebaseAuth() {
    }

    public static GamebaseAuth getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Must run before the login and mapping methods, because their callbacks use the managers
     * created here. Calling it again replaces both managers and reloads the token and provider
     * name from preferences, discarding the in-memory session.
     */
    public void initialize(@NonNull final Context applicationContext, final boolean isSandbox, final boolean enablePopup, final boolean enableBanPopup) {
        mAuthProviderManager = new AuthProviderManager();
        // Provider setup uses the IdP info that GamebaseLaunching already holds, so launching data
        // should be loaded before this call.
        mAuthProviderManager.initialize(applicationContext, GamebaseLaunching.getInstance().getIdpInfo(), isSandbox);

        mAuthErrorManager = new AuthErrorManager();

        mAuthToken = new AuthToken();
        // Seeds the session with only the persisted gamebase token. Other session fields come from
        // the next successful login.
        mAuthToken.setGamebaseToken(loadGamebaseToken());

        mLastLoggedInProvider = loadLastLoggedInProviderName();

        // Example: enablePopup=true with enableBanPopup=false gives false, so ban errors go
        // straight to the callback with no popup.
        mEnableBanPopup = enablePopup && enableBanPopup;    // Both enabled

        // Clears any flag left from before re-initialization so new auth calls are not rejected as
        // in progress.
        mIsOnAuthProcess = false;
    }

    /**
     * Logged in means the current token has a non-empty user id. Tokens rebuilt from preferences
     * or cleared by clearAuthToken count as logged out unless they carry a user id.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(getAuthToken().getUserId());
    }

    /**
     * Returns null when no banned login has happened since the last reset. Callers must handle
     * that case.
     */
    public BanInfo getBanInfo() {
        Logger.d(TAG, "getBanInfo()");
        if (mBanInfo == null) {
            Logger.w(TAG, "mBanInfo == null");
        } else {
            Logger.v(TAG, "BanInfo : " + mBanInfo.toString());
        }
        return mBanInfo;
    }

    /**
     * Logs in again without provider UI, using the remembered provider name and the current
     * token's access token. Unlike login, it does not check isLogin, and it reads the cached
     * launching status instead of requesting a new one.
     */
    public void loginForLastLoggedIn(@NonNull final Activity activity, @Nullable final GamebaseDataCallback<AuthToken> callback) {
        Logger.d(TAG, "loginForLastLoggedIn()");

        // Every result from here on goes through this wrapper, so each early return below also
        // clears the in-progress flag.
        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        // Checked before the in-progress test, so an uninitialized SDK always reports
        // NOT_INITIALIZED even while another call is running.
        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling loginForLastLoggedIn");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous authentication process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            dataCallback.onCallback(null, error);
            return;
        }
        // Set before the remaining checks. Their error paths go through dataCallback, which clears
        // the flag again.
        startAuthProcess();

        // The provider name comes from the in-memory field that initialize filled from
        // preferences. It is null if no login has ever succeeded.
        final String providerName = getLastLoggedInProvider();
        // Reads the access token from the current AuthToken, which initialize seeds from the
        // persisted gamebase token.
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "providerName: " + providerName);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        if (TextUtils.isEmpty(providerName)) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_TOKEN_LOGIN_INVALID_LAST_LOGGED_IN_IDP);
            dataCallback.onCallback(null, error);
            return;

        } else if (TextUtils.isEmpty(accessToken)) {
            // Reached when a provider is remembered but no access token is stored, for example
            // after clearAuthToken.
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_TOKEN_LOGIN_INVALID_TOKEN_INFO);
            dataCallback.onCallback(null, error);
            return;
        }

        // Reads the cached status only. No network request is made here, unlike the login and
        // mapping paths.
        final LaunchingStatus launchingStatus = GamebaseLaunching.getInstance().getLaunchingStatus();
        // Without a launching status the SDK has not finished initializing: reported as code 1.
        if (launchingStatus == null) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;
        }
        if (!launchingStatus.isPlayable()) {
            // The launching code and message are wrapped as the cause of AUTH_NOT_PLAYABLE, so
            // callers can inspect why the game is blocked.
            final GamebaseException launchingError =
                    new GamebaseException(DOMAIN, launchingStatus.getCode(), launchingStatus.getMessage());
            final GamebaseException error =
                    GamebaseError.newError(DOMAIN, GamebaseError.AUTH_NOT_PLAYABLE, launchingError);
            dataCallback.onCallback(null, error);
            return;
        }

        /**
         * Callback for authentication process
         */
        final WebSocketRequestCallback requestIdpLoginCallback = new WebSocketRequestCallback() {
            // Handles the token-login reply: on success it stores the token and starts the
            // heartbeat; on failure it clears the session and logs out of the provider.
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                // Parsed before the error check so that a failed response body can still supply
                // ban details to setBanInfo.
                AuthToken authToken = null;
                try {
                    // If transport failed, response is null and this throws. The catch leaves
                    // authToken null, and the transport error is passed on unchanged below.
                    authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }
                if (gamebaseException == null) {
                    // A reply with no transport error must carry a response. Validate.notNull
                    // enforces that before it is used.
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request tokenLogin successful");
                        Logger.i(TAG, "authToken: " + authToken.toString());
                        // setAuthToken also saves the new gamebase token to preferences, so a
                        // later restart can retry this login.
                        setAuthToken(authToken);
                        // The heartbeat starts only after the token is in place.
                        GamebaseHeartbeat.getInstance().start();
                    } else {
                        Logger.v(TAG, "Request tokenLogin failed (" + response.getResponseData() + ")");
                        // The server error replaces the null exception, so the final callback
                        // receives a failure with the server's code and message.
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "tokenLogin", response);
                        clearAuthToken();
                        // The provider session is ended so the remembered provider does not keep a
                        // session on its own side.
                        mAuthProviderManager.logout(providerName);
                        switch (gamebaseException.getCode()) {
                            case GamebaseError.BANNED_MEMBER:
                                // Records ban details from the parsed failure body, with support
                                // contact fields added from launching info.
                                setBanInfo(authToken);
                                if (mEnableBanPopup) {
                                    // The popup takes over result delivery: dataCallback runs only
                                    // when the popup closes, so the in-progress flag stays set
                                    // until the user dismisses it.
                                    showBanPopup(activity, gamebaseException, dataCallback);
                                    return;
                                }
                        }
                    }
                }
                // Single exit for success, transport errors and non-ban failures. A transport
                // error arrives with a null or unparsed authToken.
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };
        // Clears ban details from any earlier attempt so getBanInfo reflects only this request.
        setBanInfo(null);
        AuthClient.requestTokenLogin(providerName, accessToken, requestIdpLoginCallback);
    }

    /**
     * Full login through a named provider. The steps are: check state, find the provider
     * configuration, request launching status, run the provider's own login, then exchange the
     * credential with the server. Each stage moves on only from the previous stage's callback.
     */
    public void login(@NonNull final Activity activity,
                      final String providerName,
                      @Nullable final Map<String, Object> additionalProviderInfo,
                      @Nullable final GamebaseDataCallback<AuthToken> callback) {
        Logger.d(TAG, "login(" + providerName + ")");

        // Wraps the caller's callback so the in-progress flag is cleared on every outcome,
        // including the checks below.
        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling login");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (isLogin()) {
            // An existing session blocks a new login. The caller has to log out first.
            final GamebaseException error = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_FAILED, "You are already logged in.");
            dataCallback.onCallback(null, error);
            return;

        } else if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous login process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            dataCallback.onCallback(null, error);
            return;
        }
        // Marks the login as running before the asynchronous chain starts, so concurrent calls get
        // AUTH_ALREADY_IN_PROGRESS_ERROR.
        startAuthProcess();

        // A null configuration means the provider name is not among the providers the manager was
        // set up with. The name is added to the error message.
        final AuthProviderConfiguration providerConfiguration =
                mAuthProviderManager.getAuthProviderConfiguration(providerName);
        if (providerConfiguration == null) {
            Logger.d(TAG, "Invalid provider configuration");
            final GamebaseException error =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO, providerName);
            dataCallback.onCallback(null, error);
            return;
        }

        /**
         * Callback for authentication process
         */
        final WebSocketRequestCallback requestIdpLoginCallback = new WebSocketRequestCallback() {
            // Server reply to the IdP login. It follows the same success, failure and ban handling
            // as the token login, and on success it also saves the provider name.
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                // Parsed before checking success so ban details in a failed body are still
                // available.
                AuthToken authToken = null;
                try {
                    authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request idpLogin successful");
                        Logger.i(TAG, "authToken: " + authToken.toString());
                        // The provider is saved before the token, so both the preference and the
                        // field name the provider of this successful login.
                        setLastLoggedInProvider(providerName);
                        setAuthToken(authToken);
                        GamebaseHeartbeat.getInstance().start();
                    } else {
                        Logger.v(TAG, "Request idpLogin failed (" + response.getResponseData() + ")");
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "idPLogin", response);
                        // A failed server login clears the local session and ends the provider
                        // session, leaving the user fully logged out.
                        clearAuthToken();
                        mAuthProviderManager.logout(providerName);
                        switch (gamebaseException.getCode()) {
                            case GamebaseError.BANNED_MEMBER:
                                // Ban handling is the only error case that can show a popup before
                                // the result is delivered.
                                setBanInfo(authToken);
                                if (mEnableBanPopup) {
                                    showBanPopup(activity, gamebaseException, dataCallback);
                                    return;
                                }
                        }
                    }
                }
                // Delivers success, transport error or non-ban server failure. The flag is then
                // cleared by the wrapper.
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };

        /**
         * Callback for login process
         */
        final GamebaseDataCallback<AuthProviderCredential> loginCallback = new GamebaseDataCallback<AuthProviderCredential>() {
            // Second stage: the provider's own login result. A credential moves the flow on to the
            // server login, and a provider failure ends the chain with that error.
            @Override
            public void onCallback(AuthProviderCredential credential, GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Logger.d(TAG, "Login to provider successful");
                    // Reset just before the server request, so stale ban details are not reported
                    // for this attempt.
                    setBanInfo(null);
                    AuthClient.requestIdpLogin(providerConfiguration, credential, requestIdpLoginCallback);
                } else {
                    Logger.d(TAG, "Login to provider fail");
                    dataCallback.onCallback(null, gamebaseException);
                }
            }
        };

        /**
         * Callback for launching inspection status
         */
        final GamebaseDataCallback<LaunchingStatus> launchingStatusCallback = new GamebaseDataCallback<LaunchingStatus>() {
            // First stage: once the launching status is known, provider login starts only if the
            // game is playable.
            @Override
            public void onCallback(LaunchingStatus result, GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    // If there was no error, the status must be present. Validate.notNull enforces
                    // that.
                    Validate.notNull(result, "status");
                    if (result.isPlayable()) {
                        // Provider UI runs on the given activity. Its result may come back through
                        // onActivityResult before loginCallback fires.
                        mAuthProviderManager.login(activity, providerName, additionalProviderInfo, loginCallback);
                    } else {
                        final GamebaseException launchingError =
                                new GamebaseException(DOMAIN, result.getCode(), result.getMessage());
                        final GamebaseException error =
                                GamebaseError.newError(DOMAIN, GamebaseError.AUTH_NOT_PLAYABLE, launchingError);
                        dataCallback.onCallback(null, error);
                    }
                } else {
                    dataCallback.onCallback(null, gamebaseException);
                }
            }
        };

        // Starts the chain. GamebaseLaunching decides whether a fresh status request is needed
        // before it calls back.
        GamebaseLaunching.getInstance().requestGetLaunchingStatusIfNeedUpdate(launchingStatusCallback);
    }

    /**
     * Login with a credential the caller already holds. It skips the provider UI stage and sends
     * the credential to the server once launching status allows play.
     */
    public void login(@NonNull final Activity activity,
                      @NonNull final AuthProviderCredential providerCredential,
                      @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // The provider name is taken from the credential and used for the configuration lookup and
        // for remembering the provider after success.
        final String providerName = providerCredential.getProviderName();
        Logger.d(TAG, "login(" + providerName + ")");

        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling login");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (isLogin()) {
            final GamebaseException error = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_FAILED, "You are already logged in.");
            dataCallback.onCallback(null, error);
            return;

        } else if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous login process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            dataCallback.onCallback(null, error);
            return;
        }
        startAuthProcess();

        // The credential's provider must match a configured provider, otherwise the call fails
        // with AUTH_IDP_LOGIN_INVALID_IDP_INFO.
        final AuthProviderConfiguration providerConfiguration =
                mAuthProviderManager.getAuthProviderConfiguration(providerName);
        if (providerConfiguration == null) {
            Logger.d(TAG, "Invalid provider configuration");
            final GamebaseException error =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO, providerName);
            dataCallback.onCallback(null, error);
            return;
        }

        /**
         * Callback for authentication process
         */
        final WebSocketRequestCallback requestIdpLoginCallback = new WebSocketRequestCallback() {
            // Same success, failure and ban handling as the provider-UI login. On failure it also
            // ends the provider session for the credential's provider.
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                AuthToken authToken = null;
                try {
                    authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request idpLogin successful");
                        Logger.i(TAG, "authToken: " + authToken.toString());
                        // Remembers the credential's provider, so a later loginForLastLoggedIn
                        // uses it.
                        setLastLoggedInProvider(providerName);
                        setAuthToken(authToken);
                        GamebaseHeartbeat.getInstance().start();
                    } else {
                        Logger.v(TAG, "Request idpLogin failed (" + response.getResponseData() + ")");
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "idPLogin", response);
                        clearAuthToken();
                        mAuthProviderManager.logout(providerName);
                        switch (gamebaseException.getCode()) {
                            case GamebaseError.BANNED_MEMBER:
                                setBanInfo(authToken);
                                if (mEnableBanPopup) {
                                    showBanPopup(activity, gamebaseException, dataCallback);
                                    return;
                                }
                        }
                    }
                }
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };

        /**
         * Callback for launching inspection status
         */
        final GamebaseDataCallback<LaunchingStatus> launchingStatusCallback = new GamebaseDataCallback<LaunchingStatus>() {
            // With no provider stage, the playable check leads straight to the server request.
            @Override
            public void onCallback(LaunchingStatus result, GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(result, "status");
                    if (result.isPlayable()) {
                        // Clears earlier ban details right before the request, matching the order
                        // in the other login paths.
                        setBanInfo(null);
                        AuthClient.requestIdpLogin(providerConfiguration, providerCredential, requestIdpLoginCallback);
                    } else {
                        final GamebaseException launchingError =
                                new GamebaseException(DOMAIN, result.getCode(), result.getMessage());
                        final GamebaseException error =
                                GamebaseError.newError(DOMAIN, GamebaseError.AUTH_NOT_PLAYABLE, launchingError);
                        dataCallback.onCallback(null, error);
                    }
                } else {
                    dataCallback.onCallback(null, gamebaseException);
                }
            }
        };

        // Starts the chain by asking GamebaseLaunching for an updated status if one is needed.
        GamebaseLaunching.getInstance().requestGetLaunchingStatusIfNeedUpdate(launchingStatusCallback);
    }

    /**
     * Links another provider account to the logged-in user. It runs the provider login, then asks
     * the server to add the mapping, and forceMapping is passed to the server request as given.
     * Unlike login, a failed mapping does not clear the current session.
     */
    public void addMapping(@NonNull final Activity activity,
                           final String providerName,
                           final boolean forceMapping,
                           @Nullable final Map<String, Object> additionalProviderInfo,
                           @Nullable final GamebaseDataCallback<AuthToken> callback) {
        Logger.d(TAG, "addMapping(" + providerName + ")");
        Logger.i(TAG, "isForceMapping: " + forceMapping);

        // Wraps the callback so each result, including the early errors below, clears the
        // in-progress flag.
        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling mapping");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (!isLogin()) {
            // Mapping needs an existing session, so this is the opposite of login's
            // already-logged-in check.
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            dataCallback.onCallback(null, error);
            return;
        }

        // The user id and access token are captured now and used later by the asynchronous mapping
        // request, even if the session changes in between.
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        // After the isLogin check the user id is non-empty, but an empty access token would make
        // Validate throw instead of reaching the callback.
        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        // Checked after the session checks, so NOT_INITIALIZED and NOT_LOGGED_IN take priority
        // over the in-progress error.
        if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous login process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            dataCallback.onCallback(null, error);
            return;
        }
        // Set before the configuration lookup. A missing configuration reports through
        // dataCallback, which clears it again.
        startAuthProcess();

        final AuthProviderConfiguration providerConfiguration =
                mAuthProviderManager.getAuthProviderConfiguration(providerName);
        if (providerConfiguration == null) {
            Logger.d(TAG, "Invalid provider configuration");
            final GamebaseException error =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO, providerName);
            dataCallback.onCallback(null, error);
            return;
        }

        /**
         * Callback for mapping process
         */
        final WebSocketRequestCallback requestMappingCallback = new WebSocketRequestCallback() {
            // Handles the mapping reply: on success it refreshes the mapping list; on failure it
            // ends the new provider's session but keeps the user logged in.
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                // Stays null on transport errors and server failures. Only a successful reply is
                // parsed here.
                AuthToken authToken = null;
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request addMapping successful");
                        // Parsed only after success and outside any try, so a malformed success
                        // body throws from this callback.
                        authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                        Logger.i(TAG, "authToken: " + authToken.toString());

                        // If previous logged in provider is guest, overwrite last logged in provider
                        final String lastLoggedInProvider = mLastLoggedInProvider;
                        // Example: last provider "Guest" (case ignored) with providerName
                        // "google". The remembered provider becomes "google" and the whole token
                        // is replaced. For any other last provider only the mapping list changes.
                        if (!TextUtils.isEmpty(lastLoggedInProvider) && lastLoggedInProvider.equalsIgnoreCase("guest")) {
                            // Moving off guest means later loginForLastLoggedIn calls use the
                            // newly linked provider.
                            setLastLoggedInProvider(providerName);
                            setAuthToken(authToken);
                        }
                        // Applies to both branches. In the guest case getAuthToken already returns
                        // the new token, so this copies its own list.
                        getAuthToken().setAuthMappingList(authToken.getAuthMappingList());
                    } else {
                        Logger.v(TAG, "Request addMapping failed (" + response.getResponseData() + ")");
                        // Only the provider session just opened for the mapping is ended. The
                        // current session remains.
                        mAuthProviderManager.logout(providerName);
                        // Server error replaces the null exception so the callback receives the
                        // failure.
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "addMapping", response);
                    }
                }
                // On success the caller gets the parsed server token, even when only the mapping
                // list was copied into the current session.
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };

        /**
         * Callback for login process
         */
        final GamebaseDataCallback<AuthProviderCredential> loginCallback = new GamebaseDataCallback<AuthProviderCredential>() {
            // Provider login result for the mapping. A credential leads to the server mapping
            // request, and an error ends the chain.
            @Override
            public void onCallback(AuthProviderCredential credential, GamebaseException authLoginError) {
                if (authLoginError == null) {
                    Logger.d(TAG, "Login to provider successful");
                    // Ban details are cleared before the request, as in login, though mapping
                    // failures do not set them again.
                    setBanInfo(null);
                    // Uses the user id and access token captured before the flow started, together
                    // with the new provider's credential.
                    AuthClient.requestAddMapping(userId, accessToken, forceMapping, providerConfiguration, credential, requestMappingCallback);
                } else {
                    Logger.d(TAG, "Login to provider fail");
                    dataCallback.onCallback(null, authLoginError);
                }
            }
        };

        // First stage: fetches the launching status and starts the provider login only when the
        // game is playable. Otherwise it wraps the launching code into AUTH_NOT_PLAYABLE.
        final GamebaseDataCallback<LaunchingStatus> launchingStatusCallback = new GamebaseDataCallback<LaunchingStatus>() {
            @Override
            public void onCallback(LaunchingStatus result, GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(result, "status");
                    if (result.isPlayable()) {
                        // Opens the provider's login UI on the given activity. Its result can
                        // arrive through onActivityResult.
                        mAuthProviderManager.login(activity, providerName, additionalProviderInfo, loginCallback);
                    } else {
                        final GamebaseException launchingError =
                                new GamebaseException(DOMAIN, result.getCode(), result.getMessage());
                        final GamebaseException error =
                                GamebaseError.newError(DOMAIN, GamebaseError.AUTH_NOT_PLAYABLE, launchingError);
                        dataCallback.onCallback(null, error);
                    }
                } else {
                    dataCallback.onCallback(null, gamebaseException);
                }
            }
        };

        GamebaseLaunching.getInstance().requestGetLaunchingStatusIfNeedUpdate(launchingStatusCallback);
    }

    /**
     * Mapping variant that takes an existing credential, so no provider login stage runs. Its
     * checks and reply handling match the provider-UI addMapping.
     */
    public void addMapping(@NonNull final Activity activity,
                           final boolean forceMapping,
                           @NonNull final AuthProviderCredential providerCredential,
                           @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // The provider name comes from the credential and is used for the configuration lookup and
        // the guest takeover rule.
        final String providerName = providerCredential.getProviderName();
        Logger.d(TAG, "addMapping(" + providerName + ")");
        Logger.i(TAG, "isForceMapping: " + forceMapping);

        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling mapping");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (!isLogin()) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            dataCallback.onCallback(null, error);
            return;
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        // In-progress is checked only after the session and token checks have passed.
        if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous login process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            dataCallback.onCallback(null, error);
            return;
        }
        startAuthProcess();

        final AuthProviderConfiguration providerConfiguration =
                mAuthProviderManager.getAuthProviderConfiguration(providerName);
        if (providerConfiguration == null) {
            Logger.d(TAG, "Invalid provider configuration");
            final GamebaseException error =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO, providerName);
            dataCallback.onCallback(null, error);
            return;
        }

        /**
         * Callback for mapping process
         */
        final WebSocketRequestCallback requestMappingCallback = new WebSocketRequestCallback() {
            // Same reply handling as the other addMapping: refresh the mapping list, take over
            // from guest, or end the provider session on failure.
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                AuthToken authToken = null;
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request addMapping successful");
                        authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                        Logger.i(TAG, "authToken: " + authToken.toString());

                        // If previous logged in provider is guest, overwrite last logged in provider
                        final String lastLoggedInProvider = mLastLoggedInProvider;
                        // Only a guest session is replaced by the newly linked provider. Other
                        // sessions keep their token and provider name.
                        if (!TextUtils.isEmpty(lastLoggedInProvider) && lastLoggedInProvider.equalsIgnoreCase("guest")) {
                            setLastLoggedInProvider(providerName);
                            setAuthToken(authToken);
                        }
                        // The current session's mapping list is replaced by the list from the
                        // server reply.
                        getAuthToken().setAuthMappingList(authToken.getAuthMappingList());
                    } else {
                        Logger.v(TAG, "Request addMapping failed (" + response.getResponseData() + ")");
                        // The provider session for the credential's provider is ended when the
                        // server refuses the mapping.
                        mAuthProviderManager.logout(providerName);
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "addMapping", response);
                    }
                }
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };

        /**
         * Callback for launching inspection status
         */
        final GamebaseDataCallback<LaunchingStatus> launchingStatusCallback = new GamebaseDataCallback<LaunchingStatus>() {
            // Once the game is playable, sends the mapping request directly with the given
            // credential.
            @Override
            public void onCallback(LaunchingStatus result, GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(result, "status");
                    if (result.isPlayable()) {
                        // Clears stale ban details before the request, following the login
                        // sequence.
                        setBanInfo(null);
                        // Uses the user id and access token captured before the launching check.
                        AuthClient.requestAddMapping(userId, accessToken, forceMapping, providerConfiguration, providerCredential, requestMappingCallback);
                    } else {
                        final GamebaseException launchingError =
                                new GamebaseException(DOMAIN, result.getCode(), result.getMessage());
                        final GamebaseException error =
                                GamebaseError.newError(DOMAIN, GamebaseError.AUTH_NOT_PLAYABLE, launchingError);
                        dataCallback.onCallback(null, error);
                    }
                } else {
                    dataCallback.onCallback(null, gamebaseException);
                }
            }
        };

        // Starts the chain by requesting an updated launching status if one is needed.
        GamebaseLaunching.getInstance().requestGetLaunchingStatusIfNeedUpdate(launchingStatusCallback);
    }

    /**
     * Unlinks a provider from the logged-in user. It makes no launching check and no configuration
     * lookup, and sends the provider name straight to the server.
     */
    public void removeMapping(@NonNull final Activity activity, final String providerName, @Nullable final GamebaseCallback callback) {
        Logger.d(TAG, "removeMapping(" + providerName + ")");

        // Wraps the callback so each result clears the in-progress flag.
        final GamebaseCallback gamebaseCallback = makeWrappedGamebaseCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling mapping");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            gamebaseCallback.onCallback(error);
            return;

        } else if (!isLogin()) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            gamebaseCallback.onCallback(error);
            return;
        }

        // Read only for logging. Removing a mapping never changes the remembered provider.
        final String lastLoggedInProvider = getLastLoggedInProvider();
        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "lastLoggedInProvider: " + lastLoggedInProvider);
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        if (isOnAuthProcess()) {
            Logger.e(TAG, "Previous login process is not finished. Try to login after that previous one is finished.");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.AUTH_ALREADY_IN_PROGRESS_ERROR);
            gamebaseCallback.onCallback(error);
            return;
        }
        // Marks the unlink as running so a second auth call is rejected until the server replies.
        startAuthProcess();

        // On success it refreshes the mapping list and ends the unlinked provider's local session.
        // On failure it leaves both unchanged.
        final WebSocketRequestCallback requestRemoveMappingCallback = new WebSocketRequestCallback() {
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request removeMapping successful");
                        // Parsed only on success and outside a try, so a malformed success body
                        // throws from this callback.
                        final AuthToken authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                        Logger.i(TAG, "authToken: " + authToken.toString());
                        // Only the mapping list is taken from the reply. The current token and
                        // user id stay as they are.
                        getAuthToken().setAuthMappingList(authToken.getAuthMappingList());
                        // Ends the local session of the provider that was just unlinked.
                        mAuthProviderManager.logout(providerName);
                    } else {
                        Logger.v(TAG, "Request removeMapping failed (" + response.getResponseData() + ")");
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "removeMapping", response);
                    }
                }
                // The caller gets null on success, the server error on failure, or the transport
                // error unchanged.
                gamebaseCallback.onCallback(gamebaseException);
            }
        };

        // Sends the provider name with the session's user id and access token.
        AuthClient.requestRemoveMapping(providerName, userId, accessToken, requestRemoveMappingCallback);
    }

    /**
     * Ends the session. Local state is cleared whatever the server replies, so the caller always
     * gets a null error once the request completes.
     */
    public void logout(@NonNull final Activity activity, @Nullable final GamebaseCallback callback) {
        Logger.d(TAG, "logout()");

        // Wrapped so the in-progress flag is cleared when the result is delivered.
        final GamebaseCallback gamebaseCallback = makeWrappedGamebaseCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling logout");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            gamebaseCallback.onCallback(error);
            return;

        } else if (!isLogin()) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            gamebaseCallback.onCallback(error);
            return;
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        // The reply is only logged. A server failure or transport error does not stop the local
        // logout below.
        final WebSocketRequestCallback requestLogoutCallback = new WebSocketRequestCallback() {
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request logout successful");
                    } else {
                        Logger.v(TAG, "Request logout failed (" + response.getResponseData() + ")");
                    }
                }
                // Clearing the token also saves the gamebase token of the fresh AuthToken to
                // preferences. After this, isLogin is false only if that fresh token has no user
                // id.
                clearAuthToken();
                // The no-argument logout is used here, unlike the provider-specific logout in the
                // failure paths.
                mAuthProviderManager.logout();
                // Stops the heartbeat that the successful login paths started.
                GamebaseHeartbeat.getInstance().stop();
                // A null error is always reported, even when the server request failed.
                gamebaseCallback.onCallback(null);
            }
        };

        // Sends the user id and access token checked above.
        AuthClient.requestLogout(userId, accessToken, requestLogoutCallback);
    }

    /**
     * Deletes the account on the server. Local state is cleared only when the server confirms, so
     * a failed withdraw leaves the user logged in.
     */
    public void withdraw(@NonNull final Activity activity, @Nullable final GamebaseCallback callback) {
        Logger.d(TAG, "withdraw()");

        final GamebaseCallback gamebaseCallback = makeWrappedGamebaseCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling logout");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            gamebaseCallback.onCallback(error);
            return;

        } else if (!isLogin()) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            gamebaseCallback.onCallback(error);
            return;
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        // On confirmation it clears the session, withdraws from the providers and stops the
        // heartbeat. On any other reply it maps the error and keeps the session.
        final WebSocketRequestCallback requestWithdrawCallback = new WebSocketRequestCallback() {
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    // Besides a normal success, this one specific result code is also handled as a
                    // successful withdraw.
                    if (response.isSuccess() || (response.getResultCode() == -4100401)) {
                        Logger.d(TAG, "Request withdraw successful");
                        // The session and persisted gamebase token are reset, as in logout.
                        clearAuthToken();
                        // Provider-side withdraw replaces the provider logout used by the other
                        // paths.
                        mAuthProviderManager.withdraw();
                        GamebaseHeartbeat.getInstance().stop();
                    } else {
                        Logger.v(TAG, "Request withdraw failed (" + response.getResponseData() + ")");
                        // A failed withdraw is reported with the server's error while the session
                        // stays active.
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "withdraw", response);
                    }
                }
                // Null on success, the mapped server error, or the transport error unchanged.
                gamebaseCallback.onCallback(gamebaseException);
            }
        };

        // Sends expiry-free withdraw with the current user id and access token.
        AuthClient.requestWithdraw(userId, accessToken, requestWithdrawCallback);
    }

    /**
     * Asks the server for a transfer key for the logged-in account. expiresIn is passed to the
     * server as given.
     */
    public void issueTransferKey(final long expiresIn,
                                 final GamebaseDataCallback<TransferKeyInfo> callback) {
        Logger.d(TAG, "issueTransferKey(" + expiresIn + ")");

        final GamebaseDataCallback<TransferKeyInfo> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling transfer");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;

        } else if (!isLogin()) {
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_LOGGED_IN);
            dataCallback.onCallback(null, error);
            return;
        }

        final String userId = getAuthToken().getUserId();
        final String accessToken = getAuthToken().getAccessToken();
        Logger.i(TAG, "userId: " + userId);
        Logger.i(TAG, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        Validate.notNullOrEmpty(userId, "userId");
        Validate.notNullOrEmpty(accessToken, "accessToken");

        // Builds the TransferKeyInfo from the transfer part of a successful response. A parse
        // failure becomes INVALID_JSON_FORMAT, and a server failure becomes a mapped error.
        final WebSocketRequestCallback requestIssueTransferKeyCallback = new WebSocketRequestCallback() {
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                // Stays null on every failure path. The callback receives data only on success.
                TransferKeyInfo transferKeyData = null;
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request issueTransferKey successful");
                        try {
                            // Reads only the transfer section of the response, not the whole
                            // response data.
                            transferKeyData = ValueObject.fromJson(response.getTransfer().toString(), TransferKeyInfo.class);
                        } catch (Exception e) {
                            Logger.e(TAG, "An exception occurred from request issueTransferKey : " + e.getMessage());
                            // The parse exception is kept as the cause so callers can see why the
                            // JSON was rejected.
                            gamebaseException = GamebaseError.newError(DOMAIN, GamebaseError.INVALID_JSON_FORMAT, e);
                        }
                    } else {
                        Logger.v(TAG, "Request issueTransferKey failed (" + response.getResponseData() + ")");
                        // Server failures are mapped like the other operations, using the
                        // issueTransferKey API name.
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "issueTransferKey", response);
                    }
                }
                // Delivers the key info or the error. The wrapper then clears the in-progress
                // flag.
                dataCallback.onCallback(transferKeyData, gamebaseException);
            }
        };

        // Sends the expiry value with the current user id and access token.
        AuthClient.requestIssueTransferKey(expiresIn, userId, accessToken, requestIssueTransferKeyCallback);
    }

    /**
     * Redeems a transfer key and logs in as a guest on the account it points to. This is allowed
     * only when logged out or logged in through the guest provider.
     */
    public void requestTransfer(final String transferKey,
                                final GamebaseDataCallback<AuthToken> callback) {
        Logger.d(TAG, "requestTransfer(" + transferKey  + ")");

        final GamebaseDataCallback<AuthToken> dataCallback = makeWrappedGamebaseDataCallback(callback);

        if (!GamebaseCore.getInstance().isInitialized()) {
            Logger.e(TAG, "The Gamebase SDK must be initialized before calling transfer");
            final GamebaseException error = GamebaseError.newError(DOMAIN, GamebaseError.NOT_INITIALIZED);
            dataCallback.onCallback(null, error);
            return;
        }

        // Example: "abcd1234" passes, while "abcd123" (7 characters) and "abcd-234" (a
        // non-alphanumeric character) fail.
        final String DEFAULT_TRANSFER_KEY_PATTERN = "^[a-zA-Z0-9]{8}$";
        // A null key also fails here, because isRegexMatchedString returns false for null.
        if (!isRegexMatchedString(transferKey, DEFAULT_TRANSFER_KEY_PATTERN)) {
            final GamebaseException error = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER, "Transfer key must satisfy 8 alphanumeric characters.");
            Logger.w(TAG, error.getMessage());
            dataCallback.onCallback(null, error);
            return;

        } else if (isLogin() && !getLastLoggedInProvider().equalsIgnoreCase("guest")) {
            // A session from any provider other than guest is rejected, and that provider's name
            // is added to the message.
            final GamebaseException error = GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.NOT_GUEST_OR_HAS_OTHERS, getLastLoggedInProvider());
            Logger.w(TAG, error.getMessage());
            dataCallback.onCallback(null, error);
            return;
        }

        // The transfer always runs through the guest provider's configuration, whatever provider
        // the key's account used.
        final AuthProviderConfiguration providerConfiguration =
                mAuthProviderManager.getAuthProviderConfiguration("guest");
        if (providerConfiguration == null) {
            Logger.d(TAG, "Invalid provider configuration");
            final GamebaseException error =
                    GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.AUTH_IDP_LOGIN_INVALID_IDP_INFO, "guest");
            dataCallback.onCallback(null, error);
            return;
        }

        // A guest session sends its access token with the request, and a logged-out call sends
        // null.
        final String accessToken;
        if (isLogin()) {
            accessToken = getAuthToken().getAccessToken();
        } else {
            accessToken = null;
        }
        Logger.i(TAG, "access token: " + (TextUtils.isEmpty(accessToken) ? "(empty)" : "(hidden)"));

        // Taken from AuthProviderManager's static accessor, so it does not depend on a provider
        // login in this call.
        final String guestIdPAccessToken = AuthProviderManager.getGuestIdPAccessToken();
        Logger.i(TAG, "Guest IdP access token: " + (TextUtils.isEmpty(guestIdPAccessToken) ? "(empty)" : "(hidden)"));

        // The guest credential is built here from the guest access token. Its third argument is
        // null.
        final AuthProviderCredential providerCredential =
                new AuthProviderCredential("guest", guestIdPAccessToken, null);

        // On success the session becomes a guest login for the transferred account. On failure the
        // current session is left as it is.
        final WebSocketRequestCallback requestIdpLoginCallback = new WebSocketRequestCallback() {
            @Override
            public void onCompleted(@NonNull WebSocket webSocket,
                                    @Nullable WebSocketResponse response,
                                    @Nullable GamebaseException gamebaseException) {
                // Parsed before the error check, as in the login paths. Exceptions, including a
                // null response, leave it null.
                AuthToken authToken = null;
                try {
                    authToken = ValueObject.fromJson(response.getResponseData(), AuthToken.class);
                } catch (Exception e) {
                    Logger.v(TAG, e.getMessage());
                }
                if (gamebaseException == null) {
                    Validate.notNull(response, "response");
                    if (response.isSuccess()) {
                        Logger.d(TAG, "Request requestTransfer successful");
                        Logger.i(TAG, "authToken: " + authToken.toString());
                        // Remembers guest so loginForLastLoggedIn restores the transferred account
                        // through the guest provider.
                        setLastLoggedInProvider("guest");
                        setAuthToken(authToken);
                        GamebaseHeartbeat.getInstance().start();
                    } else {
                        Logger.v(TAG, "Request requestTransfer failed (" + response.getResponseData() + ")");
                        // Unlike login, a failed transfer does not clear the session or log out of
                        // the provider.
                        gamebaseException = mAuthErrorManager.newErrorByResponse(DOMAIN, "transferKeyWithIdPLogin", response);
                    }
                } else if (gamebaseException.getCode() == GamebaseError.SOCKET_RESPONSE_TIMEOUT) {
                    // Only a response timeout disconnects the shared web socket. Other transport
                    // errors leave the connection alone.
                    GamebaseWebSocket.getInstance().disconnect();
                }
                // The parsed token goes to the caller, which on a server failure may hold whatever
                // the error body contained.
                dataCallback.onCallback(authToken, gamebaseException);
            }
        };

        // Sends the key, the optional current access token, the guest configuration and credential
        // in one request.
        AuthClient.requestTransferKeyWithIdPLogin(transferKey, accessToken, providerConfiguration,
                providerCredential, requestIdpLoginCallback);
    }

    /**
     * Returns the in-memory provider name. It is null until a login succeeds or initialize loads a
     * saved name.
     */
    public String getLastLoggedInProvider() {
        return mLastLoggedInProvider;
    }

    /**
     * Comes from the current session token, which getAuthToken creates if missing, so this call
     * never hits a null token.
     */
    public String getUserId() {
        return getAuthToken().getUserId();
    }

    /**
     * Access token of the current session token, or whatever an empty AuthToken returns.
     */
    public String getAccessToken() {
        return getAuthToken().getAccessToken();
    }

    /**
     * Returns the key list that AuthToken builds from its mapping info. addMapping and
     * removeMapping refresh that info.
     */
    public List<String> getMappingList() {
        return getAuthToken().getAuthMappingInfoKeyList();
    }

    /**
     * Before initialize there is no manager, and null is returned instead of a value.
     */
    public String getAuthProviderUserId(@NonNull String providerName) {
        return mAuthProviderManager == null ? null : mAuthProviderManager.getUserId(providerName);
    }

    /**
     * Null before initialize. Afterwards the provider manager answers for the named provider.
     */
    public String getAuthProviderAccessToken(@NonNull String providerName) {
        return mAuthProviderManager == null ? null : mAuthProviderManager.getAccessToken(providerName);
    }

    /**
     * Null before initialize. Otherwise the provider manager returns the named provider's profile.
     */
    public AuthProviderProfile getAuthProviderProfile(@NonNull String providerName) {
        return mAuthProviderManager == null ? null : mAuthProviderManager.getProfile(providerName);
    }

    /**
     * Must be forwarded from the host activity so provider login screens and the ban popup get
     * their results. Each receiver is skipped while it is null.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mAuthProviderManager != null) {
            mAuthProviderManager.onActivityResult(requestCode, resultCode, data);
        }
        // The popup is created with the instance, so this check passes unless the field is
        // cleared.
        if (mSystemPopup != null) {
            mSystemPopup.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Null clears the ban details. A token sets them from its ban info, using an empty BanInfo if
     * it has none, and fills in support contact fields from launching info when launching info is
     * available.
     */
    private void setBanInfo(AuthToken authToken) {
        Logger.d(TAG, "setBanInfo(" + (authToken == null ? "null" : authToken.toString()) + ")");

        if (authToken == null) {
            mBanInfo = null;
        } else {
            // The token here is usually parsed from a failed login body, which is where the
            // server's ban details are found.
            mBanInfo = authToken.getBanInfo();
            if (mBanInfo == null) {
                Logger.w(TAG, "BanInfo is null");
                // An empty object keeps getBanInfo non-null after a ban, so the popup still has
                // the support fields to show.
                mBanInfo = new BanInfo();
            }
            // Support info and URL come from launching data. Without it those fields keep the
            // values they had in the token's ban info or the empty object.
            final LaunchingInfo launchingInfo = GamebaseLaunching.getInstance().getLaunchingInfo();
            if (launchingInfo != null) {
                mBanInfo.csInfo = launchingInfo.getCsInfo();
                mBanInfo.csUrl = launchingInfo.getCsUrl();
            }
        }
    }

    /**
     * Shows the ban popup and holds back the result until the user closes it. The callback then
     * gets a null token and the ban error.
     */
    private void showBanPopup(@NonNull final Activity activity, @Nullable final GamebaseException gamebaseException, @Nullable final GamebaseDataCallback<AuthToken> callback) {
        // getBanInfo is read when the popup opens, so setBanInfo must run first, as the login
        // callbacks do.
        mSystemPopup.showBanPopup(activity, getBanInfo(), new AuthSystemPopup.OnCloseListener() {
            @Override
            public void onClose() {
                // The login paths pass their wrapped callback here, so the in-progress flag is
                // cleared only when this close handler runs.
                if (callback != null) {
                    callback.onCallback(null, gamebaseException);
                }
            }
        });
    }

    /**
     * Builds a server error whose extras carry the response's transaction id, with the result code
     * and message taken from the response.
     */
    private GamebaseException newErrorByResponse(String domain, String api, WebSocketResponse response) {
        final Map<String, Object> extras = new HashMap<>();
        extras.put("transactionId", response.getTransactionId());
        return GamebaseError.newErrorByServerError(domain, api, response.getResultCode(), response.getResultMessage(), extras);
    }

    /**
     * Null when nothing was saved, which loginForLastLoggedIn reports as an invalid last IdP.
     */
    private static String loadLastLoggedInProviderName() {
        Logger.d(TAG, "loadLastLoggedInProviderName()");
        return PreferencesUtil.getString(PREFS_KEY_LAST_LOGGED_IN_PROVIDER_NAME, null);
    }

    /**
     * Saves the token as JSON, replacing any earlier value under the same key.
     */
    private static void saveGamebaseToken(final AuthGamebaseToken gamebaseToken) {
        Logger.d(TAG, "saveGamebaseToken()");
        PreferencesUtil.putString(PREFS_KEY_GAMEBASE_TOKEN, gamebaseToken.toJsonString());
    }

    /**
     * An empty preference gives a new AuthGamebaseToken instead of null. A stored string is parsed
     * back with ValueObject.
     */
    @NonNull
    private static AuthGamebaseToken loadGamebaseToken() {
        Logger.d(TAG, "loadGamebaseToken()");

        AuthGamebaseToken gamebaseToken;
        final String gamebaseTokenString = PreferencesUtil.getString(PREFS_KEY_GAMEBASE_TOKEN, null);
        Logger.i(TAG, "Gamebase token from preference: " + (TextUtils.isEmpty(gamebaseTokenString) ? "(empty)" : "(hidden)"));

        // Both null and "" count as nothing saved.
        if (!TextUtils.isEmpty(gamebaseTokenString)) {
            gamebaseToken = ValueObject.fromJson(gamebaseTokenString, AuthGamebaseToken.class);
        } else {
            gamebaseToken = new AuthGamebaseToken();
        }
        return gamebaseToken;
    }

    /**
     * Creates a token on demand, so callers can read fields without null checks even before
     * initialize.
     */
    @NonNull
    private AuthToken getAuthToken() {
        // Only happens before initialize, which otherwise always sets the field.
        if (mAuthToken == null) {
            mAuthToken = new AuthToken();
        }
        return mAuthToken;
    }

    /**
     * A null argument resets the session to an empty AuthToken. Either way the resulting gamebase
     * token is saved to preferences.
     */
    private void setAuthToken(@Nullable AuthToken authToken) {
        if (authToken != null) {
            mAuthToken = authToken;
        } else {
            mAuthToken = new AuthToken();
        }
        // Saved on every change, including clears, so preferences always reflect the latest
        // session token.
        saveGamebaseToken(mAuthToken.getGamebaseToken());
    }

    /**
     * Used after a failed login and on logout or withdraw. It sets an empty token and saves its
     * gamebase token.
     */
    private void clearAuthToken() {
        Logger.d(TAG, "clearAuthToken()");
        setAuthToken(null);
    }

    /**
     * Updates the preference before the field, so both hold the same name once the call returns.
     */
    private void setLastLoggedInProvider(String providerName) {
        Logger.d(TAG, "setLastLoggedInProvider()");
        PreferencesUtil.putString(PREFS_KEY_LAST_LOGGED_IN_PROVIDER_NAME, providerName);
        mLastLoggedInProvider = providerName;
    }

    /**
     * Paired with finishAuthProcess, which only the wrapped callbacks call.
     */
    private void startAuthProcess() {
        setOnAuthProcess(true);
    }

    private void finishAuthProcess() {
        setOnAuthProcess(false);
    }

    /**
     * Synchronized so threads reading the flag see the latest write.
     */
    private synchronized boolean isOnAuthProcess() {
        return mIsOnAuthProcess;
    }

    /**
     * Synchronized with the getter, so the flag change is visible to other threads.
     */
    private synchronized void setOnAuthProcess(boolean onAuthProcess) {
        mIsOnAuthProcess = onAuthProcess;
    }

    /**
     * Lets a null callback be accepted. The caller's callback runs first, then the in-progress
     * flag is cleared. Because of that order, a new login started inside the caller's callback
     * still gets AUTH_ALREADY_IN_PROGRESS_ERROR.
     */
    private <T> GamebaseDataCallback<T> makeWrappedGamebaseDataCallback(@Nullable final GamebaseDataCallback<T> callback) {
        return new GamebaseDataCallback<T>() {
            @Override
            public void onCallback(T data, GamebaseException gamebaseException) {
                // A null caller callback is skipped, but the flag below is still cleared.
                if (callback != null) {
                    callback.onCallback(data, gamebaseException);
                }
                // Runs even when the caller passes no callback. If the caller's callback throws,
                // this line is not reached.
                finishAuthProcess();
            }
        };
    }

    /**
     * Result-only version of the data wrapper: it runs the caller's callback and then clears the
     * in-progress flag.
     */
    private GamebaseCallback makeWrappedGamebaseCallback(@Nullable GamebaseCallback callback) {
        return new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException gamebaseException) {
                if (callback != null) {
                    callback.onCallback(gamebaseException);
                }
                finishAuthProcess();
            }
        };
    }

    /**
     * True only when the whole string is the regex's first match. Example with "^[a-zA-Z0-9]{8}$":
     * "abcd1234" matches in full and gives true, while null gives false.
     */
    private static boolean isRegexMatchedString(String sourceString, final String regex) {
        String matchedString = null;
        boolean result = false;
        // A null source skips matching, so the method returns false.
        if (sourceString != null) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(sourceString);
            // find returns the first match anywhere, so the comparison below is needed to require
            // a match of the whole string.
            boolean isFound = matcher.find();
            if (isFound) {
                matchedString = matcher.group();
            }
            // Example: "abcd1234\n" lets "$" match before the final newline, so find succeeds, but
            // the matched "abcd1234" differs from the source and the result stays false.
            if (isFound && sourceString.equals(matchedString)) {
                result = true;
            }
        }
        return result;
    }
}
