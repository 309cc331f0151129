/*
 * Drives the privacy-notice Cordova plugin through CordovaApp.call, passing the action and its
 * JSON arguments, and checks the status and message of each PluginResult. Tests initialise the
 * module with one notice for FR and DE, activate it, and then look notices up, show them, share
 * them, react to an update snackbar or to a bus message. Started activities are read back through
 * CordovaApp.nextStartedActivity. The module is a singleton, so each test destroys it afterwards
 * and the next test begins with no module.
 */
package com.se.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.message.SEBusMessage;
import com.se.module.seprivacynotice.R;
import com.se.module.seprivacynotice.SEPrivacyNoticeModule;
import com.se.module.seprivacynotice.activities.SEPrivacyNoticeActivity;
import com.valvador.WiserEnergySE.CordovaApp;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PrivacyNoticePluginTest {

    private static final String SERVICE = "SEPrivacyNoticePlugin";
    /**
     * The argument array's first element is a list of notices, and this one notice covers both FR
     * and DE.
     */
    private static final String NOTICES =
            "[[{\"path\": \"www/privacy_notice.html\", \"countryCodes\": [\"FR\", \"DE\"]}]]";

    private CordovaApp app;

    @Before
    public void start() {
        app = new CordovaApp();
    }

    @After
    public void destroy() {
        // A test that never initialised the module leaves no instance to destroy.
        if (SEPrivacyNoticeModule.Companion.getInstance() != null) {
            SEPrivacyNoticeModule.Companion.getInstance().destroy();
        }
    }

    private PluginResult call(String action, String args) throws Exception {
        return app.call(SERVICE, action, args);
    }

    private void initializeAndActivate() throws Exception {
        // getStatus returns an int, so it is compared with the ordinal of the enum.
        assertEquals(PluginResult.Status.OK.ordinal(), call("initializeWithPrivacyNotices", NOTICES).getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), call("activate", "[]").getStatus());
    }

    private static boolean failed(PluginResult result) {
        return result.getStatus() == PluginResult.Status.ERROR.ordinal();
    }

    @Test
    public void noticesAreFoundByCountryCodeWithTheDefaultAsFallback() throws Exception {
        initializeAndActivate();

        assertEquals("www/privacy_notice.html", call("getPrivacyNoticeByCountryCode", "[\"DE\"]").getStrMessage());
        // US is in no notice's list, and no default is set yet, so the lookup fails with an
        // UnknownCountryException message.
        PluginResult unknown = call("getPrivacyNoticeByCountryCode", "[\"US\"]");
        assertTrue(failed(unknown));
        assertTrue(unknown.getStrMessage().contains("UnknownCountryException"));

        // Before a default is set, the result carries a null message type, not an empty string.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("getDefaultPrivacyNotice", "[]").getMessageType());
        call("setDefaultPrivacyNotice", "[\"www/default_notice.html\"]");
        assertEquals("www/default_notice.html", call("getDefaultPrivacyNotice", "[]").getStrMessage());
        // Once a default exists, the unknown country US falls back to it.
        assertEquals("www/default_notice.html", call("getPrivacyNoticeByCountryCode", "[\"US\"]").getStrMessage());
    }

    @Test
    public void everyActionButInitializeNeedsTheModule() throws Exception {
        // Before initialisation, even activate fails with "Module not found".
        PluginResult before = call("activate", "[]");
        assertTrue(failed(before));
        assertTrue(before.getStrMessage().contains("Module not found"));

        initializeAndActivate();
        // destroy removes the module, so later actions fail again with the same message.
        call("destroy", "[]");
        assertTrue(call("getDefaultPrivacyNotice", "[]").getStrMessage().contains("Module not found"));
    }

    @Test
    public void theNoticeOpensWithItsTitleAndSharesItsFile() throws Exception {
        initializeAndActivate();

        // The arguments are the country code and then the title.
        call("showPrivacyNotice", "[\"FR\", \"Notice\"]");
        Intent intent = CordovaApp.nextStartedActivity();
        assertEquals(SEPrivacyNoticeActivity.class.getName(), intent.getComponent().getClassName());
        SEPrivacyNoticeActivity screen = CordovaApp.open(SEPrivacyNoticeActivity.class, intent);
        assertEquals("Notice", screen.getTitle().toString());
        assertEquals("file:///android_asset/www/privacy_notice.html",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.seprivacynotice_webview)).getLastLoadedUrl());

        // Choosing the share item starts a chooser. It wraps an intent whose EXTRA_STREAM is a
        // content URI from the module's FileProvider.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareButton));
        Intent chooser = CordovaApp.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valvador.WiserEnergySE.seprivacynotice.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("privacy_notice.html"));
    }

    @Test
    public void withoutATitleTheDefaultOneShowsAndNothingOpensWhileDeactivated() throws Exception {
        initializeAndActivate();

        call("showPrivacyNotice", "[\"FR\"]");
        SEPrivacyNoticeActivity screen =
                CordovaApp.open(SEPrivacyNoticeActivity.class, CordovaApp.nextStartedActivity());
        // Without a title argument, the screen shows the default title "Privacy Notice".
        assertEquals("Privacy Notice", screen.getTitle().toString());

        call("deactivate", "[\"test\"]");
        // While the module is deactivated, the call still answers OK, but no activity is started.
        assertEquals(PluginResult.Status.OK.ordinal(), call("showPrivacyNotice", "[\"FR\"]").getStatus());
        assertNull(CordovaApp.nextStartedActivity());
    }

    @Test
    public void anUpdateShowsASnackbarThatOpensTheNotice() throws Exception {
        initializeAndActivate();

        assertEquals(PluginResult.Status.OK.ordinal(),
                call("notifyPrivacyNoticeUpdated", "[\"FR\", \"Updated notice\"]").getStatus());
        // The snackbar is shown through posted work, which only runs once the looper is idled.
        CordovaApp.idle();
        // The search starts at the web view's parent, the view the snackbar is attached under.
        View parent = (View) app.webView.getView().getParent();
        View snackbar = findSnackbar(parent);
        assertNotNull(snackbar);
        TextView text = snackbar.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("The privacy notice has been updated", text.getText().toString());

        // Tapping the snackbar opens the notice with the title from the update call.
        snackbar.performClick();
        Intent intent = CordovaApp.nextStartedActivity();
        assertEquals("Updated notice", intent.getStringExtra("title"));
    }

    @Test
    public void theBusTopicOpensTheNotice() throws Exception {
        // Clears whatever an earlier test left on this topic before the module subscribes again.
        SEBus.unRegister("seprivacynotice.showprivacynotice");
        initializeAndActivate();
        HashMap<String, Object> data = new HashMap<>();
        data.put("countryCode", "DE");
        data.put("title", "From the bus");

        SEBus.publish(new SEBusMessage("seprivacynotice.showprivacynotice", data));
        Intent intent = null;
        // Waits up to 200 rounds of 10 ms, about 2 seconds, for the bus handler to start the
        // activity, and stops as soon as an intent appears.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(10);
            intent = CordovaApp.nextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals("From the bus", intent.getStringExtra("title"));
        // The country code DE from the bus data resolves to the notice registered for it.
        assertEquals("www/privacy_notice.html", intent.getStringExtra("path"));
    }

    /**
     * Depth-first search that returns the first SnackbarLayout in the view tree, or null if there
     * is none.
     */
    private static View findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSnackbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
