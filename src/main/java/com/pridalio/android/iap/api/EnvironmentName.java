/*
 * Names accepted by HttpIapClient.getEnvironment; the annotation itself is kept only in source.
 */
package com.pridalio.android.iap.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface EnvironmentName {

    String ENV_ALPHA = "ALPHA";

    String ENV_BETA = "BETA";

    String ENV_REAL = "REAL";
}
