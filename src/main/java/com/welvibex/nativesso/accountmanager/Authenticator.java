package com.welvibex.nativesso.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.se.module.seidms.helpers.SignatureHelper;
import com.welvibex.nativesso.TokenStorage;

import net.openid.appauth.AuthState;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own account authenticator: it keeps each client's AuthState in the account's user
 * data, so that apps of one signer share a session.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public interface OnTokenRefreshedCallback {
        void onTokenRefreshed(AuthState authState);
    }

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * True when the caller's signatures (KEY_SIGNATURES) share one with this app's: only then may
     * the caller use another client's stored session.
     */
    public static boolean checkSignatures(Context context, Bundle options) {
        ArrayList<String> callerSignatures = options != null ? options.getStringArrayList("KEY_SIGNATURES") : null;
        if (callerSignatures == null) {
            return false;
        }
        List<String> ownSignatures = SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context);
        for (String signature : callerSignatures) {
            if (ownSignatures.contains(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the client's AuthState, its access token as the auth token of type clientId, and the
     * token in KEY_TOKEN_STORAGE.
     */
    public static void updateUserData(Context context, Account account, String clientId, AuthState authState) {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.setUserData(account, clientId, authState.jsonSerializeString());
        accountManager.setAuthToken(account, clientId, authState.getAccessToken());
        TokenStorage tokenStorage;
        try {
            tokenStorage = TokenStorage.jsonDeserialize(accountManager.getUserData(account, "KEY_TOKEN_STORAGE"));
        } catch (JSONException e) {
            tokenStorage = new TokenStorage();
        }
        tokenStorage.addToken(clientId, authState.getAccessToken());
        accountManager.setUserData(account, "KEY_TOKEN_STORAGE", tokenStorage.jsonSerializeString());
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
