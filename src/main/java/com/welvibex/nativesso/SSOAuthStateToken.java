package com.welvibex.nativesso;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welvibex.nativesso.exeptions.SSOServiceException;

import java.io.Serializable;

/**
 * <p>
 * {@link com.welvibex.nativesso.SSOAuthStateToken} exposes this class "public readonly" fields.
 * <p>
 * In order to extract public fields from {@link com.welvibex.nativesso.SSOAuthStateToken} you must
 * use a method similar to {@code fromExtras(intent.getExtras());} example, which performs
 * all the necessary checks to disassemble the information bundle.
 */
public class SSOAuthStateToken implements Serializable {

    /**
     * Serializable so the token can travel in Bundles under NativeSSO.ARG_AUTH_STATE.
     */
    private String accessToken, idToken, refreshToken;

    /**
     * A null exception marks success. Each constructor sets either the tokens or the exception,
     * never both.
     */
    private SSOServiceException exception;

    public SSOAuthStateToken(String accessToken, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.exception = null;
    }

    public SSOAuthStateToken(Exception e) {
        this.accessToken = null;
        this.idToken = null;
        this.refreshToken = null;
        this.exception = SSOServiceException.fromException(e);
    }

    public SSOAuthStateToken(SSOServiceException ex) {
        this.accessToken = null;
        this.idToken = null;
        this.refreshToken = null;
        this.exception = ex;
    }

    /**
     * Get method for the bundled {@link SSOAuthStateToken}.
     * This method should be used for retrieving the current SSO authentication state.
     * The extras that are passed as a parameter should contain the logged user auth
     * information.
     *
     * @param extras the {@link Bundle} parameter containing the new authentication information
     * @return a {@link SSOAuthStateToken} wrapper instance that holds the loggedin user auth state
     */
    static public SSOAuthStateToken fromExtras(@Nullable Bundle extras) {
        // Never returns null: a missing bundle or a missing entry becomes a failed token. A stored
        // value of another Serializable type throws ClassCastException.
        if (extras == null)
            return new SSOAuthStateToken(SSOServiceException.generalEx("Bundle is null", null));

        SSOAuthStateToken authenticationState = (SSOAuthStateToken) extras.getSerializable(NativeSSO.ARG_AUTH_STATE);

        return authenticationState == null ?
                new SSOAuthStateToken(SSOServiceException.generalEx("Bundle contains malformed SSOAuthStateToken", null)) :
                authenticationState;
    }

    public String getAccessToken() {
        // A failed token returns null from every token getter.
        if (!isSuccess()) return null;
        return accessToken;
    }

    public String getIdToken() {
        if (!isSuccess()) return null;
        return idToken;
    }

    public String getRefreshToken() {
        if (!isSuccess()) return null;
        return refreshToken;
    }

    public SSOServiceException getException() {
        return exception;
    }

    public boolean isSuccess() {
        return this.exception == null;
    }


    @Override
    public String toString() {
        return "SSOAuthStateToken{" +
                "accessToken='" + accessToken + '\'' +
                ", exception=" + exception +
                '}';
    }
}
