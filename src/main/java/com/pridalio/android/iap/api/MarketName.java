/*
 * String constants for market identifiers, grouped in a source-only annotation type.
 */
package com.pridalio.android.iap.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MarketName {

    String MARKET_GG = "GG";

    String MARKET_TS = "TS";

    String MARKET_ONESTORE = "ONESTORE";
}
