package com.milevo.mobill.api.core;

/**
 * Server phases, in order: BETA and REAL count as release (InAppConfigurationManager.isRelease).
 */
public enum InAppServer {
    /**
     * A null phase is treated as REAL by getAPIHost.
     */
    LOCAL, ALPHA, BETA, REAL
}
