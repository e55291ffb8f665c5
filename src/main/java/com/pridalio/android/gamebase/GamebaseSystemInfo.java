package com.pridalio.android.gamebase;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pridalio.android.gamebase.base.ApplicationUtil;
import com.pridalio.android.gamebase.base.DeviceUtil;
import com.pridalio.android.gamebase.base.LocaleUtil;
import com.pridalio.android.gamebase.base.NetworkManager;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.Utility;
import com.pridalio.android.gamebase.base.Validate;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;

/**
 * GamebaseSystemInfo 클래스는 시스템 정보를 관리하는 기능을 제공한다.
 */
public class GamebaseSystemInfo {
    /**
     * Process-wide holder of app, device and server settings, created lazily through the holder
     * class.
     */
    private static final String TAG = GamebaseSystemInfo.class.getSimpleName();

    private static final String GAMEBASE_OS_CODE = "AOS";

    private static final String GAMEBASE_SERVER_REAL_URL = "wss://gamebase-lh.cloud.pridalio.com:11443/lh";
    private static final String GAMEBASE_SERVER_BETA_URL = "wss://beta-gamebase-lh.cloud.pridalio.com:11443/lh";
    private static final String GAMEBASE_SERVER_ALPHA_URL = "wss://alpha-gamebase-lh.cloud.pridalio.com:11443/lh";

    private Context mApplicationContext;

    private String mGuestUUID;
    private String mDeviceKey;
    private String mCountryCode;

    private String mAppId;
    private String mAppVersion;
    private String mAppName;
    private String mZoneType;
    private String mServerApiVersion;

    private boolean mIsDebugEnabled = false;

    private String mStoreCode;

    private GamebaseConfiguration configuration;

    /**
     * Singleton
     */
    private GamebaseSystemInfo() {

    }

    /**
     * GamebaseSystemInfo 클래스의 인스턴스를 획득한다.
     *
     * @return GamebaseSystemInfo 클래스의 인스턴스
     * @hide
     * @suppress This method is internally used, so shouldn't use this method directly
     */
    public static GamebaseSystemInfo getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * The holder idiom creates the instance on first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class Singleton {
        private static final GamebaseSystemInfo INSTANCE = new GamebaseSystemInfo();
    }

    /**
     * GamebaseSystemInfo 클래스의 초기화를 수행한다.
     *
     * @param applicationContext Application Context
     * @hide
     * @suppress This method is internally used, so shouldn't use this method directly
     */
    public void initialize(final Context applicationContext) {
        // Must run before any getter that reads mApplicationContext, or those calls receive a null
        // context.
        mApplicationContext = applicationContext;
    }

    /**
     * 애플리케이션 Context 값을 획득한다.
     *
     * @return 애플리케이션 Context
     * @hide
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * App ID 값을 획득한다.
     *
     * @return App ID
     */
    public String getAppId() {
        // The value must be set through setAppId before use; Validate rejects null or empty.
        Validate.notNullOrEmpty(mAppId, "mAppId");
        return mAppId;
    }

    /**
     * 설정 값 변경 등의 시점에서 App ID 값을 변경하기 위한 내부 API.
     *
     * @param appId App ID
     * @hide
     */
    void setAppId(String appId) {
        mAppId = appId;
    }

    /**
     * App 버전 값을 획득한다.
     *
     * @return App 버전
     */
    public String getAppVersion() {
        Validate.notNullOrEmpty(mAppVersion, "mAppVersion");
        return mAppVersion;
    }

    /**
     * 설정 값 변경 등의 시점에서 App 버전 값을 변경하기 위한 내부 API.
     *
     * @param appVersion App 버전
     * @hide
     */
    void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }
    /**
     * App 이름을 획득한다.
     *
     * @return App 이름
     * @hide
     */
    public String getAppName() {
        // A stored non-empty name wins; otherwise the name is read from the application context
        // each call.
        if (!TextUtils.isEmpty(mAppName)) {
            return mAppName;
        }
        return ApplicationUtil.getApplicationName(mApplicationContext);
    }

    /**
     * Debug 모드 사용 여부를 확인한다.
     *
     * @return Debug 모드 사용 여부
     */
    public boolean isDebugMode() {
        return mIsDebugEnabled;
    }

    /**
     * 설정 값 변경 등의 시점에서 디버그 모드 사용 설정을 변경하기 위한 내부 API.
     *
     * @param enableDebug Debug 모드 사용 설정 여부
     * @hide
     */
    void setDebugMode(boolean enableDebug) {
        // Debug mode lowers the log threshold to VERBOSE; turning it off raises it to WARN.
        if (enableDebug) {
            Logger.setLogLevel(Log.VERBOSE);
        } else {
            Logger.setLogLevel(Log.WARN);
        }
        mIsDebugEnabled = enableDebug;
    }

    /**
     * SDK 버전을 획득한다.
     *
     * @return SDK 버전
     * @hide
     */
    public String getSDKVersion() {
        return BuildConfig.SDK_VERSION;
    }

    /**
     * SDK 연동 서버 베이스 URL 값을 획득한다.
     *
     * @return SDK 연동 서버 베이스 URL 값.
     * @hide
     */
    public String getServerUrl() {
        String serverUrl;

        String zoneType = this.getZoneType();
        // getZoneType validates first, so an unset zone fails before the switch; any value other
        // than alpha or beta, including unknown text, maps to the real server.
        switch (zoneType) {
            case "alpha":
                serverUrl = GAMEBASE_SERVER_ALPHA_URL;
                break;
            case "beta":
                serverUrl = GAMEBASE_SERVER_BETA_URL;
                break;
            case "real":
                serverUrl = GAMEBASE_SERVER_REAL_URL;
                break;
            default:
                serverUrl = GAMEBASE_SERVER_REAL_URL;
        }

        // The system property pridalio.gamebase.server.url, when set, points every zone at another
        // server (e.g. a local stand-in).
        return System.getProperty("pridalio.gamebase.server.url", serverUrl);
    }

    /**
     * 존 타입 값을 획득한다.
     *
     * @return 존 타입 값
     * @hide
     */
    public String getZoneType() {
        Validate.notNullOrEmpty(mZoneType, "mZoneType");
        return mZoneType;
    }

    /**
     * 설정 값 변경 등의 시점에서 존 타입을 변경하기 위한 내부 API.
     *
     * @param zoneType 존 타입
     * @hide
     */
    void setZoneType(String zoneType) {
        mZoneType = zoneType;
    }

    /**
     * 서버용 API 버전을 설정한다.
     *
     * @param serverApiVersion 서버용 API 버전
     * @hide
     */
    void setServerApiVersion(final String serverApiVersion) {
        mServerApiVersion = serverApiVersion;
    }

    /**
     * 서버용 API 버전을 획득한다.
     *
     * @return 서버용 API 버전
     * @hide
     */
    public String getServerApiVersion() {
        return mServerApiVersion;
    }

    /**
     * 스토어 구분 코드 값을 획득한다.
     *
     * @return 스토어 구분 코드 값
     */
    public String getStoreCode() {
        return mStoreCode;
    }

    /**
     * 스토어 구분 코드 값을 설정한다.
     *
     * @param storeCode 스토어 구분 코드 값
     * @hide
     */
    public void setStoreCode(String storeCode) {
        mStoreCode = storeCode;
    }

    /**
     * 디바이스 키 값을 획득한다.
     *
     * @return 디바이스 키 값
     * @hide
     */
    public String getDeviceKey() {
        // Resolution order is cached field, then preferences, then an ANDROID_ID based key, then a
        // random UUID, so the key is stable once stored.
        if (mDeviceKey == null) {
            mDeviceKey = PreferencesUtil.getString("device_key", null);
            Logger.i(TAG, "Load device key from preferences: " + mDeviceKey);
            if (mDeviceKey == null) {
                mDeviceKey = DeviceUtil.generateDeviceKeyUsingAndroidId(mApplicationContext);
                Logger.i(TAG, "generate by android id device key: " + mDeviceKey);
                if (mDeviceKey == null) {
                    mDeviceKey = Utility.generateUUID();
                    Logger.i(TAG, "generate by UUID device key: " + mDeviceKey);
                }
                // Persisted only when freshly generated, so a key loaded from preferences is never
                // rewritten.
                PreferencesUtil.putString("device_key", mDeviceKey);
            }
        }
        Logger.i(TAG, "device key: " + mDeviceKey);
        return mDeviceKey;
    }

    /**
     * GuestUUID 값을 획득한다.
     *
     * @return GuestUUID 값
     * @hide
     */
    public String getGuestUUID() {
        // Same caching scheme as the device key, but without an ANDROID_ID step: preferences, then
        // a new UUID.
        if (mGuestUUID == null) {
            mGuestUUID = PreferencesUtil.getString("guest_uuid", null);
            Logger.i(TAG, "Load guest UUID from preferences: " + mGuestUUID);
            if (mGuestUUID == null) {
                mGuestUUID = Utility.generateUUID();
                Logger.i(TAG, "generate guest UUID: " + mGuestUUID);
                PreferencesUtil.putString("guest_uuid", mGuestUUID);
            }
        }
        Logger.i(TAG, "guest UUID: " + mGuestUUID);
        return mGuestUUID;
    }

    /**
     * OS 구분 코드 값을 획득한다.
     *
     * @return OS 구분 코드 값
     * @hide
     */
    public String getOsCode() {
        return GAMEBASE_OS_CODE;
    }

    /**
     * OS 버전 값을 획득한다.
     *
     * @return OS 버전 값
     * @hide
     */
    public String getOsVersion() {
        return DeviceUtil.getBuildVersion();
    }

    /**
     * 디바이스 모델명 값을 획득한다.
     *
     * @return 디바이스 모델명 값
     * @hide
     */
    public String getDeviceModel() {
        return DeviceUtil.getDeviceModel();
    }

    /**
     * USIM의 통신사 국가 코드와 네트워크의 통신사 국가 코드 값을 획득한다.
     *
     * @return USIM의 통신사 국가 코드와 네트워크의 통신사 국가 코드 값
     * @hide
     */
    public String getCarrierCode() {
        return DeviceUtil.getSimOperator(mApplicationContext);
    }

    /**
     * 네트워크 통신사명을 획득한다.
     *
     * @return 네트워크 통신사명
     * @hide
     */
    public String getCarrierName() {
        return DeviceUtil.getNetworkOperatorName(mApplicationContext);
    }

    /**
     * USIM의 통신사 국가 코드와 LocaleUtil의 국가 코드 값을 획득한다.
     *
     * @return USIM의 통신사 국가 코드와 LocaleUtil의 국가 코드 값
     * @hide
     */
    public String getCountryCode() {
        // Computed once and cached; SIM country first, then locale, and "ZZ" when both are empty,
        // always upper-cased. For example, a SIM country of "kr" gives "KR".
        if (TextUtils.isEmpty(mCountryCode)) {
            String countryCode = DeviceUtil.getSimCountry(mApplicationContext);
            Logger.v(TAG, "Country code from SIM: " + countryCode);

            if (TextUtils.isEmpty(countryCode)) {
                countryCode = LocaleUtil.getCountry();
                Logger.v(TAG, "Country code from locale: " + countryCode);
            }

            mCountryCode = TextUtils.isEmpty(countryCode) ? "ZZ" : countryCode.toUpperCase();
        }

        Logger.v(TAG, "Country code: " + mCountryCode);
        return mCountryCode;
    }

    /**
     * USIM의 통신사 국가 코드를 획득한다.
     *
     * @return USIM의 통신사 국가 코드
     * @hide
     */
    public String getCountryCodeOfUSIM() {
        // Not cached, unlike getCountryCode; it is re-read on every call and falls back to "ZZ".
        String countryCode = DeviceUtil.getSimCountry(mApplicationContext);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "ZZ";
        }

        return countryCode.toUpperCase();
    }

    /**
     * LocaleUtil의 국가 코드 값을 획득한다.
     *
     * @return LocaleUtil의 국가 코드
     * @hide
     */
    public String getCountryCodeOfDevice() {
        String countryCode = LocaleUtil.getCountry();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "ZZ";
        }

        return countryCode.toUpperCase();
    }

    /**
     * 현재 연결된 네트워크 종류를 획득한다.
     *
     * @return 현재 연결된 네트워크 종류
     */
    public String getNetworkName() {
        return NetworkManager.getTypeName(mApplicationContext);
    }

    /**
     * 네트워크 오퍼레이터명을 획득한다.
     *
     * @return 네트워크 오퍼레이터명
     */
    public String getNetworkOperatorName() {
        return DeviceUtil.getNetworkOperatorName(mApplicationContext);
    }

    /**
     * GamebaseConfiguration을 반환한다.
     *
     * @return GamebaseConfiguration
     * @hide
     */
    public GamebaseConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * GamebaseConfiguration을 설정한다.
     *
     * @param configuration GamebaseConfiguration
     * @hide
     */
    public void setConfiguration(GamebaseConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * 사용자가 설정한 언어 코드를 반환한다.
     *
     * @return 언어 코드
     * @hide
     */
    public String getConfigurationLanguageCode() {
        return DisplayLanguage.getInstance().getConfigurationLanguageCode();
    }

    /**
     * Console 언어 코드를 반환한다.
     *
     * @return 언어 코드
     * @hide
     */
    public String getConsoleLanguageCode() {
        return DisplayLanguage.getInstance().getConsoleLanguageCode();
    }

    /**
     * 실제 표시될 언어 코드를 반환한다.
     *
     * @return 언어 코드
     * @hide
     */
    public String getDisplayLanguageCode() {
        return DisplayLanguage.getInstance().getDisplayLanguageCode();
    }

    /**
     * 기기의 언어 코드를 반환한다.
     *
     * @return 언어 코드
     * @hide
     */
    public String getDeviceLanguageCode() {
        return DisplayLanguage.getInstance().getDeviceLanguageCode();
    }
}
