/*
 * Each constant pairs a category, the exact string to look up and a required flag. getType tells
 * whether getName is a permission or a meta-data key, and isRequired tells whether its absence
 * matters.
 */
package com.milevo.mobill.api.core;

/**
 * What the SDK needs from the app: permissions, and manifest meta-data keys (each containing
 * "com.pridalio.iap"); a required one that is missing fails the initialization.
 */
enum InAppConfigurationType {
    PERMISSION_INTERNET(Category.PERMISSION, "android.permission.INTERNET", true),
    PERMISSION_ACCESS_NETWORK_STATE(Category.PERMISSION, "android.permission.ACCESS_NETWORK_STATE", true),
    MOBILL_CONFIG_APP_ID(Category.INAPP_CONFIGRATION, "com.pridalio.iap.appId", true),
    MOBILL_CONFIG_MARKET(Category.INAPP_CONFIGRATION, "com.pridalio.iap.market", true),
    MOBILL_CONFIG_SERVER(Category.INAPP_CONFIGRATION, "com.pridalio.iap.server", false),
    MOBILL_CONFIG_LOG_VISIBLE(Category.INAPP_CONFIGRATION, "com.pridalio.iap.logVisible", false),
    MOBILL_CONFIG_USER_CHANNEL(Category.INAPP_CONFIGRATION, "com.pridalio.iap.userChannel", false);

    enum Category {
        PERMISSION, INAPP_CONFIGRATION
    }

    private final Category type;
    private final String name;
    /**
     * Only the two permissions, the app id and the market are true; the server phase, log
     * visibility and user channel may be absent.
     */
    private final boolean required;

    InAppConfigurationType(Category type, String name, boolean required) {
        this.type = type;
        this.name = name;
        this.required = required;
    }

    Category getType() {
        return type;
    }

    String getName() {
        return name;
    }

    boolean isRequired() {
        return required;
    }
}
