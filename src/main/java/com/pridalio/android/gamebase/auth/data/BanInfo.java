package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * Why and how long an account is banned ("TEMPORARY" with dates in epoch milliseconds, or "PERMANENT"),
 * with the customer-service contacts.
 */
public class BanInfo extends ValueObject {
    public String userId;
    /**
     * Empty rather than null by default, so string checks on it need no null test when the JSON
     * omits it.
     */
    public String banType = "";
    public long beginDate;
    public long endDate;
    public String message;
    public String csInfo;
    public String csUrl;
}
