package com.pridalio.android.gamebase.launching.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A maintenance: its page (pageTypeCode "URL"/"URL_PARAM" for an outside page, else the SDK's own), message
 * and times; the local dates are epoch milliseconds.
 */
public class LaunchingMaintenanceInfo extends ValueObject {
    private String url;
    private String pageTypeCode;
    private String message;
    /**
     * All dates are kept as the strings received; the local ones hold epoch milliseconds as text
     * and need parsing.
     */
    private String beginDate;
    private String endDate;
    private String timezone;
    private String localBeginDate;
    private String localEndDate;

    public String getUrl() {
        return url;
    }

    public String getPageTypeCode() {
        return pageTypeCode;
    }

    public String getMessage() {
        return message;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocalBeginDate() {
        return localBeginDate;
    }

    public String getLocalEndDate() {
        return localEndDate;
    }
}
