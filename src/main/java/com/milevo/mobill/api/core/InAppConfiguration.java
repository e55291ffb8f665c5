package com.milevo.mobill.api.core;

import com.milevo.mobill.api.model.UserChannel;

/**
 * The SDK's settings, from the manifest meta-data or registered at run time.
 */
class InAppConfiguration {
    static long appId;
    static InAppMarket inAppMarket;
    static InAppServer server;
    static UserChannel channel;
    static boolean isDynamicallyRegisteredAppId;
    static boolean isDynamicallyRegisteredMarketId;
    static boolean isDynamicallyRegisteredServerPhase;

    private InAppConfiguration() {
    }

    /**
     * The MOBILL server of the server phase; the system property {@code pridalio.mobill.server.url},
     * when set, points every phase at another server (e.g. a local stand-in).
     */
    static String getAPIHost() {
        String host;
        // A null server phase falls back to REAL, the production host.
        switch (server == null ? InAppServer.REAL : server) {
            case LOCAL:
                host = "https://local-api.mobill.example";
                break;
            case ALPHA:
                host = "https://alpha-api.mobill.example";
                break;
            case BETA:
                host = "https://beta-api.mobill.example";
                break;
            default:
                host = "https://api.mobill.example";
                break;
        }
        // Read on every call, so setting the property at run time takes effect at the next
        // request, whatever the phase.
        return System.getProperty("pridalio.mobill.server.url", host);
    }
}
