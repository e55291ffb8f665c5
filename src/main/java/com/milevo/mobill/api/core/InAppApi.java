package com.milevo.mobill.api.core;

/**
 * Paths of the MOBILL server's API, below InAppConfiguration.getAPIHost(); %s is the market id or the app id.
 */
enum InAppApi {
    RESERVE("/v1/reserve/%s"),
    VERIFY("/v1/verify/%s"),
    MULTIPLE_VERIFY("/v1/verify/multiple/%s"),
    /**
     * RESERVE, VERIFY, MULTIPLE_VERIFY and QUERY_ITEMS need one argument formatted in; the others
     * are complete paths.
     */
    QUERY_PURCHASES("/v1/purchases/incomplete"),
    CONSUME("/v1/consume"),
    QUERY_ITEMS("/v1/items/%s"),
    LOG("/v1/log");

    private final String uri;

    InAppApi(String uri) {
        this.uri = uri;
    }

    String getUri() {
        return uri;
    }
}
