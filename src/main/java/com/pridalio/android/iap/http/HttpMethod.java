package com.pridalio.android.iap.http;

/**
 * This class defines several HTTP method.
 *
 */
public final class HttpMethod {
    /**
     * Compared against the request method by exact, case-sensitive string match.
     */
    public static final String GET = "GET";
    /**
     * Upper case, like the method names HTTP itself uses.
     */
    public static final String POST = "POST";

    private HttpMethod() {
        // Empty.
    }
}
