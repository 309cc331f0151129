/*
 * Tests the profile, profile-completion and session-transfer actions through the SignIn harness,
 * which talks to a stub identity server and records requests, opened screens and browser launches.
 * They check that opening the profile refreshes the token and sets the session cookie, and that
 * the completion page closes on the redirect. A logout link removes the account, and a China
 * client exchanges a directory cookie at the server. A downloaded PDF goes through the
 * FileProvider, and the front-door URL is built with nested encoding.
 * ProfileActivity.activityOpened is static, so it is reset after each test together with the
 * harness.
 */
package com.se.plugin;

import static com.se.plugin.SignIn.assertError;
import static com.se.plugin.SignIn.assertOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.se.module.seidms.R;
import com.se.module.seidms.activities.ProfileJSHandler;
import com.valvador.stubs.IdmsServer;
import com.welvibex.nativesso.CredentialStorage;
import com.welvibex.nativesso.NativeSSO;
import com.welvibex.nativesso.activity.ProfileActivity;
import com.welvibex.nativesso.exeptions.SSOServiceException;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProfilePluginTest {

    private SignIn signIn;

    @Before
    public void start() throws Exception {
        signIn = new SignIn();
    }

    @After
    public void stop() throws Exception {
        signIn.stop();
        // The static flag outlives the test, and a stale true value would affect whether the next
        // test's screen opens.
        ProfileActivity.activityOpened = false;
    }

    /** Opens the screen and waits for its page to load; the screen. */
    private ProfileActivity open(String action, String page) throws Exception {
        // Both profile actions take the redirect URI as their only argument.
        assertOk(signIn.call(action, "[\"" + SignIn.REDIRECT + "\"]"));
        // This only succeeds once the top screen is a ProfileActivity whose web view last loaded
        // exactly the expected page.
        assertTrue(signIn.waitFor(() -> signIn.device.topActivity() instanceof ProfileActivity
                && page.equals(shadowOf(webView(signIn.device.topActivity())).getLastLoadedUrl())));
        return (ProfileActivity) signIn.device.topActivity();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    @Test
    public void theProfileLoadsWithTheRefreshedSessionCookieAndOpensOnce() throws Exception {
        String loginToken = new JSONObject(signIn.login().getMessage()).getString("accessToken");

        open("showUserProfile", signIn.global.address() + "/identity/UserProfile?app=WiserEnergy");

        String token = SignIn.storedAccessToken(SignIn.APP_CLIENT);
        // The stored token differs from the one login returned, so opening the profile refreshed
        // the session.
        assertFalse(token.equals(loginToken));
        // The refreshed token is the sid cookie value for the profile's host.
        assertTrue(CookieManager.getInstance().getCookie("https://localhost").contains("sid=" + token));
        assertOk(signIn.call("showUserProfile", "[\"" + SignIn.REDIRECT + "\"]"));
        // The condition is never true, so this simply waits out the harness timeout. That gives a
        // second screen time to appear before the count.
        signIn.waitFor(() -> false);
        // Exactly one screen line was printed, so the second call opened no further
        // ProfileActivity.
        assertEquals(1, signIn.printed.stream().filter(line -> line.startsWith("screen: ProfileActivity")).count());
    }

    @Test
    public void theCompletionPageClosesOnTheRedirectAndLogsOutOnALogoutLink() throws Exception {
        signIn.login();
        ProfileActivity screen = open("showUserProfileCompletion",
                signIn.global.address() + "/identity/profilevalidationwork?app=WiserEnergy");
        // Only the requests made after this point are inspected below.
        int requests = signIn.global.requests().size();

        // A redirect URL with extra query parameters is still intercepted. The screen closes, and
        // a token request follows.
        assertTrue(shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen),
                SignIn.REDIRECT + "?done=1"));
        assertTrue(signIn.waitFor(screen::isDestroyed));
        assertTrue(signIn.global.requests().subList(requests, signIn.global.requests().size())
                .contains("POST /services/oauth2/token"));

        screen = open("showUserProfile", signIn.global.address() + "/identity/UserProfile?app=WiserEnergy");
        // A redirect carrying action=logout removes the account.
        shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen),
                SignIn.REDIRECT + "?action=logout");
        assertTrue(signIn.waitFor(() -> SignIn.account() == null));
    }

    @Test
    public void withoutAnAccountTheProfileIsNotAuthorized() throws Exception {
        // Initialised but never logged in, so no account exists.
        signIn.initialize();

        assertError(signIn.call("showUserProfile", "[\"" + SignIn.REDIRECT + "\"]"), "User is not authorized");
        assertError(signIn.call("sessionTransfer", "[{\"targetAppName\": \"Other\"}]"), "User is not authorized");
        Exception[] error = new Exception[1];
        // The direct NativeSSO call reports through its callback. The one-element array lets the
        // lambda hand the exception out.
        new NativeSSO(signIn.app.activity, CredentialStorage.getInstance().getClientCredential())
                .sessionTransfer(signIn.app.activity, "Other", null, "token", false, (url, e) -> error[0] = e);
        assertEquals(SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED, error[0]);
    }

    @Test
    public void aChinaProfileGetsTheDirectoryCookieExchangedAtTheServer() throws Exception {
        // The China server is started on port 443, separate from the harness's own server.
        IdmsServer china = new IdmsServer(true, 443, new File(IdmsServer.SETTINGS));
        try {
            signIn.initialize(SignIn.credentials(SignIn.CHINA_CLIENT, SignIn.REDIRECT, china.discoveryUrl(),
                    "WiserEnergyChina", "china-secret"));
            assertOk(signIn.call("login", "[]"));

            open("showUserProfile", china.address() + "/identity/UserProfile?app=WiserEnergyChina");

            // The China flow calls the oauth2iplanet exchange, and the resulting
            // iPlanetDirectoryPro cookie is set for the page.
            assertTrue(china.requests().contains("POST /services/apexrest/oauth2iplanet"));
            assertTrue(CookieManager.getInstance().getCookie("https://localhost").contains("iPlanetDirectoryPro="));
        } finally {
            // Both servers are stopped even if an assertion fails.
            signIn.stop();
            china.stop();
        }
    }

    @Test
    public void aDownloadedPdfIsOpenedThroughTheFileProvider() throws Exception {
        signIn.login();
        ProfileActivity screen = open("showUserProfile", signIn.global.address() + "/identity/UserProfile?app=WiserEnergy");

        shadowOf(webView(screen)).getDownloadListener().onDownloadStart("blob:https://localhost/pdf-1", "agent",
                "attachment", "application/pdf", 10);
        // A blob download is answered by loading script that fetches the blob with XHR. The
        // script's result reaches the page's JavaScript interface.
        assertTrue(shadowOf(webView(screen)).getLastLoadedUrl().contains("xhr.open('GET', 'blob:https://localhost/pdf-1'"));
        ProfileJSHandler handler = (ProfileJSHandler) shadowOf(webView(screen)).getJavascriptInterface("ProfileJSHandler");
        byte[] pdf = "%PDF-1.4 recovery codes".getBytes();
        // Simulates the script's callback with a base64 data URL of the PDF bytes.
        handler.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP));

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("com.valvador.WiserEnergySE.seidms.provider", uri.getAuthority());
        // The decoded bytes are written to cIam_recovery_codes.pdf in the screen's files
        // directory.
        assertEquals(new String(pdf), new String(java.nio.file.Files.readAllBytes(
                new File(screen.getFilesDir(), "cIam_recovery_codes.pdf").toPath())));

        // With checkActivities on, starting an intent that no activity handles fails, and the
        // screen answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handler.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP));
        // Runs the pending work so that the toast is shown.
        signIn.device.step();
        assertEquals("Unable to open the document", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionTransferBuildsTheFrontDoorUrlAndOpensIt() throws Exception {
        signIn.login();

        PluginResult result = signIn.call("sessionTransfer",
                "[{\"targetAppName\": \"Other App\", \"targetLinkUri\": \"https://example.com/a b\", \"openWebsite\": true}]");
        assertOk(result);
        String token = SignIn.storedAccessToken(SignIn.APP_CLIENT);
        // The retURL is encoded twice. "Other App" first becomes "Other%20App", and encoding the
        // whole retURL turns that "%" into "%25".
        assertEquals("https://localhost/identity/secur/frontdoor.jsp?sid=" + token + "&retURL="
                + Uri.encode("/identity/TransferSession?app=" + Uri.encode("Other App")
                + "&target_link_uri=" + Uri.encode("https://example.com/a b")), result.getStrMessage());
        // The URL that was opened is the second entry in the harness browser's list.
        assertEquals(result.getStrMessage(), signIn.device.browser.opened().get(1).getDataString());

        PluginResult withoutLink = signIn.call("sessionTransfer", "[{\"targetAppName\": \"Other\", \"targetLinkUri\": null}]");
        assertOk(withoutLink);
        // A null targetLinkUri leaves out the target_link_uri parameter altogether.
        assertFalse(Uri.decode(withoutLink.getStrMessage()).contains("target_link_uri"));
        // Without openWebsite, nothing is opened, so the browser count stays at 2.
        assertEquals(2, signIn.device.browser.opened().size());
        assertError(signIn.call("sessionTransfer", "[{\"targetAppName\": \"\"}]"), "Empty target App name");
    }
}
