package com.welvibex.nativesso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.welvibex.nativesso.accountmanager.AuthenticatorHelper;
import com.welvibex.nativesso.activity.ProfileActivity;
import com.welvibex.nativesso.activity.ResultManagerActivity;
import com.welvibex.nativesso.exeptions.SSOServiceException;
import com.se.module.exception.SEModuleException;
import com.se.module.seidms.exception.SEAuthentModuleException;
import com.se.module.seidms.profile.ProfileStorage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * The {@link com.welvibex.nativesso.NativeSSO} class encapsulates the execution of
 * operations and steps necessary to manage the SSO login process,
 * configured with the given {@link ClientCredential}.
 *
 */
@SuppressWarnings("WeakerAccess,unused")
public class NativeSSO {

    /**
     * Bundle key under which an SSOAuthStateToken is stored; SSOAuthStateToken.fromExtras reads
     * the same key, so the two must stay equal.
     */
    public static final String ARG_AUTH_STATE = "ARG_AUTH_STATE";

    private static final String TAG = "NativeSSO";
    /**
     * Sentinel meaning no toolbar colour. As an ARGB int it equals 0xFFFFFFFF, opaque white, so
     * white passed as a colour is treated as no colour.
     */
    private static final int EMPTY_CUSTOM_TAB_COLOR = -1;

    private Context mContext;
    private ClientCredential mClientCredentials;
    /**
     * Option key put into every getAuthToken bundle; SSOUtils declares the same string for the
     * same purpose, so both must match.
     */
    protected String ALLOW_ACTIVITY_LAUNCH = "ALLOW_ACTIVITY_LAUNCH";


    public interface onEncodedUrlReceivedCallback {
        void onEncodedUrlReceived(@Nullable final String encodedUrl, @Nullable Exception e);
    }

    public interface OnTokenReceivedCallback {
        void onTokenReceived(@Nullable SSOAuthStateToken token);
    }

    public interface OnTokenRefreshedCallback {
        void onTokenRefreshed(SSOAuthStateToken token);
    }

    public interface OnTokenInvalidatedCallback {
        void onTokenInvalidated(boolean success, @Nullable Exception e);
    }

    public interface OnUserLoggedInCallback {
        void isUserLoggedIn(boolean status);
    }

    /**
     * <p>
     * The {@link NativeSSO} constructor creates an instance of the {@link NativeSSO}
     * that can be later used to execute the needed SSO steps which involve authentication.
     * The given credentials are stored in the {@link CredentialStorage}.
     *
     * @param context     The context used to start the SSO process.
     * @param credentials The credentials used for configuring the SSO process
     */
    public NativeSSO(Context context, ClientCredential credentials) {
        // Keeps the application context so this object does not retain the caller's Activity.
        mContext = context.getApplicationContext();
        this.mClientCredentials = credentials;
        CredentialStorage.init(credentials);
    }

    /**
     * True when this app's own package registered one of the AccountManager authenticator types.
     */
    private static boolean isAuthenticatorApplication(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        String packageName = context.getPackageName();
        AuthenticatorDescription[] types = accountManager.getAuthenticatorTypes();
        for (AuthenticatorDescription type : types) {
            if (type.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only API 23 to 25 can return true. There, it is true when this app is not itself an
     * authenticator and no account of the configured type is visible. Every other API level
     * returns false.
     */
    public static boolean isPermissionNeeded(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(AccountTypes.getAccountType(context.getResources()));

            final boolean authenticator = isAuthenticatorApplication(context);
            final boolean accountsEmpty = accounts.length == 0;

            return !authenticator && accountsEmpty;
        }

        return false;
    }

    /**
     * Triggers the SSO process for User authentication.
     *
     * @param requestCode the request code used by the calling {@link Activity} to differentiate
     *                    results lists from multiple startActivityForResult(android.content.Intent, int) calls
     */
    public void login(Activity activity, int requestCode) {
        login(activity, requestCode, EMPTY_CUSTOM_TAB_COLOR);
    }

    /**
     * Triggers the SSO process for User authentication.
     *
     * @param requestCode          the request code used by the calling {@link Activity} to differentiate
     *                             results lists from multiple startActivityForResult(android.content.Intent, int) calls
     * @param customTabToolbarColor the default toolbar color used for the loaded widget
     */
    public void login(Activity activity, int requestCode, int customTabToolbarColor) {
        login(activity, requestCode, customTabToolbarColor, null);
    }

    /**
     * Triggers the SSO process for User authentication.
     *
     * @param requestCode          the request code used by the calling {@link Activity} to differentiate
     *                             results lists from multiple startActivityForResult(android.content.Intent, int) calls
     * @param customTabToolbarColor the default toolbar color used for the loaded widget
     */
    public void login(Activity activity, int requestCode, int customTabToolbarColor, Map<String, String> additionalParameters) {
        // The result reaches the caller's onActivityResult under requestCode. additionalParameters
        // may be null, as the shorter overloads pass.
        Intent loginResultIntent = ResultManagerActivity.createLoginIntent(activity, customTabToolbarColor, mClientCredentials,
                additionalParameters);
        activity.startActivityForResult(loginResultIntent, requestCode);
    }


    /**
     * It execute a getToken process. Provides auth information in a {@link SSOAuthStateToken} object
     *
     * @param activity The link {@link Activity} to get the token from the {@link AccountManager}
     * @param callback     The initial callback to get the token
     */

    public void getToken(final Activity activity, final @NonNull OnTokenReceivedCallback callback) {
        getToken(activity, true, callback);
    }

    /**
     * It execute a getToken process. Provides auth information in a {@link SSOAuthStateToken} object
     *
     * @param activity The link {@link Activity} to get the token from the {@link AccountManager}
     * @param launchActivity Ask to launch a new activity to retrieve the token
     * @param callback     The initial callback to get the token
     */
    public void getToken(final Activity activity, final Boolean launchActivity, final @NonNull OnTokenReceivedCallback callback) {

        // With no account, profile data is cleared and the callback gets null without contacting
        // AccountManager.
        final Account account = AuthenticatorHelper.getAccount(mContext);
        if (account != null) {
            final AccountManager accountManager = AccountManager.get(mContext);

            final Bundle options = AuthenticatorHelper.getTokenBundle(mContext);
            // launchActivity is unboxed here, so a null Boolean throws NullPointerException.
            options.putBoolean(ALLOW_ACTIVITY_LAUNCH, launchActivity);

            final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        // Cancellation and unfinished state are only logged. For a cancelled
                        // request, getResult below throws OperationCanceledException, which the
                        // catch handles.
                        if (future.isCancelled()) {
                            Log.d(TAG, "access canceled");
                        }

                        if (!future.isDone()) {
                            Log.d(TAG, "the operation is not yet done !");
                        }

                        final Bundle bundle = future.getResult();
                        final String clientState = bundle.getString("KEY_CLIENT_AUTH_STATE");
                        final String encodedEndpoints = bundle.getString("KEY_CLIENT_ENDPOINTS");

                        // A result without auth state gives the callback a non-null token carrying
                        // an exception. AccountManager or JSON errors below give null instead, so
                        // callers that test for null see only the latter.
                        if (clientState == null) {
                            ProfileStorage.removeProfileData(mContext);
                            callback.onTokenReceived(new SSOAuthStateToken(SSOServiceException.fromException(
                                    new SEModuleException("Token null", "seidms", null))));
                        } else {
                            final AuthState authState = AuthState.jsonDeserialize(clientState);
                            callback.onTokenReceived(AuthenticatorHelper.authStateToSSOAuthState(mContext, authState, encodedEndpoints));
                        }
                    } catch (OperationCanceledException | IOException | AuthenticatorException | JSONException e) {
                        ProfileStorage.removeProfileData(mContext);
                        Log.d(TAG, "Unable to retrieve auth token! " + e.getMessage());
                        callback.onTokenReceived(null);
                    }
                }
            };

            // Without an Activity, the notifyAuthFailure overload is used with false and the
            // callback runs on the main looper. With an Activity, AccountManager may start the
            // authenticator's screen from it. new Handler() binds the callback to the calling
            // thread's Looper, so that path must be called from a Looper thread.
            if (activity == null) {
                accountManager.getAuthToken(account,
                        mClientCredentials.getClientId(),
                        options,
                        false,
                        accountCallback,
                        new Handler(mContext.getMainLooper()));
            } else {
                accountManager.getAuthToken(account,
                        mClientCredentials.getClientId(),
                        options,
                        activity,
                        accountCallback,
                        new Handler());
            }
        } else {
            ProfileStorage.removeProfileData(mContext);
            callback.onTokenReceived(null);
        }
    }



    /**
     * Handles the refresh token logic. Provides new auth information in a {@link SSOAuthStateToken} object
     *
     * @param callback The callback to receive the new token
     */
    public void refreshToken(Activity activity, @NonNull final OnTokenRefreshedCallback callback) {

        // Unlike getToken, every failure reaches the callback as a token carrying an exception,
        // never as null. Profile data is cleared in each failure case.
        final Account account = AuthenticatorHelper.getAccount(mContext);
        if (account != null) {
            final AccountManager accountManager = AccountManager.get(mContext);
            final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {

                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        final String clientState = future.getResult().getString("KEY_CLIENT_AUTH_STATE");
                        final String encodedEndpoints = future.getResult().getString("KEY_CLIENT_ENDPOINTS");

                        if (clientState == null) {
                            ProfileStorage.removeProfileData(mContext);
                            callback.onTokenRefreshed(new SSOAuthStateToken(SSOServiceException.fromException(
                                    new SEModuleException("Token null", "seidms", null))));
                        } else {
                            final AuthState authState = AuthState.jsonDeserialize(clientState);
                            final SSOAuthStateToken ssoAuthState = AuthenticatorHelper.authStateToSSOAuthState(mContext, authState, encodedEndpoints);
                            callback.onTokenRefreshed(ssoAuthState);
                        }
                    } catch (OperationCanceledException | IOException | AuthenticatorException | JSONException e) {
                        ProfileStorage.removeProfileData(mContext);
                        Log.w(TAG, "Unable to retrieve auth token while refreshing token");
                        callback.onTokenRefreshed(new SSOAuthStateToken(SSOServiceException.fromException(e)));
                    }
                }
            };

            // The refresh bundle is built from the credentials. The ALLOW_ACTIVITY_LAUNCH value
            // added below follows whether an Activity was given.
            final Bundle options = AuthenticatorHelper.getRefreshTokenBundle(mClientCredentials, mContext);


            // Same threading rule as getToken: no Activity means main looper, otherwise the
            // calling thread's Looper.
            if (activity == null) {
                options.putBoolean(ALLOW_ACTIVITY_LAUNCH, false);
                accountManager.getAuthToken(account, mClientCredentials.getClientId(),
                        options, false, accountCallback, new Handler(mContext.getMainLooper()));
            } else {
                options.putBoolean(ALLOW_ACTIVITY_LAUNCH, true);
                accountManager.getAuthToken(account, mClientCredentials.getClientId(),
                        options, activity, accountCallback, new Handler());
            }
        } else {
            ProfileStorage.removeProfileData(mContext);
            callback.onTokenRefreshed(
                    new SSOAuthStateToken(SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED));
        }
    }

    /**
     * Notifies the given callback whether a token could be obtained for the
     * current user (true) or not (false).
     *
     * @param callback the callback that will notify the client on the authentication status
     */
    public void isUserLoggedIn(Activity activity, @NonNull final OnUserLoggedInCallback callback) {
        // A null token, or one that carries an error instead of a session, reports false.
        getToken(activity, new OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(SSOAuthStateToken token) {
                callback.isUserLoggedIn(token != null && token.isSuccess());
            }
        });
    }

    public void showUserProfile(final Activity activity, final String redirectUrl) throws SSOServiceException {
        // Throws before any request when no account exists. Later failures only reach the log, not
        // the caller.
        final Account account = AuthenticatorHelper.getAccount(activity);
        if (account == null)
            throw SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED;

        final AccountManager accountManager = AccountManager.get(activity);
        SSOUtils.onSSOTokenRetrieved callback = new SSOUtils.onSSOTokenRetrieved() {
            @Override
            public void onSuccess(String sessionValue, String sessionName, ClientEndpointsConfiguration endpointsConfiguration) {
                // Static flag keeps a second profile page from opening while one is already shown.
                if (ProfileActivity.activityOpened) {
                    Log.d(TAG, "User profile webview already opened");
                    return;
                }
                String url = endpointsConfiguration.getUserProfileUrl(mClientCredentials.getApplicationName());
                // The intent is built from the application context but started from the given
                // Activity.
                Intent intent = ProfileActivity.createEditUserInfoIntent(mContext, url, sessionValue, sessionName, redirectUrl, mClientCredentials);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "FAILURE: " + e.toString());
            }

        };

        // sessionValue and sessionName come from SSOUtils. They are either the access token under
        // "sid" or a directory token for China endpoints.
        SSOUtils.getSSOToken(account, accountManager, mClientCredentials.getClientId(), activity, callback);

    }

    /**
     * Same flow as showUserProfile; only the URL taken from the endpoint configuration differs.
     */
    public void showUserProfileCompletion(final Activity activity, final String redirectUrl) throws SSOServiceException {

        final Account account = AuthenticatorHelper.getAccount(activity);
        if (account == null)
            throw SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED;

        final AccountManager accountManager = AccountManager.get(activity);
        SSOUtils.onSSOTokenRetrieved callback = new SSOUtils.onSSOTokenRetrieved() {
            @Override
            public void onSuccess(String sessionValue, String sessionName, ClientEndpointsConfiguration configuration) {
                if (ProfileActivity.activityOpened) {
                    Log.d(TAG, "Profile completion webview already opened");
                    return;
                }

                String userProfileCompletionUrl = configuration.getUserProfileCompletionUrl(mClientCredentials.getApplicationName());
                Intent intent = ProfileActivity.createEditUserInfoIntent(mContext, userProfileCompletionUrl, sessionValue, sessionName, redirectUrl, mClientCredentials);
                activity.startActivity(intent);
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "FAILURE: " + e.toString());
            }
        };
        SSOUtils.getSSOToken(account, accountManager, mClientCredentials.getClientId(), activity, callback);
    }

    /**
     * <p>
     * The {@link NativeSSO} method creates an Intent that triggers the
     * SSO logout process.
     *
     * @param requestCode the request code used by the calling {@link Activity} to differentiate
     *                    results lists from multiple startActivityForResult(android.content.Intent, int) calls
     */
    public void logout(Activity activity, int requestCode) {
        logout(activity, requestCode, EMPTY_CUSTOM_TAB_COLOR);
    }

    /**
     * <p>
     * The {@link NativeSSO} method creates an Intent that triggers the
     * SSO logout process.
     *
     * @param requestCode          the request code used by the calling {@link Activity} to differentiate
     *                             results lists from multiple startActivityForResult(android.content.Intent, int) calls
     * @param customTabColor the default toolbar color used for the loaded widget
     */
    public void logout(Activity activity, int requestCode, int customTabColor) {
        // The result reaches the caller's onActivityResult under requestCode.
        Intent logoutResultIntent = ResultManagerActivity.createLogoutIntent(mContext, customTabColor, mClientCredentials);
        activity.startActivityForResult(logoutResultIntent, requestCode);
    }

    public void revokeToken(final Activity activity, final OnTokenInvalidatedCallback callback,
                            final Handler handler) {
        // handler must be non-null, because the final outcome is posted to it. With no account,
        // the callback gets false and USER_NOT_AUTHORIZED at once.
        final Account account = AuthenticatorHelper.getAccount(mContext);
        if (account != null) {
            AccountManager accountManager = AccountManager.get(mContext);

            final Bundle options = new Bundle();
            options.putString("KEY_OPTION_SECURITY", "safe");

            accountManager.getAuthToken(account,
                    mClientCredentials.getClientId(),
                    options,
                    activity,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                final String clientStateJson = future.getResult().getString("KEY_CLIENT_AUTH_STATE");
                                final ClientEndpointsConfiguration endpointsConfiguration = ClientEndpointsConfiguration.jsonDeserialize(future.getResult().getString("KEY_CLIENT_ENDPOINTS"));
                                final AuthState clientState = AuthState.jsonDeserialize(clientStateJson);

                                // Revocation is a GET request with the access token as the token
                                // query parameter, appended as it stands.
                                final String revokeUrl = endpointsConfiguration.getRevokeEndpoint().concat("?token=").concat(clientState.getAccessToken());

                                NativeSSO.this.performRevokeTokenRequest(revokeUrl, callback, handler);
                            } catch (OperationCanceledException | IOException | AuthenticatorException | JSONException e) {
                                Log.e(TAG, "Failed to get the necessary information from the AccountManager" + Arrays.toString(e.getStackTrace()));
                                callback.onTokenInvalidated(false, e);
                            }
                        }
                    }, new Handler());
        } else {
            callback.onTokenInvalidated(false, SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED);
        }
    }


    private void performRevokeTokenRequest(String revokeUrl, final OnTokenInvalidatedCallback callback, final Handler handler) {
        // A new client is made per call. enqueue runs the request on OkHttp's own threads, so both
        // outcomes are posted to handler before reaching the callback.
        final OkHttpClient client = new OkHttpClient();

        final Request revokeRequest = new Request.Builder()
                .url(revokeUrl)
                .build();

        Call call = client.newCall(revokeRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTokenInvalidated(false, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only a 2xx answer means the token was revoked.
                final boolean revoked = response.isSuccessful();
                response.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTokenInvalidated(revoked, null);
                    }
                });
            }
        });
    }


    /**
     * The URL is built from the authorization endpoint in the stored configuration and the
     * accessToken argument, not the stored token. When openWebsite is true, the browser starts
     * before the callback receives the URL. Build errors, and no account, reach the callback with a
     * null URL.
     */
    public void sessionTransfer(final Activity activity, final String targetAppName, final String targetLinkUri, final String accessToken, final boolean openWebsite, final onEncodedUrlReceivedCallback callback) {

        final Account account = AuthenticatorHelper.getAccount(activity);
        if (account == null) {
            callback.onEncodedUrlReceived(null, SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED);
            return;
        }
        AccountManager accountManager = AccountManager.get(activity);

        AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    ClientEndpointsConfiguration endpointsConfiguration = ClientEndpointsConfiguration.jsonDeserialize(bundle.getString("KEY_CLIENT_ENDPOINTS"));

                    String authorizationEndpoint = endpointsConfiguration.getAuthorizationEndpoint();

                    String sessionTransferUrl = getSessionTransferUrl(targetAppName, targetLinkUri, accessToken, authorizationEndpoint);
                    Uri uri = Uri.parse(sessionTransferUrl);

                    if (openWebsite) {
                        Intent customIntent = NativeSSO.this.prepareCustomTabTransferSessionIntent(activity, uri);
                        activity.startActivity(customIntent);
                    }

                    callback.onEncodedUrlReceived(sessionTransferUrl, null);

                } catch (OperationCanceledException | IOException | AuthenticatorException | JSONException | SEAuthentModuleException e) {
                    Log.e(TAG, "Failed to get the necessary information from the AccountManager" + Arrays.toString(e.getStackTrace()));

                    callback.onEncodedUrlReceived(null, e);
                }
            }
        };

        Bundle tokenBundle = AuthenticatorHelper.getTokenBundle(activity);
        // new Handler() binds the result to the calling thread's Looper, so this must run on a
        // Looper thread.
        accountManager.getAuthToken(account, mClientCredentials.getClientId(), tokenBundle, activity, accountCallback, new Handler());
    }

    private Intent prepareCustomTabTransferSessionIntent(Context context, Uri uri) {
        final CustomTabManager customTabManager = new CustomTabManager(context);

        // BrowserSelector picks one installed browser. If none is found, ActivityNotFoundException
        // is thrown.
        final BrowserDescriptor browserDescriptor = BrowserSelector.select(context, AnyBrowserMatcher.INSTANCE);
        if (browserDescriptor == null)
            throw new ActivityNotFoundException();

        customTabManager.bind(browserDescriptor.packageName);

        CustomTabsIntent intent = buildCustomTabIntent(customTabManager, EMPTY_CUSTOM_TAB_COLOR);

        Intent browserIntent;
        // Browsers without custom tab support get a plain ACTION_VIEW. setPackage then limits
        // either intent to the selected browser.
        if (browserDescriptor.useCustomTab)
            browserIntent = intent.intent;
        else
            browserIntent = new Intent(Intent.ACTION_VIEW);

        browserIntent.setPackage(browserDescriptor.packageName);
        browserIntent.setData(uri);

        // The no-title extra is added to both intent kinds.
        browserIntent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);

        return browserIntent;
    }

    /**
     * Builds the custom tab intent, applying the toolbar colour when one is set.
     */
    private CustomTabsIntent buildCustomTabIntent(CustomTabManager customTabManager, int toolbarColor) {
        CustomTabsIntent.Builder builder = customTabManager.createTabBuilder();

        // Both toolbars get the same colour. With the sentinel, the browser's default colours
        // remain.
        if (toolbarColor != EMPTY_CUSTOM_TAB_COLOR) {
            builder.setToolbarColor(toolbarColor);

            builder.setSecondaryToolbarColor(toolbarColor);
        }

        return builder.build();
    }

    public static @NonNull
    String getSessionTransferUrl(String targetAppName, String targetLinkUri, String accessToken,
                                 String authorizationEndpoint)
            throws MalformedURLException, SEAuthentModuleException {
        String conditionString = checkSessionTransferUrlParameters(targetAppName, accessToken, authorizationEndpoint);
        if (!conditionString.isEmpty()) {
            throw new SEAuthentModuleException(conditionString, "seidms", null);
        }

        String encodedTargetAppName = Uri.encode(targetAppName);

        String redirectURI = "/identity/TransferSession";
        redirectURI = redirectURI.concat("?app=").concat(encodedTargetAppName);

        // A null or empty link target omits the target_link_uri parameter.
        if (targetLinkUri != null && !targetLinkUri.equals("")) {
            String encodedTargetLinkUri = Uri.encode(targetLinkUri);
            redirectURI = redirectURI.concat("&target_link_uri=").concat(encodedTargetLinkUri);
        }

        String redirectURIEncode = Uri.encode(redirectURI);

        // Only protocol and host are kept; the endpoint's port, path and query are dropped. A
        // malformed endpoint throws MalformedURLException.
        URL url = new URL(authorizationEndpoint);
        String host = url.getProtocol() + "://" + url.getHost();

        String pathURI = "/identity/secur/frontdoor.jsp";
        pathURI = pathURI.concat("?sid=").concat(accessToken);


        String uString = host + pathURI;
        uString = uString.concat("&retURL=").concat(redirectURIEncode);

        return uString;
    }

    /**
     * Returns the message of the first failed check, or "" when all pass. An empty endpoint passes
     * here and then fails in new URL.
     */
    private static String checkSessionTransferUrlParameters(String targetAppName, String accessToken, String hostUrl) {

        return (targetAppName == null) ?
                        "target App name null" :
                        (targetAppName.isEmpty()) ?
                                "Empty target App name" :
                                (accessToken == null) ?
                                        "Access Token null" :
                                        (accessToken.isEmpty()) ?
                                                "Empty Access Token" :
                                                (hostUrl == null) ?
                                                        "Host URL null" :
                                                        "";

    }
}
