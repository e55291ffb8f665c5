/*
 * A single shared instance holds the SDK configuration. initialize reads manifest meta-data whose
 * keys contain a fixed prefix, checks required permissions and required configuration keys, and
 * then writes app id, market, server and channel into InAppConfiguration's static fields and the
 * user session. Values registered at runtime through registerAppId, registerMarketId or setServer
 * replace the manifest values on the next initialize. Validation failures are reported through the
 * stored callback as MOBILL_INITIALIZED_ERROR. LOCK guards creation and update of the user
 * session.
 */
package com.milevo.mobill.api.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.milevo.common.INECallback;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.model.UserChannel;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.ApplicationUtils;
import com.milevo.mobill.util.Logger;
import com.milevo.mobill.util.NetworkUtils;
import com.milevo.mobill.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppConfigurationManager {
    /**
     * Keys are matched with contains, so the prefix may appear anywhere in a key.
     */
    private static final String INAPP_META_DATA_PREFIX = "com.pridalio.iap";
    /**
     * Only the exact string "Y" turns logging on.
     */
    private static final String INAPP_ENABLE_LOG = "Y";
    /**
     * Used when the manifest channel or server value does not name an enum constant.
     */
    private static final UserChannel DEFAULT_USER_CHANNEL = UserChannel.GF;
    private static final InAppServer DEFAULT_INAPP_SERVER = InAppServer.REAL;

    private static final Object LOCK = new Object();

    private UserSession userSession;
    private Context mContext;
    private String locale;
    private Map<String, Object> metaData;

    protected INECallback callback; //initialize 실패시 callback을 위해 생성

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization ensures there is only one.
     */
    private static final class InAppConfigurationManagerHolder {
        public static final InAppConfigurationManager instance = new InAppConfigurationManager();
    }

    private InAppConfigurationManager() {
    }

    public static InAppConfigurationManager getInstance() {
        return InAppConfigurationManagerHolder.instance;
    }

    /**
     * The context is stored first because meta-data and locale are read through it, and the
     * callback is stored before the checks that report through it. Both checks run before they are
     * combined, so a permission failure and a configuration failure can each invoke the callback
     * during one call.
     */
    boolean initialize(Context aContext, INECallback aCallback) {
        mContext = aContext;
        metaData = getConfigurationsMetaData();
        locale = getLocale();
        callback = aCallback;

        boolean isSuccess = false;
        boolean assertPermittedPermissions = assertPermittedPermissions();
        boolean assertConfigurations = assertConfigurations();
        if (assertPermittedPermissions && assertConfigurations) {
            setConfigurations();
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Creates the session on first registration and otherwise updates the existing one's user id,
     * under LOCK.
     */
    void registerUserId(String aUserId) {
        Logger.i("InAppConfigurationManager.userId(String userId) = %s", aUserId);
        synchronized (LOCK) {
            if (userSession == null) {
                userSession = new UserSession(aUserId);
            } else {
                userSession.setUserId(aUserId);
            }
        }
    }

    /**
     * The flag makes the next getConfigurationsMetaData replace the manifest app id with this
     * value.
     */
    void registerAppId(long aAppId) {
        InAppConfiguration.appId = aAppId;
        InAppConfiguration.isDynamicallyRegisteredAppId = true;
    }

    void registerMarketId(String aMarketId) {
        InAppConfiguration.inAppMarket = InAppMarket.valueOf(aMarketId);
        InAppConfiguration.isDynamicallyRegisteredMarketId = true;
    }

    /**
     * Requires that a user session already exists.
     */
    boolean isRegisteredUser() {
        return userSession.isRegisteredUser();
    }

    public InAppServer getServer() {
        return InAppConfiguration.server;
    }

    void setServer(InAppServer server) {
        InAppConfiguration.server = server;
        InAppConfiguration.isDynamicallyRegisteredServerPhase = true;
    }

    /**
     * Depends on the enum's declaration order: true for BETA and for any constant declared after
     * it.
     */
    public boolean isRelease() {
        return getServer().compareTo(InAppServer.BETA) >= 0;
    }

    public InAppMarket getMarket() {
        return InAppConfiguration.inAppMarket;
    }

    public long getAppId() {
        return InAppConfiguration.appId;
    }

    public UserSession getUserSession() {
        synchronized (LOCK) {
            return userSession;
        }
    }

    /**
     * Once a non-empty locale has been stored it is kept; otherwise it is looked up from the
     * context on each call.
     */
    String getLocale() {
        return ObjectUtils.isEmpty(locale) ? NetworkUtils.getLocale(mContext) : locale;
    }

    boolean isEnableLog() {
        return Logger.isEnable();
    }

    /**
     * Produces a query-style string, for example
     * "Market=M&AppId=7&Server=REAL&UserChannel=GF&UserId=anonymous user&Locale=L". The user id
     * appears only for a registered user.
     */
    String getConfigurationInfo() {
        StringBuilder info = new StringBuilder();
        info.append("Market=").append(getMarket());
        info.append("&AppId=").append(getAppId());
        info.append("&Server=").append(getServer());
        info.append("&UserChannel=").append(InAppConfiguration.channel);
        info.append("&UserId=").append(
                getUserSession() != null
                        && isRegisteredUser() ? getUserSession().getUserId() : "anonymous user");
        info.append("&Locale=").append(getLocale());
        return info.toString();
    }

    /**
     * Checks only entries in the PERMISSION category that are marked required, and stops at the
     * first denied permission.
     */
    private boolean assertPermittedPermissions() {
        for (InAppConfigurationType permission : InAppConfigurationType.values()) {
            if (permission.getType().equals(InAppConfigurationType.Category.PERMISSION)) {
                if (permission.isRequired()
                        && mContext.checkCallingOrSelfPermission(permission.getName()) == PackageManager.PERMISSION_DENIED) {
                    InAppResult aResult = new InAppResult(
                            InAppExceptionType.MOBILL_INITIALIZED_ERROR.getErrorCode(),
                            permission.getName() + " permission is denied.");
                    callback.onCallback(aResult, null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks that each required entry in the INAPP_CONFIGRATION category is present in the
     * collected meta-data, and stops at the first missing key.
     */
    private boolean assertConfigurations() {
        for (InAppConfigurationType configuration : InAppConfigurationType.values()) {
            if (configuration.getType()
                    .equals(InAppConfigurationType.Category.INAPP_CONFIGRATION)) {
                if (configuration.isRequired() && !metaData.containsKey(configuration.getName())) {
                    InAppResult aResult = new InAppResult(
                            InAppExceptionType.MOBILL_INITIALIZED_ERROR.getErrorCode(),
                            "meta-data" + configuration.getName() + " is not exist.");
                    callback.onCallback(aResult, null);
                    return false;
                }
            }
        }
        return true;
    }

    private void setConfigurations() {
        // The casts expect the app id as an Integer and the other values as Strings, the types
        // manifest meta-data yields for those values. A value of another type throws
        // ClassCastException.
        int appIdValue = (Integer) metaData.get(InAppConfigurationType.MOBILL_CONFIG_APP_ID
                .getName());
        String marketValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_MARKET
                .getName());
        String serverValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_SERVER
                .getName());
        String logEnableValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_LOG_VISIBLE
                .getName());
        String channelCodeValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_USER_CHANNEL
                .getName());

        InAppConfiguration.appId = Long.valueOf(appIdValue);
        // Unlike server and channel below, an unknown market name is not caught here, so valueOf's
        // IllegalArgumentException propagates out of initialize.
        InAppConfiguration.inAppMarket = InAppMarket.valueOf(marketValue);
        try {
            InAppConfiguration.server = InAppServer.valueOf(serverValue);
        } catch (Exception e) {
            InAppConfiguration.server = DEFAULT_INAPP_SERVER;
        }

        UserChannel channel = null;

        try {
            channel = UserChannel.valueOf(channelCodeValue);
        } catch (Exception e) {
            channel = DEFAULT_USER_CHANNEL;
        }

        // Creates the session with the channel or updates the existing one, and sets the global
        // channel under the same lock so the two stay paired.
        synchronized (LOCK) {
            if (userSession == null) {
                userSession = new UserSession(channel);
            } else {
                userSession.setUserChannel(channel);
            }

            InAppConfiguration.channel = channel;
        }

        // Logging can only be switched on here, never off.
        if (INAPP_ENABLE_LOG.equals(logEnableValue)) {
            Logger.enableLog();
        }
    }

    /**
     * Collects prefixed manifest entries into a new map, then applies any runtime-registered
     * overrides. Each override is stored in the form setConfigurations reads back: the app id as
     * an Integer narrowed from the long, and the server as its constant name, which valueOf
     * restores.
     */
    private Map<String, Object> getConfigurationsMetaData() {
        Bundle mBundle = ApplicationUtils.getAndroidManifestMetaData(mContext);
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if (mBundle != null) {
            for (String key : mBundle.keySet()) {
                if (key.contains(INAPP_META_DATA_PREFIX)) {
                    Object value = mBundle.get(key);
                    resultMap.put(key, value);
                    Logger.i("configurations : %s = %s", key, value);
                }
            }
        }

        Integer appId = (Integer) resultMap
                .get(InAppConfigurationType.MOBILL_CONFIG_APP_ID.getName());
        String marketId = (String) resultMap.get(InAppConfigurationType.MOBILL_CONFIG_MARKET
                .getName());
        if (InAppConfiguration.isDynamicallyRegisteredAppId) {
            resultMap.put(InAppConfigurationType.MOBILL_CONFIG_APP_ID.getName(), Integer.valueOf((int) InAppConfiguration.appId));
        }
        if (InAppConfiguration.isDynamicallyRegisteredMarketId) {
            resultMap.put(InAppConfigurationType.MOBILL_CONFIG_MARKET.getName(), InAppConfiguration.inAppMarket.getMarketId());
        }
        if (InAppConfiguration.isDynamicallyRegisteredServerPhase) {
            resultMap.put(InAppConfigurationType.MOBILL_CONFIG_SERVER.getName(), InAppConfiguration.server.name());
        }

        return resultMap;
    }

}
