/*
 * Drives the SEIDMSPlugin actions through the app and checks the PluginResult, the browser intents
 * the device recorded, the stored account and the preferences written on sign-in. Each test builds
 * a fresh SignIn fixture in start and tears it down in stop. Most tests need
 * initializeWithCredentials and then activate before login. destroy removes the module, after
 * which actions answer "Module not found". Two tests sign a second client in after the first and
 * tell a silent sign-in from a browser one by counting opened browser intents.
 */
package com.se.plugin;

import static com.se.plugin.SignIn.assertError;
import static com.se.plugin.SignIn.assertOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.browser.customtabs.CustomTabsIntent;

import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.message.SEBusMessage;
import com.valvador.WiserEnergySE.CordovaApp;
import com.valvador.stubs.ShadowAuthenticatorAccountManager;
import com.welvibex.nativesso.AutoDiscoveryHelper;
import com.welvibex.nativesso.IdTokenHelper;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class SignInPluginTest {

    private SignIn signIn;

    @Before
    public void start() throws Exception {
        signIn = new SignIn();
    }

    @After
    public void stop() throws Exception {
        // Waits for sign-in requests to settle, then destroys AuthentModule and stops both
        // servers, so no module state or pending SSO reaches the next test.
        signIn.stop();
    }

    /** A second client of the app signs in; it gets tokens of its own. */
    private void loginTheOtherClient() throws Exception {
        // Same global site, but a different client id and redirect, so the stored account session
        // is reused or the browser is opened again.
        signIn.initialize(SignIn.credentials(SignIn.OTHER_CLIENT, "com.valvador.wiserenergyse://other",
                signIn.global.discoveryUrl(), "WiserOther", null));
        PluginResult result = signIn.call("login", "[]");

        assertOk(result);
        // The id token's "aud" claim proves the tokens were issued for OTHER_CLIENT and not handed
        // back from the app's client.
        assertEquals(SignIn.OTHER_CLIENT, audience(new JSONObject(result.getMessage())));
    }

    private static String audience(JSONObject tokens) throws Exception {
        return IdTokenHelper.decodeIDToken(tokens.getString("idToken")).getString("aud");
    }

    @Test
    public void initializeNeedsAKnownEnvAndEveryKey() throws Exception {
        // Before initializeWithCredentials there is no module, so even login fails this way.
        assertError(signIn.call("login", "[]"), "Module not found");
        assertError(signIn.call("initializeWithCredentials",
                SignIn.credentials("c", SignIn.REDIRECT, signIn.global.discoveryUrl(), "app", null)
                        .replace("\"prod\"", "\"Prod\"")), "Invalid env");
        // An entry with only clientId lacks the other required keys and the failure surfaces as a
        // JSONException message.
        assertError(signIn.call("initializeWithCredentials", "[{\"clientId\": \"c\"}]"), "JSONException");

        signIn.initialize();
        assertOk(signIn.call("deactivate", "[]"));
        assertOk(signIn.call("destroy", "[]"));
        // After destroy the module is gone again, so activate fails as it did before
        // initialization.
        assertError(signIn.call("activate", "[]"), "Module not found");
    }

    @Test
    public void loginSignsInThroughTheBrowserAndStoresTheAccount() throws Exception {
        List<SEBusMessage> events = new ArrayList<>();
        // Drops subscribers left by earlier tests on this topic, so events holds only this login's
        // messages.
        SEBus.unRegister("seidms.authstate.changed");
        SEBus.subscribe("seidms.authstate.changed", message -> events.add((SEBusMessage) message));
        signIn.initialize();

        PluginResult result = signIn.call("login",
                "[{\"androidCustomTabColor\": -16744448, \"additionalParameters\": {\"lang\": \"fr\"}}]");

        assertOk(result);
        JSONObject tokens = new JSONObject(result.getMessage());
        assertTrue(tokens.getBoolean("isValid"));
        assertEquals(SignIn.APP_CLIENT, audience(tokens));
        Intent browser = signIn.device.browser.opened().get(0);
        assertTrue(browser.getDataString().contains("/identity/services/apexrest/App/WiserEnergy/services/oauth2/authorize"));
        assertEquals("fr", browser.getData().getQueryParameter("lang"));
        assertEquals(-16744448, browser.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        // The account keeps the mixed case the server returned, while the seemail preference
        // stores the address in lower case.
        assertEquals("Alice.Martin@Example.com", SignIn.account().name);
        assertEquals(tokens.getString("accessToken"), SignIn.storedAccessToken(SignIn.APP_CLIENT));
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences settings = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE);
        assertEquals("alice.martin@example.com", settings.getString("seemail", null));
        assertEquals("fr", settings.getString("selanguage", null));
        assertEquals("fed-alice-0001", settings.getString("seuser_id", null));
        assertEquals("Alice", context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE)
                .getString("firstName", null));
        // The last authstate event carries the access token the login returned, so subscribers see
        // the final state.
        assertEquals(tokens.getString("accessToken"), events.get(events.size() - 1).getData().get("accessToken"));
    }

    @Test
    public void aChinaLoginNeedsTheClientSecret() throws Exception {
        signIn.initialize(SignIn.credentials(SignIn.CHINA_CLIENT, SignIn.REDIRECT, signIn.china.discoveryUrl(),
                "WiserEnergyChina", null));
        // Without clientSecret the China login fails before any account is added.
        assertError(signIn.call("login", "[]"), "Client Secret must be specified for China");
        assertNull(SignIn.account());

        signIn.initialize(SignIn.credentials(SignIn.CHINA_CLIENT, SignIn.REDIRECT, signIn.china.discoveryUrl(),
                "WiserEnergyChina", "china-secret"));
        PluginResult result = signIn.call("login", "[{\"androidCustomTabColor\": -16744448}]");
        assertOk(result);
        assertEquals(SignIn.CHINA_CLIENT, audience(new JSONObject(result.getMessage())));
        // The China client is sent to the China site's own authorize path rather than the global
        // apexrest path.
        assertTrue(signIn.device.browser.opened().get(1).getDataString().startsWith(signIn.china.address() + "/oauth2/authorize"));
    }

    @Test
    public void aCallMadeDuringTheLoginLeavesTheLoginItsResult() throws Exception {
        signIn.initialize();

        // send does not wait, so the login is still pending when isPermissionNeeded answers; the
        // second call must not take the login's callback.
        CordovaApp.Recorder login = signIn.app.send(SignIn.SERVICE, "login", "[]");
        assertEquals("false", signIn.call("isPermissionNeeded", "[]").getMessage());
        assertOk(login.await());
    }

    @Test
    public void anAccountThatCannotBeAddedEndsTheLogin() throws Exception {
        signIn.initialize();
        // The account manager refuses the next request, so storing the account fails and the login
        // ends as canceled instead of hanging.
        ShadowAuthenticatorAccountManager.failNextRequest();

        assertError(signIn.call("login", "[]"), "Login flow canceled");
    }

    @Test
    public void leavingTheBrowserCancelsTheLogin() throws Exception {
        // With no credentials the browser returns without signing in, as if the user left it.
        signIn.device.browser.signInAs(null, null);
        signIn.initialize();

        assertError(signIn.call("login", "[]"), "Login flow canceled");
        assertNull(SignIn.account());
    }

    @Test
    public void aDiscoveryFailureIsAnError() throws Exception {
        signIn.initialize(SignIn.credentials(SignIn.APP_CLIENT, SignIn.REDIRECT,
                signIn.global.address() + "/no/discovery", "WiserEnergy", null));

        PluginResult result = signIn.call("login", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // A failed discovery ends the login before any browser intent is recorded.
        assertTrue(signIn.device.browser.opened().isEmpty());

        JSONObject noScopes = new JSONObject("{\"issuer\": \"https://localhost\","
                + " \"authorization_endpoint\": \"https://localhost/oauth2/authorize\","
                + " \"token_endpoint\": \"https://localhost/services/oauth2/token\", \"jwks_uri\": \"https://localhost/jwks\","
                + " \"response_types_supported\": [\"code\"], \"subject_types_supported\": [\"public\"],"
                + " \"id_token_signing_alg_values_supported\": [\"HS256\"]}");
        // A discovery document without scopes_supported yields a client configuration that reports
        // isChina.
        assertTrue(AutoDiscoveryHelper.generateClientConfiguration(
                new AuthorizationServiceConfiguration(new AuthorizationServiceDiscovery(noScopes)), 3).isChina());
    }

    @Test
    public void nothingIsLaunchedBeforeActivate() throws Exception {
        SignIn.assertOk(signIn.call("initializeWithCredentials",
                SignIn.credentials(SignIn.APP_CLIENT, SignIn.REDIRECT, signIn.global.discoveryUrl(), "WiserEnergy", null)));

        // The module is initialized but not activated: after about fifty steps the login has not
        // answered and nothing was printed.
        CordovaApp.Recorder recorder = signIn.app.send(SignIn.SERVICE, "login", "[]");
        for (int i = 0; i < 50; i++) {
            signIn.device.step();
            Thread.sleep(10);
        }
        assertNull(recorder.now());
        assertTrue(signIn.printed.isEmpty());
    }

    @Test
    public void theSdkClientAndASecondClientSignInSilentlyFromTheStoredSession() throws Exception {
        // login also waits until the SDK client's silent SSO has stored its data under
        // YOUR_CLIENT_ID_PROD.
        signIn.login();
        assertNotNull(SignIn.userData("YOUR_CLIENT_ID_PROD"));

        loginTheOtherClient();
        // Only the first login opened the browser; the second client signed in from the stored
        // session.
        assertEquals(1, signIn.device.browser.opened().size());
        assertNotNull(SignIn.userData(SignIn.OTHER_CLIENT));
    }

    @Test
    public void aRefusedStoredSessionSendsTheLoginToTheBrowser() throws Exception {
        // Revoking the first login's refresh token makes the stored session unusable, so the
        // second client falls back to the browser, giving two opened intents.
        signIn.global.revoke(new JSONObject(signIn.login().getMessage()).getString("refreshToken"));

        loginTheOtherClient();
        assertEquals(2, signIn.device.browser.opened().size());
    }
}
