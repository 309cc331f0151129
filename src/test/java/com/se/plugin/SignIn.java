package com.se.plugin;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.se.module.seidms.AuthentModule;
import com.valvador.WiserEnergySE.CordovaApp;
import com.valvador.stubs.Device;
import com.valvador.stubs.IdmsServer;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the app on the device stand-in, with the sign-in stand-in's global and China sites
 * and the SEIDMSPlugin calls that sign in.
 */
public final class SignIn {

    public static final String SERVICE = "SEIDMSPlugin";
    public static final String APP_CLIENT = "wiser-energy-app";
    public static final String OTHER_CLIENT = "wiser-energy-other";
    public static final String CHINA_CLIENT = "wiser-energy-china";
    public static final String REDIRECT = "com.valvador.wiserenergyse://callback";
    public static final String ACCOUNT_TYPE = "com.valvador.WiserEnergySE.seidms";

    public final IdmsServer global;
    public final IdmsServer china;
    public final List<String> printed = new ArrayList<>();
    public final Device device;
    public final CordovaApp app;

    public SignIn() throws Exception {
        File settings = new File(IdmsServer.SETTINGS);
        global = new IdmsServer(false, 0, settings);
        china = new IdmsServer(true, 0, settings);
        device = new Device(printed::add);
        device.browser.signInAs("alice@example.com", "alice-password");
        app = new CordovaApp(device);
    }

    /** Lets the sign-in work still under way (such as the SDK client's silent SSO) end with the test. */
    public void stop() throws InterruptedException {
        int requests = -1;
        for (int quiet = 0, i = 0; quiet < 30 && i < 500; i++) {
            device.step();
            int now = global.requests().size() + china.requests().size();
            quiet = now == requests ? quiet + 1 : 0;
            requests = now;
            Thread.sleep(10);
        }
        AuthentModule.destroy();
        global.stop();
        china.stop();
    }

    public PluginResult call(String action, String args) throws Exception {
        return app.call(SERVICE, action, args);
    }

    public static String credentials(String clientId, String redirectUri, String discovery, String applicationName,
                                     String secret) {
        return "[{\"clientId\": \"" + clientId + "\", \"redirectUri\": \"" + redirectUri + "\","
                + " \"autodiscoveryEndpoint\": \"" + discovery + "\", \"applicationName\": \"" + applicationName + "\","
                + (secret == null ? "" : " \"clientSecret\": \"" + secret + "\",") + " \"env\": \"prod\"}]";
    }

    /** Initializes and activates the module for the app's client on the global site. */
    public void initialize() throws Exception {
        initialize(credentials(APP_CLIENT, REDIRECT, global.discoveryUrl(), "WiserEnergy", null));
    }

    public void initialize(String credentials) throws Exception {
        assertOk(call("initializeWithCredentials", credentials));
        assertOk(call("activate", "[]"));
    }

    /**
     * Initializes, activates and signs the app's client in through the browser, then waits for the
     * SDK client's silent SSO that the login runs alongside.
     */
    public PluginResult login() throws Exception {
        initialize();
        PluginResult result = call("login", "[]");
        assertOk(result);
        waitFor(() -> userData("YOUR_CLIENT_ID_PROD") != null);
        return result;
    }

    /** Runs the device until the condition holds (five seconds at most); whether it holds. */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            device.step();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    public static Account account() {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    public static String userData(String key) {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(account(), key);
    }

    /** The access token of the client's AuthState stored in the account. */
    public static String storedAccessToken(String clientId) throws JSONException {
        return new JSONObject(userData(clientId)).getJSONObject("mLastTokenResponse").getString("access_token");
    }

    public static void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    public static void assertError(PluginResult result, String text) {
        assertEquals(result.getMessage(), PluginResult.Status.ERROR.ordinal(), result.getStatus());
        if (!result.getStrMessage().contains(text)) {
            throw new AssertionError("\"" + result.getStrMessage() + "\" does not contain \"" + text + "\"");
        }
    }
}
