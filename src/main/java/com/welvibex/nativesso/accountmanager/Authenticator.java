/*
 * Android account authenticator that keeps one account of its type and stores per-client data in
 * that account's user data. addAccount saves a client's AuthState under its client ID, its access
 * token as the auth token of type client ID, the endpoints JSON, and a KEY_TOKEN_STORAGE map of
 * client IDs to tokens. getAuthToken reads KEY_OPTION_ACTION and hands refresh, read and silent
 * SSO to AuthenticatorHelper, or revokes every stored refresh token and removes the account.
 * Whether a caller may reuse the stored session depends on checkSignatures, which compares the
 * KEY_SIGNATURES list in the options with this app's own signatures.
 */
package com.welvibex.nativesso.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.se.module.seidms.helpers.SignatureHelper;
import com.welvibex.nativesso.ClientCredential;
import com.welvibex.nativesso.ClientEndpointsConfiguration;
import com.welvibex.nativesso.IdTokenHelper;
import com.welvibex.nativesso.TokenStorage;
import com.welvibex.nativesso.lollipopconnection.HttpClientHelper;

import net.openid.appauth.AuthState;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The app's own account authenticator: it keeps each client's AuthState in the account's user
 * data, so that apps of one signer share a session.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    public interface OnTokenRefreshedCallback {
        void onTokenRefreshed(AuthState authState);
    }

    private static final String TAG = "Authenticator";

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
        // A caller that sends no options, or no KEY_SIGNATURES list, counts as a different signer,
        // so the method returns false instead of failing.
        ArrayList<String> callerSignatures = options != null ? options.getStringArrayList("KEY_SIGNATURES") : null;
        if (callerSignatures == null) {
            return false;
        }
        // One shared signature is enough: with caller ["A", "B"] and own ["B"], the loop returns
        // true on the second entry.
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
        // The AuthState is stored under the client ID itself, so revokeTokensAndRemoveAccount can
        // find it by walking the keys of the token storage.
        accountManager.setUserData(account, clientId, authState.jsonSerializeString());
        accountManager.setAuthToken(account, clientId, authState.getAccessToken());
        TokenStorage tokenStorage;
        // If the stored storage does not parse as JSON, a new TokenStorage takes its place and is
        // written back below, instead of the update failing.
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

    /**
     * Stores a signed-in client (authTokenType is its client ID) in the account of this type,
     * which is created for the user named in the ID token when there is none yet.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        try {
            // A malformed AuthState fails here, before any account is created or changed, and the
            // catch below answers with ERROR_CODE_BAD_ARGUMENTS.
            AuthState authState = AuthState.jsonDeserialize(options.getString("KEY_CLIENT_AUTH_STATE"));
            Account[] accounts = accountManager.getAccountsByType(accountType);
            // Only one account of the type is used. An existing first account is reused, and only
            // a new account is named from the ID token's display name.
            Account account = accounts.length != 0 ? accounts[0]
                    : new Account(IdTokenHelper.getDisplayName(authState.getIdToken()), accountType);
            if (accounts.length == 0) {
                // The account is created with no password and no initial user data. Everything is
                // set by the calls that follow.
                accountManager.addAccountExplicitly(account, null, null);
            }
            // One endpoints entry per account, overwritten by every client that is added.
            accountManager.setUserData(account, "KEY_CLIENT_ENDPOINTS", options.getString("KEY_CLIENT_ENDPOINTS"));
            updateUserData(mContext, account, authTokenType, authState);
            // This re-read has to come after updateUserData. If the storage were read before it,
            // the write below would overwrite the storage and drop the token that updateUserData
            // has just added.
            TokenStorage tokenStorage = TokenStorage.jsonDeserialize(accountManager.getUserData(account, "KEY_TOKEN_STORAGE"));
            // The credentials share the token map under a derived key. For client "app" the key is
            // "app_KEY_OPTIONS_CLIENT_CREDENTIALS".
            tokenStorage.addToken(authTokenType + "_KEY_OPTIONS_CLIENT_CREDENTIALS",
                    options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS"));
            accountManager.setUserData(account, "KEY_TOKEN_STORAGE", tokenStorage.jsonSerializeString());
            // A bundle with the account name and type is the success answer. Errors use
            // errorBundle instead.
            return accountBundle(account);
        } catch (JSONException e) {
            return errorBundle(AccountManager.ERROR_CODE_BAD_ARGUMENTS, e.getMessage());
        }
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * KEY_OPTION_ACTION 2 refreshes the client's tokens, 3 reads them, 4 revokes them and removes
     * the account. With no action, the client's stored state, or for a client with none a silent
     * SSO from the session already stored.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        // This is the endpoints JSON that addAccount stored. It is shared by every client of the
        // account.
        String endpointsJson = accountManager.getUserData(account, "KEY_CLIENT_ENDPOINTS");
        // The signature check runs before the dispatch. Action 3 passes it to the helper, and the
        // default path needs it before it tries silent SSO.
        boolean sameSigner = checkSignatures(mContext, options);
        // A missing action reads as 0 and takes the default branch.
        switch (options.getInt("KEY_OPTION_ACTION", 0)) {
            case 2:
                return AuthenticatorHelper.refreshToken(accountManager, account, authTokenType, response, options, mContext);
            case 3:
                Bundle token = AuthenticatorHelper.getTokenFromAccountManager(account, authTokenType, endpointsJson,
                        accountManager, sameSigner);
                // When the helper finds nothing, the bare account bundle is returned. It carries
                // no token.
                return token != null ? token : accountBundle(account);
            case 4:
                return revokeTokensAndRemoveAccount(accountManager, account, endpointsJson);
            default:
                // The default path first looks for the client's own stored token with the
                // signature flag off. Only when none is found does it try silent SSO, which itself
                // requires a matching signer.
                Bundle stored = AuthenticatorHelper.getTokenFromAccountManager(account, authTokenType, endpointsJson,
                        accountManager, false);
                return stored != null ? stored : silentSso(response, account, options, endpointsJson, sameSigner);
        }
    }

    /**
     * Signs the client in with the session of the first client stored, for callers of the same
     * signer; the answer comes through the response.
     */
    private Bundle silentSso(final AccountAuthenticatorResponse response, final Account account, Bundle options,
                             final String endpointsJson, boolean sameSigner) {
        String tokenStorage = AccountManager.get(mContext).getUserData(account, "KEY_TOKEN_STORAGE");
        // Sharing needs a matching signer, some stored tokens and stored endpoints. Without all
        // three it answers at once with ERROR_CODE_BAD_AUTHENTICATION.
        if (!sameSigner || tokenStorage == null || endpointsJson == null) {
            return errorBundle(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "No session to share with this client");
        }
        try {
            // The shared session is the storage's first stored access token. It is combined with
            // the caller's own credentials from the options. A NoSuchElementException or
            // JSONException from this setup ends in the error bundle of the catch.
            AuthenticatorHelper.performSilentSSOAndSaveAccount(
                    TokenStorage.jsonDeserialize(tokenStorage).getFirstStoredAccessToken(),
                    ClientCredential.jsonDeserialize(options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")),
                    ClientEndpointsConfiguration.jsonDeserialize(endpointsJson),
                    mContext, null, authState -> {
                        // A missing AuthState or one that carries an authorization exception is
                        // reported as BAD_AUTHENTICATION through the response.
                        if (authState == null || authState.getAuthorizationException() != null) {
                            response.onError(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, "Silent SSO failed");
                        } else {
                            // The result hands back the token, the serialized AuthState and the
                            // endpoints, so the caller gets everything addAccount takes.
                            Bundle result = accountBundle(account);
                            result.putString(AccountManager.KEY_AUTHTOKEN, authState.getAccessToken());
                            result.putString("KEY_CLIENT_AUTH_STATE", authState.jsonSerializeString());
                            result.putString("KEY_CLIENT_ENDPOINTS", endpointsJson);
                            response.onResult(result);
                        }
                    });
            // Returning null tells AccountManager that the answer will come later through the
            // response.
            return null;
        } catch (JSONException | NoSuchElementException e) {
            return errorBundle(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, e.getMessage());
        }
    }

    /**
     * Revokes the refresh token of every client stored, then removes the account, which ends the
     * session of every app that shares it. Runs on the authenticator's binder thread.
     */
    private Bundle revokeTokensAndRemoveAccount(AccountManager accountManager, Account account, String endpointsJson) {
        try {
            // Any JSON, I/O or runtime failure stops the remaining revocations and is only logged.
            // Removal of the account still follows.
            String revokeEndpoint = ClientEndpointsConfiguration.jsonDeserialize(endpointsJson).getRevokeEndpoint();
            OkHttpClient client = HttpClientHelper.getDefaultOkHttpClient();
            for (String clientId : TokenStorage.jsonDeserialize(
                    accountManager.getUserData(account, "KEY_TOKEN_STORAGE")).getTokensMap().keySet()) {
                String authState = accountManager.getUserData(account, clientId);
                // Keys in the token storage with no user data stored under them give a null
                // AuthState and are skipped.
                String refreshToken = authState == null ? null : AuthState.jsonDeserialize(authState).getRefreshToken();
                if (refreshToken != null) {
                    Request request = new Request.Builder()
                            .url(revokeEndpoint + "?token=" + Uri.encode(refreshToken)).build();
                    // This is a synchronous call, and the response is closed so its connection is
                    // released.
                    client.newCall(request).execute().close();
                }
            }
        } catch (JSONException | IOException | RuntimeException e) {
            Log.w(TAG, "Tokens not revoked: " + e);
        }
        // The removal comes after the loop because the loop reads each AuthState from this
        // account's user data, which removal would erase.
        accountManager.removeAccountExplicitly(account);
        return accountBundle(account);
    }

    private static Bundle accountBundle(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    private static Bundle errorBundle(int code, String message) {
        Bundle result = new Bundle();
        result.putInt(AccountManager.KEY_ERROR_CODE, code);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        return result;
    }

    /**
     * The label is the token type itself, that is, the client ID.
     */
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
        // No feature is reported, so every feature query answers false.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
