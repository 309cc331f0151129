/*
 * Fetches the account's stored auth state and endpoint configuration through AccountManager, and
 * gives the caller a session value, the name to send it under, and the parsed endpoints.
 * getSSOToken asks for a token with activity launch allowed, then parses the returned bundle in
 * the callback. For China configurations, a second asynchronous call exchanges the access token
 * for an iPlanetDirectoryPro value. Otherwise the access token itself is used, under "sid".
 */
package com.welvibex.nativesso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.welvibex.nativesso.accountmanager.AuthenticatorHelper;

import java.io.IOException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.json.JSONException;

class SSOUtils {
    /**
     * Key for the boolean getSSOToken adds to the getAuthToken options; the text matches
     * NativeSSO's field of the same name.
     */
    protected static String ALLOW_ACTIVITY_LAUNCH = "ALLOW_ACTIVITY_LAUNCH";

    static void getSSOToken(final Account mAccount, AccountManager mAccountManager, String clientId,
                            Activity activity, final onSSOTokenRetrieved callback) {

        // The options match those NativeSSO.getToken builds when launchActivity is true.
        Bundle options = AuthenticatorHelper.getTokenBundle(activity);
        options.putBoolean(ALLOW_ACTIVITY_LAUNCH, true);

        // The no-argument Handler binds the callback to the calling thread's Looper. So this must
        // run on a thread that has one, such as the main thread.
        mAccountManager.getAuthToken(mAccount,
                clientId,
                options,
                activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws the caught exceptions when the request is cancelled
                            // or the authenticator fails. Those errors reach onFailure unchanged.
                            final String clientState = future.getResult().getString("KEY_CLIENT_AUTH_STATE");

                            if (clientState == null) {
                                callback.onFailure(new Exception("Cannot find the auth state JSON"));
                                return;
                            }

                            final AuthState authState = AuthState.jsonDeserialize(clientState);

                            // Endpoints are checked only after the auth state parses. A malformed
                            // state therefore reports JSONException even when the endpoints are
                            // also missing.
                            final String encodedEndpoints = future.getResult().getString("KEY_CLIENT_ENDPOINTS");
                            if (encodedEndpoints == null) {
                                callback.onFailure(new Exception("Cannot find the client endpoints"));
                                return;
                            }

                            final ClientEndpointsConfiguration endpointsConfiguration =
                                    ClientEndpointsConfiguration.jsonDeserialize(encodedEndpoints);

                            if (endpointsConfiguration.isChina()){

                                // Errors from this exchange reach onFailure as the
                                // AuthorizationException it reports. Only a null error leads to
                                // onSuccess.
                                AuthenticatorHelper.getIPlanetDirectoryPro(endpointsConfiguration.getAuthority(), authState.getAccessToken(), new AuthenticatorHelper.OnIPlanetDirectoryTokenReceivedCallback() {
                                    @Override
                                    public void onIPlanetDirectoryTokenReceived(String iPlanetDirectoryPro, AuthorizationException e) {
                                        if (e != null){
                                            callback.onFailure(e);
                                            return;
                                        }

                                        callback.onSuccess(iPlanetDirectoryPro, "iPlanetDirectoryPro", endpointsConfiguration);
                                    }
                                });

                            } else {
                                callback.onSuccess(authState.getAccessToken(), "sid", endpointsConfiguration);

                            }
                        } catch (OperationCanceledException | IOException | AuthenticatorException | JSONException e) {
                            callback.onFailure(e);
                        }
                    }
                }, new Handler());
    }

    /**
     * onSuccess receives the session value, its name and the endpoints. NativeSSO uses the
     * endpoints to build the profile URLs.
     */
    public interface onSSOTokenRetrieved {
        void onSuccess(String sessionValue, String sessionName, ClientEndpointsConfiguration endpointsConfiguration);

        void onFailure(Exception e);
    }
}
