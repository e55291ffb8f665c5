/*
 * Holds a user that can change: either field may be set at construction or later, and the other
 * then stays null.
 */
package com.milevo.mobill.api.model;

import android.text.TextUtils;

/**
 * The user the purchases are made for, and the channel the user came through.
 */
public class UserSession {
    private String userId;
    private UserChannel userChannel;

    public UserSession(String userId) {
        this.userId = userId;
    }

    public UserSession(UserChannel userChannel) {
        this.userChannel = userChannel;
    }

    public UserSession(UserChannel userChannel, String userId) {
        this.userChannel = userChannel;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserChannel getUserChannel() {
        return userChannel;
    }

    public void setUserChannel(UserChannel userChannel) {
        this.userChannel = userChannel;
    }

    /**
     * A null or empty userId counts as unregistered, even when a channel is set.
     */
    public boolean isRegisteredUser() {
        return !TextUtils.isEmpty(userId);
    }
}
