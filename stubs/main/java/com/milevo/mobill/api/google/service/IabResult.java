package com.milevo.mobill.api.google.service;

/**
 * Part of the stand-in for the store's billing service on the device (see IabHelper): the store's answer,
 * a response code (0 OK, 1 user canceled, 3 billing unavailable, 4 item unavailable, 6 error / not paid,
 * 7 already owned, 8 not owned, -1005 the helper's "user canceled") and a message.
 */
public class IabResult {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ERROR = 6;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    static final int USER_CANCELED = -1005;

    private final int response;
    private final String message;

    /**
     * Keeps the message as given; the imitated class appends the response's description to it.
     */
    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isNotOwnedItem() {
        return response == ITEM_NOT_OWNED;
    }

    /** Consumed now, or not owned any more (consumed before). */
    public boolean isConsumeSuccess() {
        return isSuccess() || isNotOwnedItem();
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
