package com.milevo.mobill.api.google.util;

import com.milevo.mobill.api.google.service.IabResult;

/**
 * Part of the stand-in for the store's billing service on the device (see service/IabHelper): a failed
 * synchronous store query.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    public IabException(IabResult result) {
        super(result.toString());
    }
}
