/*
 * Robolectric tests of the sign-in plug-in's actions (login, getToken, refreshToken,
 * isUserLoggedIn, isPermissionNeeded, logout, deactivate), of AuthentModule.revokeToken and of the
 * seidms.refreshtoken bus topic. A new SignIn fixture is built before each test and stopped after
 * it. Tests send each action by name, with a JSON argument array, through signIn.call. They then
 * check the PluginResult, the stored account and tokens, the tokens that signIn.global or
 * signIn.china report as revoked, and the intents handed to the browser. Outcomes that arrive
 * later are polled with signIn.waitFor.
 */
package com.se.plugin;

import static com.se.plugin.SignIn.assertError;
import static com.se.plugin.SignIn.assertOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.OperationCanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.se.module.seidms.AuthentModule;
import com.se.module.seidms.activities.EmptyActivity;
import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.message.SEBusMessage;
import com.valvador.WiserEnergySE.CordovaApp;
import com.valvador.stubs.Browser;
import com.valvador.stubs.ShadowAuthenticatorAccountManager;
import com.welvibex.nativesso.CredentialStorage;
import com.welvibex.nativesso.activity.ResultManagerActivity;
import com.welvibex.nativesso.exeptions.SSOServiceException;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TokenPluginTest {

    private SignIn signIn;

    @Before
    public void start() throws Exception {
        signIn = new SignIn();
    }

    @After
    public void stop() throws Exception {
        signIn.stop();
    }

    /**
     * Takes the accessToken field of a message that is a JSON object, as login and refreshToken
     * answer; org.json throws JSONException when the message is not such an object or lacks the
     * field.
     */
    private static String accessToken(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage()).getString("accessToken");
    }

    @Test
    public void theStoredTokensAreReadThroughTheAuthenticator() throws Exception {
        PluginResult login = signIn.login();

        // getToken with either false or true answers with exactly the message login gave, so
        // neither value yields new tokens here.
        assertEquals(login.getMessage(), signIn.call("getToken", "[false]").getMessage());
        assertEquals(login.getMessage(), signIn.call("getToken", "[true]").getMessage());
        assertEquals("true", signIn.call("isUserLoggedIn", "[]").getMessage());
        assertEquals("false", signIn.call("isPermissionNeeded", "[]").getMessage());
    }

    @Test
    public void withoutAnAccountThereIsNoTokenAndNothingToLogOut() throws Exception {
        signIn.initialize();

        // With no account, getToken succeeds with a null-type result rather than an error, while
        // refreshToken below is refused.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, signIn.call("getToken", "[false]").getMessageType());
        assertEquals("false", signIn.call("isUserLoggedIn", "[]").getMessage());
        assertError(signIn.call("refreshToken", "[false]"), "User is not authorized");
        // JSONArray.getBoolean accepts only a boolean or the strings true and false, so "yes"
        // makes the action fail with a message naming JSONException.
        assertError(signIn.call("getToken", "[\"yes\"]"), "JSONException");
        assertOk(signIn.call("logout", "[]"));
        assertTrue(signIn.device.browser.opened().isEmpty());
    }

    @Test
    public void refreshingGetsAndStoresNewTokens() throws Exception {
        String first = accessToken(signIn.login());

        // Each refresh, whatever its boolean argument, yields an access token unlike the previous
        // one and stores it under SignIn.APP_CLIENT: first, then second, then third.
        String second = accessToken(signIn.call("refreshToken", "[false]"));
        assertNotEquals(first, second);
        assertEquals(second, SignIn.storedAccessToken(SignIn.APP_CLIENT));
        String third = accessToken(signIn.call("refreshToken", "[true]"));
        assertNotEquals(second, third);
        assertEquals(third, SignIn.storedAccessToken(SignIn.APP_CLIENT));
    }

    @Test
    public void aRefusedRefreshTokenIsAnError() throws Exception {
        PluginResult login = signIn.login();
        String refreshToken = new JSONObject(login.getMessage()).getString("refreshToken");
        // Once the issued refresh token is revoked on signIn.global, the refresh answers with
        // ERROR status; getStatus gives the status as an int, hence the ordinal.
        signIn.global.revoke(refreshToken);

        PluginResult result = signIn.call("refreshToken", "[false]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void logoutRevokesTheTokensRemovesTheAccountAndOpensTheLogoutPage() throws Exception {
        String refreshToken = new JSONObject(signIn.login().getMessage()).getString("refreshToken");
        Context context = RuntimeEnvironment.getApplication();
        // The wlock flag is set before logout; the checks below expect seemail removed, secountry
        // to read FR and the user-profile preferences emptied.
        SharedPreferences settings = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
        settings.edit().putBoolean("secountry_wlock", true).apply();
        List<SEBusMessage> events = new ArrayList<>();
        SEBus.unRegister("seidms.authstate.changed");
        // Collects each auth-state message so the last one, sent during logout, can be checked for
        // an access token.
        SEBus.subscribe("seidms.authstate.changed", message -> events.add((SEBusMessage) message));

        // The colour passed as androidCustomTabColor must come back as the Custom Tabs toolbar
        // colour of the logout page.
        assertOk(signIn.call("logout", "[{\"androidCustomTabColor\": -16744448}]"));

        assertTrue(signIn.global.revoked().contains(refreshToken));
        assertNull(SignIn.account());
        assertNull(settings.getString("seemail", null));
        assertEquals("FR", settings.getString("secountry", null));
        assertTrue(context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE).getAll().isEmpty());
        // Index 1, because login already gave the browser its sign-in page at index 0; the China
        // test shows login accounts for exactly one page.
        Intent logoutPage = signIn.device.browser.opened().get(1);
        assertTrue(logoutPage.getDataString().startsWith(signIn.global.address() + "/identity/VFP_IDMS_IDPSloInit"));
        assertEquals(-16744448, logoutPage.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertNull(events.get(events.size() - 1).getData().get("accessToken"));
    }

    @Test
    public void aChinaLogoutOpensNoPage() throws Exception {
        // Credentials for the China client, whose discovery URL points at signIn.china instead of
        // signIn.global.
        signIn.initialize(SignIn.credentials(SignIn.CHINA_CLIENT, SignIn.REDIRECT, signIn.china.discoveryUrl(),
                "WiserEnergyChina", "china-secret"));
        assertOk(signIn.call("login", "[]"));
        // The login action answers OK before sign-in completes, so the test waits until user data
        // appears under that client key.
        assertTrue(signIn.waitFor(() -> SignIn.userData("YOUR_CLIENT_ID_PROD") != null));

        assertOk(signIn.call("logout", "[]"));
        assertNull(SignIn.account());
        // The single page is login's; this logout opens none, yet still revokes tokens at
        // signIn.china.
        assertEquals(1, signIn.device.browser.opened().size());
        assertFalse(signIn.china.revoked().isEmpty());
    }

    @Test
    public void withoutABrowserTheLogoutEndsWithNoPage() throws Exception {
        signIn.login();
        // With the browser's activity removed, logout must still answer OK and remove the account.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(Browser.PACKAGE, Browser.PACKAGE + ".BrowserActivity"));

        assertOk(signIn.call("logout", "[]"));
        assertNull(SignIn.account());
    }

    @Test
    public void aLogoutScreenRecreatedWhileItsPageShowsStillEnds() throws Exception {
        signIn.login();
        // Drops activities already queued, so the polling below sees only what the logout screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<ResultManagerActivity> logout = Robolectric.buildActivity(ResultManagerActivity.class,
                ResultManagerActivity.createLogoutIntent(signIn.app.activity, -1,
                        CredentialStorage.getInstance().getClientCredential())).setup();
        Intent page = null;
        // Polls up to 500 times, 10 ms apart (about five seconds); if no page comes, page stays
        // null and the next assertion throws.
        for (int i = 0; i < 500 && page == null; i++) {
            Thread.sleep(10);
            page = CordovaApp.nextStartedActivity();
        }
        assertTrue(page.getDataString().startsWith(signIn.global.address() + "/identity/VFP_IDMS_IDPSloInit"));
        // Pause and stop mimic the browser covering the screen; recreate destroys and rebuilds the
        // activity, and the rebuilt one must finish itself on resume.
        logout.pause().stop();

        logout.recreate().resume();
        assertTrue(logout.get().isFinishing());
    }

    @Test
    public void aDeclinedTokenRequestCancelsTheLogout() throws Exception {
        signIn.login();
        // The account manager refuses the next request, so logout fails with this message and
        // keeps the account.
        ShadowAuthenticatorAccountManager.denyNextRequest();

        assertError(signIn.call("logout", "[]"), "Logout flow canceled");
        assertTrue(SignIn.account() != null);
    }

    /** AuthentModule.revokeToken's outcome: whether it succeeded, and its error. */
    private Object[] revokeToken() throws Exception {
        // Written by the callback and read by the polling below; the AtomicReference makes the
        // write visible to the polling thread.
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        AuthentModule.getInstance().revokeToken(signIn.app.activity, (ok, e) -> {
            outcome.set(new Object[]{ok, e});
            return null;
        }, new Handler(Looper.getMainLooper()));
        // The waitFor result is not checked: with no callback the helper returns null and the
        // caller's assertion fails.
        signIn.waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void revokeTokenSendsTheAccessTokenToTheRevocationEndpoint() throws Exception {
        signIn.initialize();
        // Before login there is no account, so the callback gets false with USER_NOT_AUTHORIZED.
        assertArrayEquals(new Object[]{false, SSOServiceException.GeneralExceptions.USER_NOT_AUTHORIZED}, revokeToken());
        String accessToken = accessToken(signIn.login());

        // After login it gets true and no error, and it is the access token that signIn.global
        // records as revoked.
        assertArrayEquals(new Object[]{true, null}, revokeToken());
        assertTrue(signIn.global.revoked().contains(accessToken));

        // With signIn.global stopped the request fails, reported as false with an exception; a
        // refused account-manager request reports OperationCanceledException instead.
        signIn.global.stop();
        Object[] failed = revokeToken();
        assertEquals(false, failed[0]);
        assertTrue(failed[1] instanceof Exception);
        ShadowAuthenticatorAccountManager.denyNextRequest();
        Object[] declined = revokeToken();
        assertEquals(false, declined[0]);
        assertTrue(declined[1] instanceof OperationCanceledException);

        // After deactivate, revokeToken reports false with no error.
        assertOk(signIn.call("deactivate", "[]"));
        assertArrayEquals(new Object[]{false, null}, revokeToken());
    }

    @Test
    public void theRefreshTokenTopicRefreshesWithOrWithoutAScreen() throws Exception {
        String first = accessToken(signIn.login());
        HashMap<String, Object> withScreen = new HashMap<>();
        // With activity true the refresh goes through an EmptyActivity screen, which Device prints
        // as a line starting with screen: EmptyActivity and which must later leave the top.
        withScreen.put("activity", true);

        SEBus.publish(new SEBusMessage("seidms.refreshtoken", withScreen));
        // quietly turns a failed read of the stored token into null while polling.
        assertTrue(signIn.waitFor(() -> !first.equals(quietly(() -> SignIn.storedAccessToken(SignIn.APP_CLIENT)))));
        assertTrue(signIn.printed.stream().anyMatch(line -> line.startsWith("screen: EmptyActivity")));
        assertTrue(signIn.waitFor(() -> !(signIn.device.topActivity() instanceof EmptyActivity)));

        String second = SignIn.storedAccessToken(SignIn.APP_CLIENT);
        // With an empty map the refresh runs without a screen and must still replace the stored
        // token.
        SEBus.publish(new SEBusMessage("seidms.refreshtoken", new HashMap<>()));
        assertTrue(signIn.waitFor(() -> !second.equals(quietly(() -> SignIn.storedAccessToken(SignIn.APP_CLIENT)))));
    }

    private interface Reader {
        String read() throws Exception;
    }

    private static String quietly(Reader reader) {
        try {
            return reader.read();
        } catch (Exception e) {
            return null;
        }
    }
}
