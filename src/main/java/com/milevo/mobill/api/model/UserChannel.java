package com.milevo.mobill.api.model;

/**
 * The channel a user came through; sent to the server by name.
 */
public enum UserChannel {
    /**
     * Sent by name, so renaming the constant changes what the server receives.
     */
    GF
}
