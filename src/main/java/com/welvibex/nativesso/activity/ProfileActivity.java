/*
 * Shows a user-profile web page in a WebView after refreshing the SSO token and setting it as a
 * cookie for the page's domain. Callers build the launch Intent with one of the static factories,
 * which pack the URLs, access token, header name and serialized client credential as extras.
 * onCreate validates those extras, configures the WebView, refreshes the token through NativeSSO,
 * sets the cookie (first exchanging the token when the configured cookie name is
 * iPlanetDirectoryPro), and only then loads the URL. When navigation hits the redirect URL,
 * closeProfileActivity either starts a logout, finishing in onActivityResult, or refreshes the
 * token again and finishes. The static activityOpened flag is raised on creation and lowered when
 * a page finishes, on back press, on closing and before finishing in several error paths.
 */
package com.welvibex.nativesso.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welvibex.nativesso.ClientCredential;
import com.welvibex.nativesso.NativeSSO;
import com.welvibex.nativesso.accountmanager.AuthenticatorHelper;
import com.se.module.seidms.AuthentModule;
import com.se.module.seidms.R;
import com.se.module.seidms.activities.ProfileJSHandler;
import com.se.module.seidms.helpers.FileHelper;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import java.net.HttpCookie;

import org.json.JSONException;

public class ProfileActivity extends Activity {

    private static final String TAG = "seidms_ProfileActivity";
    /**
     * Request code passed to the module's logout call; onActivityResult matches it to close this
     * screen.
     */
    private static final int LOGOUT_PROFILE_REQUEST_CODE = 86210000;
    /**
     * Extra keys written by the factories and read back in onCreate.
     */
    public static final String EXTRA_CHOSEN_URL = "EXTRA_CHOSEN_URL";
    public static final String EXTRA_HEADER_NAME = "EXTRA_HEADER_NAME";
    public static final String EXTRA_ACCESS_TOKEN = "EXTRA_ACCESS_TOKEN";
    public static final String EXTRA_REDIRECT_URL = "EXTRA_REDIRECT_URL";
    public static final String EXTRA_CLIENT_CREDENTIALS = "EXTRA_CLIENT_CREDENTIALS";

    /**
     * Deserialized from the credential extra in onCreate and reused by closeProfileActivity to
     * build a second NativeSSO.
     */
    private ClientCredential credentials;

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Static, so it is shared by every instance and readable without an instance; true from
     * onCreate until a page finishes, back is pressed, the screen closes or an error path clears
     * it.
     */
    public static Boolean activityOpened = false;

    /**
     * The credential must be non-null because jsonSerialize is called on it.
     */
    public static Intent createEditUserInfoIntent(Context context, String chosenUrl, String accessToken, String headerName, String redirectUrl,
            ClientCredential credential) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_CHOSEN_URL, chosenUrl);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HEADER_NAME, headerName);
        intent.putExtra(EXTRA_REDIRECT_URL, redirectUrl);
        // The next putExtra uses the same key and replaces this value, so the extra ends up
        // holding the credential JSON.
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, redirectUrl);
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, credential.jsonSerialize().toString());
        return intent;
    }

    /**
     * @deprecated Use {@link #createEditUserInfoIntent(Context, String, String, String, String, ClientCredential)} instead.
     */
    @Deprecated
    public static Intent createChangeIdentityIntent(Context context, String chosenUrl, String accessToken, String headerName, String redirectUrl,
            ClientCredential credential) {
        // Builds exactly the same extras as createEditUserInfoIntent.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_CHOSEN_URL, chosenUrl);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HEADER_NAME, headerName);
        intent.putExtra(EXTRA_REDIRECT_URL, redirectUrl);
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, redirectUrl);
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, credential.jsonSerialize().toString());
        return intent;
    }

    /**
     * @deprecated Use {@link #createEditUserInfoIntent(Context, String, String, String, String, ClientCredential)} instead.
     */
    @Deprecated
    public static Intent createChangePasswordIntent(Context context, String chosenUrl, String accessToken, String headerName, String redirectUrl,
            ClientCredential credential) {
        // Builds exactly the same extras as createEditUserInfoIntent.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_CHOSEN_URL, chosenUrl);
        intent.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        intent.putExtra(EXTRA_HEADER_NAME, headerName);
        intent.putExtra(EXTRA_REDIRECT_URL, redirectUrl);
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, redirectUrl);
        intent.putExtra(EXTRA_CLIENT_CREDENTIALS, credential.jsonSerialize().toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seidms_activity_edit_user_info);
        activityOpened = true;
        // Cookie settings (domain, name) are read from this preferences file later, inside the
        // token-refresh callback.
        SharedPreferences sharedPreferences = this.getSharedPreferences("ciam_userprofile_preferences",
                Context.MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            SEBusLog.logVerbose(TAG, "Extras cannot be null", AuthentModule.getInstance());
            activityOpened = false;
            finish();
            return;
        } else {
            if (getActionBar() != null) {
                getActionBar().hide();
            }

            String chosenUrl = extras.getString(EXTRA_CHOSEN_URL);
            if (chosenUrl == null) {
                Log.e(TAG, "Url for the WebView cannot be null");
                activityOpened = false;
                finish();
                return;
            }

            final String redirectUrl;
            if (extras.containsKey(EXTRA_REDIRECT_URL)) {
                redirectUrl = extras.getString(EXTRA_REDIRECT_URL);
            } else {
                redirectUrl = chosenUrl + "&lang";
            }
            // Covers a redirect extra that is present but holds null.
            if (redirectUrl == null) {
                Log.e(TAG, "redirectUrl cannot be null");
                activityOpened = false;
                finish();
                return;
            }
            try {
                this.credentials = ClientCredential.jsonDeserialize(getIntent().getStringExtra(EXTRA_CLIENT_CREDENTIALS));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "Client Credentials must be passed");
                activityOpened = false;
                finish();
                return;
            }
            mProgressBar = findViewById(R.id.progressBar);
            int progressColor = Color.parseColor("#3dcd58");
            mProgressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            mWebView = findViewById(R.id.web_view);

            // Page scripts need JavaScript and DOM storage; the bridge object is exposed to them
            // under the name ProfileJSHandler.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.addJavascriptInterface(new ProfileJSHandler(ProfileActivity.this), "ProfileJSHandler");

            // Downloads are not handed to the system; the URL is turned by FileHelper into a
            // string that is loaded back into this WebView.
            mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                Log.d("onDownloadStart", url + "");
                mWebView.loadUrl(FileHelper.getBase64StringFromBlobUrl(url));
            });

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    SEBusLog.logVerbose(TAG, "Redirect Urls :" + url, AuthentModule.getInstance());
                    boolean redirectUrlMatches = url.contains(redirectUrl) ||
                            url.contains("/identity/idp/login?app=null");
                    if (redirectUrlMatches) {
                        closeProfileActivity(url);
                        // Returning true stops the WebView from loading the matched URL itself.
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The WebView is revealed and the spinner hidden after each finished page
                    // load.
                    mWebView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    activityOpened = false;
                    super.onPageFinished(view, url);
                }
            });

            // Held so the nested token callbacks can pass this activity as the Context to
            // setCookie.
            ProfileActivity activity = this;

            NativeSSO auth = new NativeSSO(this, credentials);

            // The page load waits for a fresh token; if the refresh fails the screen finishes
            // without loading anything.
            auth.refreshToken(this, result -> {
                if (result.getException() != null) {
                    Log.e(TAG, "Exception during token refresh", result.getException());
                    activityOpened = false;
                    finish();
                    return;
                }

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);

                Uri parsedChosenUrl = Uri.parse(chosenUrl);

                String cookieDomain = sharedPreferences.getString("ciamCookieDomain", "");
                String cookieName = sharedPreferences.getString("ciamCookieName", "");

                // This cookie needs the access token exchanged for a directory token first
                if (cookieName.equals("iPlanetDirectoryPro")) {
                    AuthenticatorHelper.getIPlanetDirectoryPro(parsedChosenUrl.getScheme() + "://" + cookieDomain, result.getAccessToken(),
                            (tokenResp, e) -> {
                                if (e != null) {
                                    Log.w(TAG, "Exception during iPlanetDirectoryToken exchange: " + e.errorDescription);
                                    finish();
                                } else {
                                    setCookie(activity, tokenResp, cookieName, cookieDomain);
                                    // post queues the load on the WebView's UI thread after the
                                    // exchanged token has been set as the cookie.
                                    mWebView.post(() -> mWebView.loadUrl(chosenUrl));
                                }
                    });
                } else {
                    // For any other cookie name the refreshed access token itself becomes the
                    // cookie value.
                    setCookie(activity, result.getAccessToken(), cookieName, cookieDomain);
                    mWebView.loadUrl(chosenUrl);
                }
            });
        }
    }

    /**
     * Shows the spinner while the logout or the final token refresh runs.
     */
    private void closeProfileActivity(String url) {
        mProgressBar.setVisibility(View.VISIBLE);
        activityOpened = false;

        // Any URL containing "logout" starts the logout flow; the screen then closes in
        // onActivityResult.
        if(url.contains("logout")) {
            AuthentModule.getInstance().logout(this, LOGOUT_PROFILE_REQUEST_CODE);
        } else {
            NativeSSO auth = new NativeSSO(this, credentials);
            // finish runs whatever the refresh result is.
            auth.refreshToken(this, result -> {
                finish();
            });
        }
    }

    /**
     * Only the name, domain and path of the built HttpCookie go into the header; the value is the
     * URL-decoded token, e.g. "sid", "a%2Bb", "id.example.com", "/" give "sid=a+b;
     * domain=id.example.com; path=/; secure".
     */
    private void setCookie(Context context, String accessToken, String cookieName, String cookieDomain) {
        CookieManager cookieManager = CookieManager.getInstance();
        HttpCookie cookie = createCookie(context, accessToken, cookieName, cookieDomain);
        String cookieString = cookie.getName() + "=" + Uri.decode(accessToken)
                + "; domain=" + cookie.getDomain()
                + "; path=" + cookie.getPath()
                + "; secure";
        SEBusLog.logVerbose(TAG, "Cookie is " + cookie.getName() + "; domain=" + cookie.getDomain()
                + "; path=" + cookie.getPath(), AuthentModule.getInstance());
        // The cookie is registered for the https URL of the domain, and flush writes it to
        // persistent storage before the page load.
        cookieManager.setCookie("https://" + cookieDomain, cookieString);
        cookieManager.flush();
    }

    /**
     * Defaults when a preference is absent: version 0, secure true, path "/".
     */
    private HttpCookie createCookie(Context context, String accessToken, String cookieName, String cookieDomain) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ciam_userprofile_preferences",
                Context.MODE_PRIVATE);
        HttpCookie cookie = new HttpCookie(cookieName, accessToken);
        cookie.setVersion(sharedPreferences.getInt("ciamCookieVersion", 0));
        cookie.setSecure(sharedPreferences.getBoolean("ciamCookieSecure", true));
        cookie.setDomain(cookieDomain);
        cookie.setPath(sharedPreferences.getString("ciamCookiePath", "/"));
        return cookie;
    }

    @Override
    public void onBackPressed() {
        activityOpened = false;
        // Back first walks the WebView history and leaves the activity only when no earlier page
        // exists.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeAllViews();
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the logout request code closes the screen; other results are passed to the
        // superclass only.
        if (requestCode == LOGOUT_PROFILE_REQUEST_CODE) {
            activityOpened = false;
            finish();
        }
    }
}
