/*
 * Single checked exception for SSO failures, holding a numeric type code and a description beside
 * an optional cause. Static factories pick the type (general, autodiscovery, auth or browser not
 * found), while fromException(AuthorizationException) copies AppAuth's own type value, so type is
 * not limited to the four constants declared here.
 */
package com.welvibex.nativesso.exeptions;

import net.openid.appauth.AuthorizationException;

/**
 * To simplify Exception handling by merging {@link net.openid.appauth.AuthorizationException} and bypassed Exceptions into
 * single entity
 */
public class SSOServiceException extends Exception {
    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_AUTODISCOVERY_ERROR = 1;
    public static final int TYPE_AUTH_ERROR = 2;
    public static final int TYPE_BROWSER_NOT_FOUND = 3;

    /**
     * Compared against the TYPE_ constants by callers; see the note on fromException for values
     * beyond them.
     */
    public final int type;
    public final String errorDescription;

    public SSOServiceException(
            int type,
            String errorDescription,
            Throwable cause) {
        super(errorDescription, cause);
        this.type = type;
        this.errorDescription = errorDescription;
    }

    public static SSOServiceException fromException(AuthorizationException ex) {
        // The cause is left null, so the AppAuth exception is not chained.
        return new SSOServiceException(ex.type, ex.errorDescription, null);
    }

    public static SSOServiceException fromException(Exception ex) {
        // The description is the wrapped exception's message, which may be null.
        return new SSOServiceException(TYPE_GENERAL_ERROR, ex.getMessage(), ex);
    }

    public static SSOServiceException autodiscoveryEx(String errorDescription){
        return new SSOServiceException(TYPE_AUTODISCOVERY_ERROR, errorDescription, null);
    }

    public static SSOServiceException authEx(String errorDescription){
        return new SSOServiceException(TYPE_AUTH_ERROR, errorDescription, null);
    }

    public static SSOServiceException generalEx(String errorDescription, Throwable cause){
        return new SSOServiceException(TYPE_GENERAL_ERROR, errorDescription, cause);
    }

    public static SSOServiceException noBrowserEx(String errorDescription, Throwable cause){
        return new SSOServiceException(TYPE_BROWSER_NOT_FOUND, errorDescription, cause);
    }

    @Override
    public String toString(){
        // E.g. type 2 with "denied" gives SSOServiceException{type='2', errorDescription=denied}.
        return "SSOServiceException{" +
                "type=\'" + type +
                "\', errorDescription=" + errorDescription +
                "}";
    }

    public static final class GeneralExceptions {
        /**
         * One shared instance built when the class loads, so its stack trace points at class
         * initialization rather than at the place it is thrown.
         */
        public static final SSOServiceException USER_NOT_AUTHORIZED = generalEx("User is not authorized, or GET_ACCOUNT permission is not gained", null);
    }
}
