package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

/**
 * What the server tells a starting game: its status, a maintenance if one is on, customer-service
 * contacts, the IdPs it may log in with and the heartbeat interval.
 */
public class LaunchingInfo extends ValueObject {
    private LaunchingStatus status;
    private LaunchingMaintenanceInfo maintenance;
    private String csInfo;
    private String csUrl;
    /**
     * Values are gson's untyped results: maps, lists, strings, and numbers as Double.
     */
    private Map<String, Object> idpInfo;
    /**
     * Milliseconds; zero when the server sends none.
     */
    private long heartbeatIntervalMillis;

    public LaunchingStatus getStatus() {
        return status;
    }

    public LaunchingMaintenanceInfo getMaintenance() {
        return maintenance;
    }

    public String getCsInfo() {
        return csInfo;
    }

    public String getCsUrl() {
        return csUrl;
    }

    public Map<String, Object> getIdpInfo() {
        return idpInfo;
    }

    public long getHeartbeatIntervalMillis() {
        return heartbeatIntervalMillis;
    }
}
