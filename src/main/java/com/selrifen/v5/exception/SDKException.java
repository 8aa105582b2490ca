package com.selrifen.v5.exception;

/**
 * Thrown when the SDK is set up wrongly (a manifest key missing). Unchecked, so configure can be
 * called from code that declares nothing.
 */
public class SDKException extends RuntimeException {
    public enum EXCEPTION_TYPE {
        GamotaAPIKeyException, AppsflyerKeyException, GamotaFacebookAppIDException
    }

    public SDKException(String message) {
        super(message);
    }
}
