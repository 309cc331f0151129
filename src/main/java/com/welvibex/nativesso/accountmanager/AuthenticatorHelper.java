/*
 * Supports single sign-on through the Android AccountManager. It builds the option bundles sent to
 * the authenticator, runs a silent SSO that turns a cookie-based login into OAuth tokens, and
 * refreshes tokens kept in account user data. Silent SSO fetches the authorization URL with a
 * cookie, finds the redirect URI carrying a code in the reply, exchanges that code through AppAuth
 * and then adds an account before telling the caller. The cookie is the sid, or in China an
 * iPlanetDirectoryPro token first obtained by posting the sid as a bearer token. Token and
 * auth-state lookups read user data keyed by client ID, with an optional fallback to the first
 * client in a stored token map. All members are static, share only constant strings and report
 * through callbacks, some of them invoked from OkHttp worker threads.
 */
package com.welvibex.nativesso.accountmanager;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvibex.nativesso.AccountTypes;
import com.welvibex.nativesso.BaseCredential;
import com.welvibex.nativesso.ClientCredential;
import com.welvibex.nativesso.ClientEndpointsConfiguration;
import com.welvibex.nativesso.SSOAuthStateToken;
import com.welvibex.nativesso.SSOClientAuthentication;
import com.welvibex.nativesso.TokenStorage;
import com.welvibex.nativesso.lollipopconnection.HttpClientHelper;
import com.se.module.seidms.AuthentModule;
import com.se.module.seidms.helpers.EventDataHelper;
import com.se.module.seidms.helpers.SignatureHelper;
import com.se.module.seidms.profile.ProfileStorage;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless utility class: every member is static, and its only fields are the three constant
 * strings below.
 */
public class AuthenticatorHelper {
    private static final String TAG = "AuthenticatorHelper";
    /**
     * Serves both as log text and as the error field of the AuthorizationException for several
     * silent SSO failures, with the exception message or response text as the description.
     */
    private static final String SILENT_SSO_FAILED_ERROR = "SilentSSO request failed ";
    /**
     * This text must occur in an HTML body before getSSOResponseRedirectUrl searches it for a
     * script redirect at all.
     */
    private static final String REDIRECT_ON_LOAD_KEY = "redirectOnLoad";

    /**
     * Used by the second refreshToken overload. On success the bundle holds the account name and
     * type, the new access token as KEY_AUTHTOKEN, the serialized auth state and the stored
     * endpoints JSON. On failure the code is always 0 and the message is a fixed text, a JSON
     * parse message or the exception's errorDescription.
     */
    public interface OnRefreshTokenReceivedCallback {
        void onRefreshTokenReceivedCallback(Bundle bundle);
        void onErrorRefreshTokenCallback(int errorCode, String errorMessage);
    }

    /**
     * AuthState may be null when the user declined the account addition, or it failed.
     */
    public interface OnSilentSsoPerformedCallback {
        /**
         * Inside this class the callbacks of the request helpers always receive a non-null
         * AuthState, with an AuthorizationException on failure. Only the caller's callback of
         * performSilentSSOAndSaveAccount is ever given null.
         */
        void onSilentSsoPerformed(AuthState authState);
    }

    /**
     * One of the two is called for each createNewAccount call: saved when the AccountManager
     * future yields a result, denied on cancellation, I/O or authenticator errors.
     */
    public interface OnAccountSavedCallback {
        void onAccountSaved();
        void onAccountDenied();
    }

    /**
     * Receives either a token with a null exception, or a null token with an exception of type
     * TYPE_OAUTH_AUTHORIZATION_ERROR and code 0.
     */
    public interface OnIPlanetDirectoryTokenReceivedCallback {
        void onIPlanetDirectoryTokenReceived(String iPlanetDirectoryToken, AuthorizationException e);
    }

    /**
     * Reads the account type from resources, so the type is fixed per app build.
     */
    public static Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(AccountTypes.getAccountType(context.getResources()));
        // Takes the first account the AccountManager lists for that type, or null when there is
        // none; further accounts of the same type are ignored.
        return accounts.length != 0 ? accounts[0] : null;
    }

    /**
     * The client ID of the last authorization request is passed as the authTokenType. authState
     * must hold a last authorization response. The Handler is created on the calling thread, which
     * therefore needs a Looper. A cancelled request, or one that fails with an I/O or authenticator
     * error, ends in onAccountDenied.
     */
    public static void createNewAccount(final AuthState authState, final ClientEndpointsConfiguration endpointsConfiguration,
                                        final BaseCredential clientCredentials, final Context context, Activity activity,
                                        final OnAccountSavedCallback savedCallback) {
        AccountManager accountManager = AccountManager.get(context);
        final String accountType = AccountTypes.getAccountType(context.getResources());
        final String clientId = authState.getLastAuthorizationResponse().request.clientId;
        // The activity serves as the Context when there is one (the silent SSO of the authenticator
        // has none), so signatures and the app name come from its package.
        Bundle options = getAddAccountBundle(endpointsConfiguration, authState, clientCredentials,
                activity != null ? activity : context);
        // No required features are passed. The callback is posted to a Handler on the calling
        // thread, and a non-null activity lets the AccountManager launch any authenticator screen
        // itself.
        accountManager.addAccount(accountType,clientId,null,options,activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // The result is ready by the time the callback runs, so this does not
                            // block. Its bundle is not inspected, so any returned result counts as
                            // a saved account.
                            future.getResult();
                            savedCallback.onAccountSaved();
                        }
                        catch (OperationCanceledException e) {
                            savedCallback.onAccountDenied();
                            Log.e(TAG, "Failed to create new account for the account manager"+ Arrays.toString(e.getStackTrace()));
                        }
                        catch (IOException | AuthenticatorException e) {
                            Log.e(TAG, "Failed to create new account for the account manager"+ Arrays.toString(e.getStackTrace()));
                            savedCallback.onAccountDenied();
                        }
                    }
                }, new Handler());
    }

    /**
     * Packs what the authenticator needs to create the account: the serialized AuthState with its
     * tokens, the endpoints and client credentials as JSON, the security option, and the signing
     * signatures and display name of the context's package. refreshToken in this class reads
     * KEY_CLIENT_ENDPOINTS from user data and KEY_OPTIONS_CLIENT_CREDENTIALS from its options, so
     * a renamed key breaks both sides.
     */
    public static Bundle getAddAccountBundle(final ClientEndpointsConfiguration endpointsConfiguration,
                                             final AuthState authState, BaseCredential clientCredentials,
                                             final Context context) {
        Bundle options = new Bundle();
        // The serialized state includes the last authorization response and any tokens, so the
        // authenticator receives the complete AppAuth state.
        options.putString("KEY_CLIENT_AUTH_STATE", authState.jsonSerializeString());
        options.putString("KEY_CLIENT_ENDPOINTS", endpointsConfiguration.jsonSerialize().toString());
        options.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", clientCredentials.jsonSerialize().toString());
        // Every bundle built in this class sets this option to the same value.
        options.putString("KEY_OPTION_SECURITY", "safe");
        // putStringArrayList only accepts an ArrayList, so the signatures returned for the package
        // are copied into one.
        options.putStringArrayList("KEY_SIGNATURES",
                new ArrayList<>(SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context)));
        // The label comes from the package of the passed context; createNewAccount passes the
        // activity when it has one.
        options.putString("EXTRA_CLIENT_APP_NAME", getClientAppName(context));
        return options;
    }

    /**
     * Same credentials, security option, app name and signature entries as the add-account bundle,
     * but without auth state, endpoints or an action code.
     */
    public static Bundle getSilentSsoBundle(
            ClientCredential clientCredentials,
            Context context
    ) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", clientCredentials.jsonSerialize().toString());
        bundle.putString("KEY_OPTION_SECURITY", "safe");
        bundle.putString("EXTRA_CLIENT_APP_NAME", getClientAppName(context));
        bundle.putStringArrayList("KEY_SIGNATURES",
                new ArrayList<>(
                        SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context)
                ));
        return bundle;
    }

    /**
     * Action code 3 with no client credentials, auth state or endpoints; only the security option,
     * app name and signatures are added.
     */
    public static Bundle getTokenBundle(Context context) {
        Bundle options = new Bundle();
        options.putInt("KEY_OPTION_ACTION", 3);
        options.putString("KEY_OPTION_SECURITY", "safe");
        options.putString("EXTRA_CLIENT_APP_NAME", getClientAppName(context));
        options.putStringArrayList("KEY_SIGNATURES",
                new ArrayList<>(SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context)));
        return options;
    }

    /**
     * Action code 2 plus the client credentials JSON. refreshToken reads the same key from its
     * options when the stored data holds no credentials.
     */
    public static Bundle getRefreshTokenBundle(ClientCredential clientCredentials, Context context) {
        Bundle options = new Bundle();
        options.putInt("KEY_OPTION_ACTION", 2);
        options.putString("KEY_OPTIONS_CLIENT_CREDENTIALS", clientCredentials.jsonSerialize().toString());
        options.putString("KEY_OPTION_SECURITY", "safe");
        options.putStringArrayList("KEY_SIGNATURES",
                new ArrayList<>(SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context)));
        options.putString("EXTRA_CLIENT_APP_NAME", getClientAppName(context));
        return options;
    }

    /**
     * Action code 4 with only the security option, signatures and app name.
     */
    public static Bundle getLogoutBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_OPTION_ACTION", 4);
        bundle.putString("KEY_OPTION_SECURITY", "safe");
        bundle.putStringArrayList("KEY_SIGNATURES",
                new ArrayList<>(
                        SignatureHelper.INSTANCE.getApplicationSignature(context.getPackageName(), context)
                ));
        bundle.putString("EXTRA_CLIENT_APP_NAME", getClientAppName(context));
        return bundle;
    }

    /**
     * An AuthState with no authorization response and the given exception, so
     * getAuthorizationException reports the failure and no tokens are present.
     */
    private static AuthState createAuthStateWithError(AuthorizationException authEx) {
        return new AuthState(null, authEx);
    }

    /**
     * TokenRequest fields are final, so a copy is rebuilt field by field with scope set to null,
     * which leaves the scope parameter out of the token request. Every other field is carried
     * over, additional parameters included, and the grant type stays that of the source request,
     * for example authorization_code for a code exchange.
     */
    public static TokenRequest removeScope(TokenRequest tokenRequest, AuthorizationServiceConfiguration configuration) {
        return new TokenRequest.Builder(configuration, tokenRequest.clientId)
                .setAdditionalParameters(tokenRequest.additionalParameters)
                .setAuthorizationCode(tokenRequest.authorizationCode)
                .setClientId(tokenRequest.clientId)
                .setCodeVerifier(tokenRequest.codeVerifier)
                .setNonce(tokenRequest.nonce)
                .setConfiguration(tokenRequest.configuration)
                .setGrantType(tokenRequest.grantType)
                .setRedirectUri(tokenRequest.redirectUri)
                .setRefreshToken(tokenRequest.refreshToken)
                .setScope(null)
                .build();
    }

    /**
     * Tries to sign the user in without UI, then stores the result as an account. The sid plays
     * two roles. Outside China it is sent as a cookie on the authorization request. In China it is
     * first posted as a bearer token to obtain an iPlanetDirectoryPro token, which then becomes
     * the cookie. The callback gets an AuthState holding an exception on any failure, the
     * token-bearing AuthState once the account is saved, or null when the account is refused.
     */
    public static void performSilentSSOAndSaveAccount(
            String sid,
            BaseCredential clientCredentials,
            final ClientEndpointsConfiguration endpointsConfiguration,
            final Context context,
            @Nullable
            final Activity activity,
            @Nullable
            final OnSilentSsoPerformedCallback callback
    ) {
        // Only the authorization and token endpoints are set; no discovery document is fetched.
        AuthorizationServiceConfiguration authServiceConfiguration =
                new AuthorizationServiceConfiguration(
                        Uri.parse(endpointsConfiguration.getAuthorizationEndpoint()),
                        Uri.parse(endpointsConfiguration.getTokenEndpoint()));

        // A code-flow request. AppAuth's builder generates the state, nonce and PKCE code
        // verifier, and the later token exchange takes the verifier from this request.
        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        authServiceConfiguration,
                        clientCredentials.getClientId(),
                        ResponseTypeValues.CODE,
                        Uri.parse(clientCredentials.getRedirectUrl()));

        // Only the China flow asks for a scope; elsewhere the request carries none.
        if (endpointsConfiguration.isChina()) {
            authRequestBuilder.setScope("openid profile uid web");
        }

        final AuthorizationRequest authRequest = authRequestBuilder.build();
        // Each completion handler below disposes this service, once the token exchange has
        // finished or the China directory token could not be had.
        final AuthorizationService authorizationService = HttpClientHelper.getAuthorizationService(context);

        if (endpointsConfiguration.isChina()) {
            getIPlanetDirectoryPro(endpointsConfiguration.getAuthority(),sid, new OnIPlanetDirectoryTokenReceivedCallback() {
                @Override
                public void onIPlanetDirectoryTokenReceived(String iPlanetDirectoryToken, AuthorizationException ex) {
                    // Getting the directory token failed, so nothing was sent to the authorization
                    // endpoint. Only the service is disposed and the error passed on, possibly
                    // from an OkHttp worker thread.
                    if (ex != null) {
                        authorizationService.dispose();
                        if (callback != null) {
                            // The wrapped directory error reaches the caller like any other silent
                            // SSO failure.
                            callback.onSilentSsoPerformed(createAuthStateWithError(ex));
                        }
                    } else {
                        AuthenticatorHelper.runChinaSilentSsoResponse(
                                authorizationService,
                                authRequest,
                                iPlanetDirectoryToken,
                                clientCredentials,
                                new OnSilentSsoPerformedCallback() {
                                    @Override
                                    public void onSilentSsoPerformed(AuthState authState) {
                                        // Disposed first, so neither the error return nor the
                                        // account creation below leaves the service open.
                                        authorizationService.dispose();
                                        if (authState.getAuthorizationException() != null) {
                                            // Authentication process error
                                            if (callback != null) {
                                                callback.onSilentSsoPerformed(authState);
                                            }
                                            return;
                                        }
                                        // The account is created with the same endpoints and
                                        // credentials that produced the tokens, and its outcome
                                        // decides what the caller receives.
                                        createNewAccount(authState,
                                                endpointsConfiguration, clientCredentials, context, activity,
                                                new OnAccountSavedCallback() {
                                                    @Override
                                                    public void onAccountSaved() {
                                                        if (callback != null) {
                                                            callback.onSilentSsoPerformed(authState);
                                                        }
                                                    }

                                                    @Override
                                                    public void onAccountDenied() {
                                                        if (callback != null) {
                                                            // Tokens were obtained but the account was refused,
                                                            // and the caller learns this only as null, not as an
                                                            // error state.
                                                            callback.onSilentSsoPerformed(null);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                }
            });
        } else {
            // Outside China the sid itself is the cookie, and callSSORequest may follow script
            // redirects before a code is found.
            AuthenticatorHelper.runSilentSsoResponse(
                    authorizationService, authRequest, sid, clientCredentials,
                    new OnSilentSsoPerformedCallback() {
                        @Override
                        public void onSilentSsoPerformed(AuthState authState) {
                            // Same disposal rule as the China branch: once per silent SSO, after
                            // the exchange outcome is known.
                            authorizationService.dispose();
                            if (authState.getAuthorizationException() == null) {
                                // Authentication process OK
                                createNewAccount(authState, endpointsConfiguration, clientCredentials, context, activity,
                                        new OnAccountSavedCallback() {
                                            @Override
                                            public void onAccountSaved() {
                                                if (callback != null) {
                                                    callback.onSilentSsoPerformed(authState);
                                                }
                                            }

                                            @Override
                                            public void onAccountDenied() {
                                                if (callback != null) {
                                                    // As in the China branch, a refused account is
                                                    // reported as null even though the token exchange
                                                    // succeeded.
                                                    callback.onSilentSsoPerformed(null);
                                                }
                                            }
                                        });
                            } else {
                                // Authentication process error
                                if (callback != null) {
                                    callback.onSilentSsoPerformed(authState);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Exchanges the given token for an iPlanetDirectoryPro token with an empty POST to a fixed
     * REST path under the authority, sending the token as bearer authorization. The callback runs
     * on an OkHttp worker thread.
     */
    public static void getIPlanetDirectoryPro(final String authority, final String accessToken, final OnIPlanetDirectoryTokenReceivedCallback callback) {
        OkHttpClient okHttpClient = HttpClientHelper.getDefaultOkHttpClient();
        // OkHttp requires a body for POST, so a zero-length one is supplied; the Content-Length
        // header states the same length explicitly.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);
        okHttpClient
                .newCall(new Request.Builder()
                        .method("POST", requestBody)
                        .addHeader("Content-Length", "0")
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .url(authority + "/services/apexrest/oauth2iplanet")
                        .build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // A network failure, cancellation or timeout is reported with code 0 and
                        // the IOException attached as root cause.
                        callback.onIPlanetDirectoryTokenReceived(
                                null,
                                new AuthorizationException(
                                        AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                        0,
                                        "Error while exchanging access the token to iPlanetDirectoryPro",
                                        e.getMessage(),
                                        null,
                                        e)
                        );
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {
                        // The HTTP status is not checked. Any reply whose body is JSON with an
                        // iPlanetDirectoryPro field succeeds, and any other body, error pages
                        // included, ends in the catch below.
                        try {
                            // string() reads the whole body and closes it, so no separate close is
                            // needed.
                            String body = response.body().string();
                            JSONObject json = new JSONObject(body);
                            // getString throws JSONException when the field is absent, and the
                            // catch reports that like an unreadable body.
                            String iPlanetDirectoryPro = json.getString("iPlanetDirectoryPro");
                            callback.onIPlanetDirectoryTokenReceived(iPlanetDirectoryPro, null);
                        } catch (JSONException | IOException e) {
                            callback.onIPlanetDirectoryTokenReceived(
                                    null,
                                    new AuthorizationException(
                                            AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                            0,
                                            "Error while exchanging access the token to iPlanetDirectoryPro",
                                            e.getMessage(),
                                            null,
                                            e)
                            );
                        }
                    }
                });
    }

    /**
     * China counterpart of runSilentSsoResponse. It makes a single GET of the authorization URL
     * with the directory token as cookie and follows no script redirects. The callback URI is
     * taken either from a redirect's location header or from a match in the page. The code found
     * is exchanged for tokens, with scope removed from both the parsed response and the token
     * request.
     */
    private static void runChinaSilentSsoResponse(
            final AuthorizationService authorizationService,
            final AuthorizationRequest authRequest,
            final String iPlanetDirectoryToken,
            final BaseCredential clientCredentials,
            final OnSilentSsoPerformedCallback ssoPerformedCallback) {
        // The redirect URI is the text searched for in the reply, so it must match what the server
        // writes byte for byte.
        final String redirectUri = clientCredentials.getRedirectUrl();
        // toUri yields the full authorization URL, with client ID, redirect URI, state, nonce,
        // PKCE challenge and any scope as query parameters.
        Request request = new Request.Builder()
                .addHeader("Cookie", "iPlanetDirectoryPro=" + iPlanetDirectoryToken)
                .url(authRequest.toUri().toString())
                .build();
        HttpClientHelper.getDefaultOkHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Only the IOException's message goes into the error; unlike the catch
                        // further down, no root cause is attached.
                        Log.e(TAG, "SilentSSO request failure: "+Arrays.toString(e.getStackTrace()));
                        ssoPerformedCallback.onSilentSsoPerformed(
                                createAuthStateWithError(
                                        new AuthorizationException(
                                                AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                0,
                                                SILENT_SSO_FAILED_ERROR,
                                                e.getMessage(),
                                                null, null)));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            String redirectResponseString;
                            // The body can only be read once, keep it for the error message
                            String body = null;
                            // For 300, 301, 302, 303, 307 and 308 replies the Location header is
                            // taken as the callback URI with no check of its prefix. A missing
                            // header gives null and the not-found error below.
                            if (response.isRedirect()) {
                                redirectResponseString = response.header("location");
                            } else {
                                if (!response.isSuccessful()) {
                                    // Closing releases the connection. code() and toString() below
                                    // read only the status line, so they still work after close.
                                    response.close();
                                    ssoPerformedCallback.onSilentSsoPerformed(
                                            createAuthStateWithError(
                                                    new AuthorizationException(
                                                            AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                            response.code(),
                                                            "Silent SSO request failed",
                                                            response.toString(),
                                                            null, null)));
                                    // The callback has already been told of the failure.
                                    return;
                                }
                                // The redirect URI is used as pattern text as is, and the match
                                // then runs over URL characters, ending on one that is not
                                // trailing punctuation. For redirect com.app:/cb and page text
                                // href="com.app:/cb?code=abc&state=xy" the match is
                                // com.app:/cb?code=abc&state=xy, stopping at the quote.
                                String regex = redirectUri + "?[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
                                body = response.body().string();
                                Matcher m = Pattern.compile(regex).matcher(body);
                                if (m.find()) {
                                    // Only the first match in the page counts.
                                    redirectResponseString = m.toMatchResult().group();
                                } else {
                                    redirectResponseString = null;
                                }
                            }
                            if (redirectResponseString == null) {
                                if (body == null) {
                                    // In the redirect case the body was not read yet, so it is
                                    // read here just for the error description.
                                    body = response.body().string();
                                }
                                ssoPerformedCallback.onSilentSsoPerformed(
                                        createAuthStateWithError(
                                                new AuthorizationException(
                                                        AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                        0,
                                                        "Silent SSO failed Matches not found for redirectUri ["+redirectUri+"] ",
                                                        "Not found redirectUri ["+redirectUri+"] while Silent SSO in body:\n"+body,
                                                        null,
                                                        null)));
                                return;
                            }
                            // fromUri reads the code, state and other query parameters of the
                            // matched URI; setScope(null) discards any scope it carried.
                            AuthorizationResponse authResponse =
                                    new AuthorizationResponse.Builder(authRequest)
                                            .fromUri(Uri.parse(redirectResponseString))
                                            .setScope(null)
                                            .build();
                            // With no code in the URI, the description is its error parameter when
                            // present, else the response's status line text.
                            if (authResponse.authorizationCode == null) {
                                String additionalErrorDescription = authResponse.additionalParameters.containsKey("error") ?
                                        authResponse.additionalParameters.get("error") : response.toString();
                                ssoPerformedCallback.onSilentSsoPerformed(
                                        createAuthStateWithError(
                                                new AuthorizationException(
                                                        AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                        response.code(),
                                                        SILENT_SSO_FAILED_ERROR,
                                                        additionalErrorDescription,
                                                        null, null)));
                                // As above: the error was already reported.
                                return;
                            }
                            // The client secret and authentication type decide how the token
                            // endpoint call authenticates the client.
                            ClientAuthentication clientAuthentication =
                                    SSOClientAuthentication.getClientAuthentication(
                                            clientCredentials.getClientSecret(),
                                            clientCredentials.getClientAuthenticationType()
                                    );
                            // The exchange request takes the code, the redirect URI and the PKCE
                            // verifier from the authorization request; removeScope then strips any
                            // scope.
                            TokenRequest tokenRequest = removeScope(authResponse.createTokenExchangeRequest(),
                                    authRequest.configuration);
                            authorizationService.performTokenRequest(
                                    tokenRequest,
                                    clientAuthentication,
                                    new AuthorizationService.TokenResponseCallback() {
                                        @Override
                                        public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                                            if (response != null) {
                                                Log.d(TAG, "SilentSSO exchange token success ");
                                            } else if (ex != null) {
                                                Log.e(TAG, "SilentSSO exchange token failed: "+ Arrays.toString(ex.getStackTrace()));
                                            }
                                            // Success and failure both come back as one AuthState,
                                            // built from the authorization response, the token
                                            // response and the exception; the caller judges which
                                            // it was.
                                            ssoPerformedCallback.onSilentSsoPerformed(
                                                    new AuthState(authResponse, response, ex));
                                        }
                                    }
                            );
                        } catch (Exception e) {
                            // The failures reported above return before this; it reports the
                            // rest, such as a page that could not be read.
                            Log.e(TAG, SILENT_SSO_FAILED_ERROR);
                            ssoPerformedCallback.onSilentSsoPerformed(
                                    createAuthStateWithError(
                                            new AuthorizationException(
                                                    AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                    0,
                                                    SILENT_SSO_FAILED_ERROR,
                                                    e.getMessage(),
                                                    null, e)));
                        }
                    }
                });
    }

    /**
     * Non-China entry point: a GET of the authorization URL with the sid cookie, handed to
     * callSSORequest, which may follow script redirects.
     */
    private static void runSilentSsoResponse(
            final AuthorizationService authorizationService,
            final AuthorizationRequest authRequest,
            final String sid,
            final BaseCredential clientCredentials,
            final OnSilentSsoPerformedCallback callback) {
        Request request = new Request.Builder()
                .addHeader("Cookie", "sid=" + sid)
                .url(authRequest.toUri().toString())
                .build();
        callSSORequest(authorizationService, authRequest, sid, clientCredentials, callback, request);
    }

    /**
     * Parses the endpoints JSON and delegates. A JSON error is logged to the module bus and
     * returned inside an SSOAuthStateToken, with nothing stored.
     */
    public static SSOAuthStateToken authStateToSSOAuthState(
            Context context,
            AuthState authState,
            String endpointsJson
    ) {
        try {
            ClientEndpointsConfiguration endpointsConfiguration =
                    ClientEndpointsConfiguration.jsonDeserialize(endpointsJson);
            return authStateToSSOAuthState(context, authState, endpointsConfiguration);
        } catch ( JSONException e ) {
            SEBusLog.logError(TAG, "" + e.getMessage(), AuthentModule.getInstance());
            return new SSOAuthStateToken(e);
        }

    }

    /**
     * On an authorization error only the state-changed event is emitted, with an empty extra map,
     * and an error token is returned; nothing is stored. On success a cookie for the endpoints and
     * the three tokens are written to shared preferences. When an ID token exists, its profile is
     * stored too.
     */
    public static SSOAuthStateToken authStateToSSOAuthState(
            Context context,
            AuthState authState,
            ClientEndpointsConfiguration endpoints
    ) {
        Map<String, Object> extra = new HashMap<>();
        if (authState.getAuthorizationException() != null) {
            EventDataHelper.generateAuthStateChangedEvent(extra, authState);
            return new SSOAuthStateToken(authState.getAuthorizationException());
        }
        SSOAuthStateToken ssoAuthStateToken =
                new SSOAuthStateToken(authState.getAccessToken(),
                        authState.getIdToken(),
                        authState.getRefreshToken());
        ProfileStorage.storeCIAMCookieIntoSharedPreferences(context, endpoints, "/", 0, true);
        ProfileStorage.storeTokenIntoSharedPreferences(context, ssoAuthStateToken);
        String idToken = ssoAuthStateToken.getIdToken();
        if (idToken != null)
            extra = ProfileStorage.storeProfileIntoCIAMSharedPreferences(idToken, context);
        EventDataHelper.generateAuthStateChangedEvent(extra, authState);
        return ssoAuthStateToken;
    }

    /**
     * Looks up the cached access token and the auth-state JSON separately, each with its own
     * token-storage fallback. Returns null when no auth state is found; otherwise returns a bundle
     * whose KEY_AUTHTOKEN may still be null. The endpoints JSON comes from the caller, not from
     * user data.
     */
    public static Bundle getTokenFromAccountManager(
            Account account,
            String clientId,
            String endpointsJson,
            AccountManager accountManager,
            Boolean shouldUseTokenStorage
    ) {
        Log.d(TAG, "getTokenFromAccountManager ");
        String authToken = getAuthToken(account, clientId, accountManager, shouldUseTokenStorage);
        AccountManagerData accountManagerData =
                getAuthState(account, clientId, accountManager, shouldUseTokenStorage);
        // getAuthState gives null only when the token storage JSON cannot be parsed; that case and
        // an empty state both count as unauthorized here.
        String authState = (accountManagerData != null) ? accountManagerData.authState : "";
        Bundle bundle = null;
        if (!TextUtils.isEmpty(authState)) {
            bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            bundle.putString("KEY_CLIENT_AUTH_STATE", authState);
            bundle.putString("KEY_CLIENT_ENDPOINTS", endpointsJson);
        }
        Log.d(TAG, "getTokenFromAccountManager complete");
        return bundle;
    }

    /**
     * Refresh for an AccountAuthenticatorResponse. Missing state or bad JSON is reported at once;
     * the refresh outcome is reported later from the token request callback. Credentials come from
     * token storage when the fallback found them, otherwise from options.
     */
    protected static Bundle refreshToken(
            final AccountManager accountManager, final Account account, String clientId,
            final AccountAuthenticatorResponse response,
            Bundle options,
            final Context context)
    {
        // The result of checkSignatures switches on the token-storage fallback in getAuthState;
        // when it is false, only the requested client ID is looked up.
        boolean shouldUseTokenStorage = Authenticator.checkSignatures(context, options);
        AccountManagerData accountManagerData =
                getAuthState(account, clientId,accountManager, shouldUseTokenStorage);
        // Endpoints are read here so they can be echoed unchanged in the result bundle.
        final String endpoint = accountManager.getUserData(account, "KEY_CLIENT_ENDPOINTS");
        String authState = accountManagerData != null ? accountManagerData.authState : "";
        if (TextUtils.isEmpty(authState)) {
            Log.e(TAG, "refreshToken: Application is not authorized");
            response.onError(0, "AuthenticatorHelper:Application is not authorized");
            return null;
        }

        ClientCredential clientCredentials;
        final AuthState authStateObject;
        try {
            // Stored credentials exist only on the fallback path; a direct lookup leaves them
            // null, and the caller's options supply them.
            if (accountManagerData.baseCredentialsJson == null) {
                clientCredentials = ClientCredential.jsonDeserialize(
                        options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")
                );
            } else {
                clientCredentials = ClientCredential.jsonDeserialize(accountManagerData.baseCredentialsJson);
            }
            // The stored state must be AppAuth's serialized JSON; anything else fails here and is
            // reported with code 0.
            authStateObject = AuthState.jsonDeserialize(authState);
        } catch (JSONException e) {
            response.onError(0, e.getMessage());
            return null;
        }

        // The client ID under which the state was actually found, which is the first stored one on
        // the fallback path, is passed as the authTokenType for the storage update.
        refreshTokenAndUpdateStorage(
                authStateObject, context, account, accountManagerData.clientID, clientCredentials,
                new Authenticator.OnTokenRefreshedCallback() {
                    @Override
                    public void onTokenRefreshed(AuthState authState) {
                        if (authState.getAuthorizationException() != null) {
                            // Only the errorDescription is passed on, always with code 0.
                            response.onError(0, authState.getAuthorizationException().errorDescription);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            bundle.putString(AccountManager.KEY_AUTHTOKEN, authState.getAccessToken());
                            bundle.putString("KEY_CLIENT_AUTH_STATE", authState.jsonSerializeString());
                            bundle.putString("KEY_CLIENT_ENDPOINTS", endpoint);
                            response.onResult(bundle);
                        }
                    }
                });
        // Always null; the outcome only ever goes through response.
        return null;
    }

    /**
     * Same steps as the overload above, but results and errors go to an
     * OnRefreshTokenReceivedCallback instead of an AccountAuthenticatorResponse; keep both in step
     * when changing either.
     */
    protected static Bundle refreshToken(
            final AccountManager accountManager,
            final Account account,
            String clientId,
            final OnRefreshTokenReceivedCallback callback,
            Bundle options,
            final Context context
    ) {
        boolean shouldUseTokenStorage = Authenticator.checkSignatures(context, options);
        AccountManagerData accountManagerData =
                getAuthState(account, clientId,accountManager, shouldUseTokenStorage);
        final String endpoint = accountManager.getUserData(account, "KEY_CLIENT_ENDPOINTS");
        String authState = accountManagerData != null ? accountManagerData.authState : "";
        if (TextUtils.isEmpty(authState)) {
            Log.e(TAG, "refreshToken: Application is not authorized");
            // Reported synchronously on the calling thread, before any network work starts.
            callback.onErrorRefreshTokenCallback(0, "AuthenticatorHelper:Application is not authorized");
            return null;
        }

        ClientCredential clientCredentials;
        AuthState authStateObject;
        try {
            if (accountManagerData.baseCredentialsJson == null) {
                clientCredentials = ClientCredential.jsonDeserialize(
                        options.getString("KEY_OPTIONS_CLIENT_CREDENTIALS")
                );
            } else {
                clientCredentials = ClientCredential.jsonDeserialize(accountManagerData.baseCredentialsJson);
            }
            authStateObject = AuthState.jsonDeserialize(authState);
        } catch (JSONException e) {
            callback.onErrorRefreshTokenCallback(0, e.getMessage());
            return null;
        }

        refreshTokenAndUpdateStorage(
                authStateObject, context, account, accountManagerData.clientID, clientCredentials,
                new Authenticator.OnTokenRefreshedCallback() {
                    @Override
                    public void onTokenRefreshed(AuthState authState) {
                        if (authState.getAuthorizationException() != null) {
                            callback.onErrorRefreshTokenCallback(0, authState.getAuthorizationException().errorDescription);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                            bundle.putString(AccountManager.KEY_AUTHTOKEN, authState.getAccessToken());
                            bundle.putString("KEY_CLIENT_AUTH_STATE", authState.jsonSerializeString());
                            bundle.putString("KEY_CLIENT_ENDPOINTS", endpoint);
                            callback.onRefreshTokenReceivedCallback(bundle);
                        }
                    }
                });
        // Always null; the refreshed bundle arrives only through callback.
        return null;
    }

    /* Force the refresh token, update the caller and callback the new access token */
    protected static void refreshTokenAndUpdateStorage(
            @NonNull final AuthState authState,
            @NonNull final Context context,
            final Account account,
            String authTokenType,
            @NonNull BaseCredential clientCredentials,
            @NonNull final Authenticator.OnTokenRefreshedCallback callback
    ) {
        // Refresh for both refreshToken overloads: builds a scope-free refresh request from the
        // stored state, sends it with the client's authentication, and on success writes the
        // updated state back to user data before calling back. A new service is created for each
        // refresh.
        AuthorizationService authorizationService = HttpClientHelper.getAuthorizationService(context);
        // Marks the state as needing a refresh, regardless of the access token's expiry.
        authState.setNeedsTokenRefresh(true);
        // Like the code exchange, the refresh request is sent without a scope.
        TokenRequest tokenRefreshRequest = AuthenticatorHelper.removeScope(
                authState.createTokenRefreshRequest(),
                authState.getAuthorizationServiceConfiguration());
        // The client secret and authentication type come from the same credentials used for the
        // original exchange.
        authorizationService.performTokenRequest(tokenRefreshRequest,
                SSOClientAuthentication.getClientAuthentication(clientCredentials.getClientSecret(),
                        clientCredentials.getClientAuthenticationType()),
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        // The result is folded into the same AuthState object the caller passed
                        // in, which is then persisted and handed back.
                        authState.update(tokenResponse, ex);
                        if (ex == null) {
                            // User data is written only when there is no error; the callback below
                            // runs either way.
                            Authenticator.updateUserData(context, account, authTokenType, authState);
                        }
                        callback.onTokenRefreshed(authState);
                    }
                });
        authorizationService.dispose();
    }

    /**
     * Reads the app's label for display; the fixed text this application is used when the package
     * info cannot be found.
     */
    private static String getClientAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch ( PackageManager.NameNotFoundException ignored ) { }

        return (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "this application");
    }

    /**
     * Peeks the cached token for the client ID without contacting the authenticator. When that is
     * empty and token storage is enabled, the token of the first client ID in the
     * KEY_TOKEN_STORAGE JSON is peeked instead. A JSON failure is logged and the original empty
     * result returned.
     */
    public static String getAuthToken(Account account, String clientId, AccountManager accountManager, Boolean shouldUseTokenStorage){
        Log.d(TAG, "get AuthToken using authTokenType provided");
        String authToken = accountManager.peekAuthToken(account, clientId);
        if(shouldUseTokenStorage && TextUtils.isEmpty(authToken)) {
            Log.d(TAG, "no AuthToken found for "+ clientId +", try to use tokenStorage");
            String tokenStorage = accountManager.getUserData(account, "KEY_TOKEN_STORAGE");
            try {
                String firstClientId = TokenStorage.jsonDeserialize(tokenStorage).getFirstStoredClientId();
                Log.d(TAG, "Token storage user data found, client ID : " + firstClientId);
                // May still be null when the first stored client has no cached token.
                authToken = accountManager.peekAuthToken(account, firstClientId);
            } catch (JSONException e) {
                Log.e(TAG, "getAuthToken : Application is not authorized"+e);
            }
        }
        return authToken;
    }

    /**
     * When the state under the client ID is non-empty, or token storage is disabled, returns it
     * wrapped with that client ID and no credentials. Otherwise reads KEY_TOKEN_STORAGE, takes the
     * first stored client ID and returns that client's state together with its credentials JSON
     * from the token map. Null is returned only on a JSONException.
     */
    public static AccountManagerData getAuthState(Account account, String clientId, AccountManager accountManager, Boolean shouldUseTokenStorage){
        Log.d(TAG, "getAuthState using authState String provided");
        String authState = accountManager.getUserData(account, clientId);
        AccountManagerData accountManagerData = null;
        if(shouldUseTokenStorage && TextUtils.isEmpty(authState)) {
            Log.d(TAG, "no authState String found for "+ clientId +", try to use tokenStorage");
            String tokenStorage = accountManager.getUserData(account, "KEY_TOKEN_STORAGE");
            try {
                TokenStorage tokenStorageJson = TokenStorage.jsonDeserialize(tokenStorage);
                String firstClientId = tokenStorageJson.getFirstStoredClientId();
                String baseCredentialsJson = tokenStorageJson.getTokensMap()
                                .get(firstClientId + "_KEY_OPTIONS_CLIENT_CREDENTIALS");
                Log.d(TAG, "Token storage user data found, client ID : " + firstClientId);
                // The state may still be null or empty if the first stored client has no user
                // data; callers treat that as unauthorized.
                String firstClientIdAuthState = accountManager.getUserData(account, firstClientId);
                accountManagerData = new AccountManagerData(firstClientIdAuthState, null, firstClientId, baseCredentialsJson);
            } catch (JSONException e) {
                Log.e(TAG, "getAuthState : Application is not authorized"+e);
            }
        } else {
            // No fallback: the state is returned as found, possibly null or empty, with no
            // credentials JSON.
            accountManagerData = new AccountManagerData(authState, null, clientId, null);
        }
        return accountManagerData;
    }

    /**
     * Sends one silent SSO request and handles its reply. A non-2xx status fails. A page
     * containing the redirect URI yields a code for the token exchange. A page without it but with
     * a script redirect leads to a new request to that URL through this same method. Each hop is
     * its own enqueued call sharing one service and one callback.
     */
    private static void callSSORequest(
           final AuthorizationService authorizationService,
           final AuthorizationRequest authorizationRequest,
           final String sid,
           final BaseCredential clientCredentials,
           final OnSilentSsoPerformedCallback ssoPerformedCallback,
           Request req) {
        OkHttpClient okHttpClient = HttpClientHelper.getDefaultOkHttpClient();
        final String redirectUri = clientCredentials.getRedirectUrl();
        okHttpClient.newCall(req)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e(TAG, "SilentSSO request failure: "+Arrays.toString(e.getStackTrace()));
                        // Network failure on any hop ends the whole chain with this error.
                        ssoPerformedCallback.onSilentSsoPerformed(
                                createAuthStateWithError(
                                        new AuthorizationException(
                                                AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                0,
                                                SILENT_SSO_FAILED_ERROR,
                                                e.getMessage(),
                                                null, null)));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        try {
                            // isSuccessful covers only 200 to 299, so unlike the China path a
                            // redirect status counts as failure here.
                            if (!response.isSuccessful()) {
                                // code() and toString() below read only the status line and still
                                // work after the close.
                                response.close();
                                ssoPerformedCallback.onSilentSsoPerformed(
                                        createAuthStateWithError(
                                                new AuthorizationException(
                                                        AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                        response.code(),
                                                        SILENT_SSO_FAILED_ERROR,
                                                        response.toString(),
                                                        null, null)));
                                // The error was already reported.
                                return;
                            } else {
                                Log.d(TAG, "SilentSSO response received");
                                // Same pattern as in runChinaSilentSsoResponse: the first text
                                // starting with the redirect URI and running over URL characters.
                                String regex = redirectUri + "?[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
                                String body = response.body().string();
                                Pattern p = Pattern.compile(regex);
                                Matcher m = p.matcher(body);
                                if (m.find()) {
                                    Log.d(TAG, "Silent SSO callback received");
                                    String redirectResponseString = m.toMatchResult().group();
                                    // Unlike the China path, setScope(null) is not applied here;
                                    // any scope is dropped later by removeScope on the token
                                    // request.
                                    AuthorizationResponse authResponse =
                                            new AuthorizationResponse.Builder(authorizationRequest)
                                                    .fromUri(Uri.parse(redirectResponseString))
                                                    .build();
                                    // With no code, the description is the URI's error parameter
                                    // when present, else the response's status line text.
                                    if (authResponse.authorizationCode == null) {
                                        String additionalErrorDescription = authResponse.additionalParameters.containsKey("error") ?
                                                authResponse.additionalParameters.get("error") : response.toString();
                                        ssoPerformedCallback.onSilentSsoPerformed(
                                                createAuthStateWithError(
                                                        new AuthorizationException(
                                                                AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                                response.code(),
                                                                SILENT_SSO_FAILED_ERROR,
                                                                additionalErrorDescription,
                                                                null, null)));
                                        // The error was already reported.
                                        return;
                                    }
                                    ClientAuthentication clientAuthentication =
                                            SSOClientAuthentication.getClientAuthentication(
                                                    clientCredentials.getClientSecret(),
                                                    clientCredentials.getClientAuthenticationType()
                                            );
                                    // The exchange request takes the code, the redirect URI and
                                    // the PKCE verifier from the original authorization request.
                                    TokenRequest tokenRequest = authResponse.createTokenExchangeRequest();
                                    tokenRequest = removeScope(tokenRequest, authorizationRequest.configuration);
                                    authorizationService.performTokenRequest(
                                            tokenRequest,
                                            clientAuthentication,
                                            new AuthorizationService.TokenResponseCallback() {
                                                @Override
                                                public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                                                    if (response != null) {
                                                        Log.d(TAG, "SilentSSO exchange token success ");
                                                    } else {
                                                        Log.e(TAG, "SilentSSO exchange token failed: "+ Arrays.toString(ex.getStackTrace()));
                                                    }
                                                    // The AuthState combines the authorization response
                                                    // with the token response or error, for the caller
                                                    // to judge.
                                                    ssoPerformedCallback.onSilentSsoPerformed(
                                                            new AuthState(authResponse, response, ex));
                                                }
                                            }
                                    );
                                } else {
                                    // No callback URI in the page, so a script redirect is looked
                                    // for; this only happens when the page contains
                                    // redirectOnLoad.
                                    String redirectLocation = AuthenticatorHelper.getSSOResponseRedirectUrl(body);
                                    if (redirectLocation != null) {
                                        Request req = new Request.Builder()
                                                .url(redirectLocation)
                                                .build();
                                        String authorizationHost =
                                                authorizationRequest.configuration.authorizationEndpoint.getHost();
                                        // The sid cookie goes only to the authorization host,
                                        // compared without regard to case; a redirect to any other
                                        // host is requested with no cookie.
                                        if (req.url().host().equalsIgnoreCase(authorizationHost)) {
                                            req = req.newBuilder()
                                                    .addHeader("Cookie", "sid=" + sid)
                                                    .build();
                                        }
                                        // Continues the chain asynchronously with the same
                                        // service, sid and callback.
                                        callSSORequest(authorizationService, authorizationRequest, sid, clientCredentials, ssoPerformedCallback, req);
                                    } else {
                                        // No callback URI and no script redirect ends the chain,
                                        // with the whole page in the error description.
                                        Log.d(TAG, "Matches not found for redirectUri ["+redirectUri+"] while Silent SSO in body:\n"+body);
                                        ssoPerformedCallback.onSilentSsoPerformed(
                                                createAuthStateWithError(
                                                        new AuthorizationException(
                                                                AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                                0,
                                                                "Silent SSO failed Matches not found for redirectUri ["+redirectUri+"] ",
                                                                "Matches not found for redirectUri ["+redirectUri+"] while Silent SSO in body:\n"+body,
                                                                null,
                                                                null
                                                        )
                                                )
                                        );
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The failures reported above return before this; it reports the
                            // rest: a page that could not be read, a script redirect that is no
                            // absolute URL, or another error.
                            Log.e(TAG, SILENT_SSO_FAILED_ERROR+ Arrays.toString(e.getStackTrace()));
                            // Carries the exception as root cause, with its message as the
                            // description.
                            ssoPerformedCallback.onSilentSsoPerformed(
                                    createAuthStateWithError(
                                            new AuthorizationException(
                                                    AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                                                    0,
                                                    SILENT_SSO_FAILED_ERROR,
                                                    e.getMessage(),
                                                    null, e)));
                        }
                    }
                });
    }

    /**
     * Parses the HTML body to retrieve the URL to return to to continue the silent SSO
     * @param body the HTML body to parse
     * @return the url to retry the silentSSO, null if none is found
     */
    public static String getSSOResponseRedirectUrl(String body) {
        // A null body, or one without redirectOnLoad, gives null before any pattern work.
        if (body == null || !body.contains(REDIRECT_ON_LOAD_KEY)) return null;
        Log.d(TAG, "getSSOResponseRedirectUrl body : " + body);
        // Captures everything between window.location.replace( plus any opening quotes and the
        // last '); on the same line, since the dot does not cross line breaks and (.*) is greedy.
        // For window.location.replace('/next?x=1'); the result is /next?x=1. Request.Builder
        // rejects that as not absolute, and callSSORequest's catch turns the rejection into an
        // error.
        Pattern p = Pattern.compile("window.location.replace\\('*(.*)'\\);");
        Matcher m = p.matcher(body);
        if (m.find()) {
            // Group 1 holds the captured text without the surrounding quotes and parentheses.
            return m.toMatchResult().group(1);
        } else {
            return null;
        }
    }

}
