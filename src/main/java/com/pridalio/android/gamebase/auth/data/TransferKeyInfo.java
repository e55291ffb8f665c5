package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A key that moves the account to another device, and when it was made and expires (epoch milliseconds).
 */
public class TransferKeyInfo extends ValueObject {
    public String transferKey;
    /**
     * Both dates are epoch milliseconds; zero when the JSON omits them.
     */
    public long regDate;
    public long expireDate;
}
