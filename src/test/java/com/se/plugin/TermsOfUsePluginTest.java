/*
 * Drives the SETermsOfUsePlugin actions through the app and checks both the plugin results and the
 * Android screens they start. Each test initializes with one terms entry, a single path listed
 * under keys FR and EN, plus a display configuration, then activates. requireTermsOfUseAcceptance
 * starts the acceptance activity and leaves its callback pending until the accept button is
 * clicked. Started activities are taken from CordovaApp.nextStartedActivity and opened with
 * CordovaApp.open so their views can be inspected. destroy runs after every test and tears down
 * the module instance the Companion holds, so no state carries over.
 */
package com.se.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.message.SEBusMessage;
import com.se.module.setermsofuse.R;
import com.se.module.setermsofuse.SETermsOfUseModule;
import com.se.module.setermsofuse.activities.SETermsOfUseAcceptanceActivity;
import com.se.module.setermsofuse.activities.SETermsOfUseConsultationActivity;
import com.se.module.setermsofuse.activities.SETermsOfUseRawConsultationActivity;
import com.valvador.WiserEnergySE.CordovaApp;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUsePluginTest {

    private static final String SERVICE = "SETermsOfUsePlugin";
    /**
     * One file reachable under two keys; any other key falls back to the default terms, which
     * start unset.
     */
    private static final String TERMS = "[{\"path\": \"www/terms_of_use.html\", \"keys\": [\"FR\", \"EN\"]}]";

    private CordovaApp app;

    @Before
    public void start() {
        app = new CordovaApp();
    }

    @After
    public void destroy() {
        // The Companion instance outlives a test, and a test that never initialized has none to
        // destroy.
        if (SETermsOfUseModule.Companion.getInstance() != null) {
            SETermsOfUseModule.Companion.getInstance().destroy();
        }
    }

    private PluginResult call(String action, String args) throws Exception {
        return app.call(SERVICE, action, args);
    }

    private void initializeAndActivate(boolean isEcoStruxure, boolean hasPrivacyNotice) throws Exception {
        // isEcoStruxure decides whether the logo view is shown on the acceptance screen.
        String config = "{\"backgroundImage\": \"setermsofuse_ecostruxure_logo.xml\", \"applicationName\": \"Wiser\","
                + " \"isEcoStruxure\": " + isEcoStruxure + ", \"hasPrivacyNotice\": " + hasPrivacyNotice + "}";
        // The arguments array holds the terms list first and the configuration object second.
        assertOk(call("initializeWithTermsOfUse", "[" + TERMS + ", " + config + "]"));
        assertOk(call("activate", "[]"));
    }

    private static void assertOk(PluginResult result) {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private static void assertError(PluginResult result, String text) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The message doubles as the failure description, so a wrong error shows what was
        // returned.
        assertTrue(result.getStrMessage(), result.getStrMessage().contains(text));
    }

    private SETermsOfUseAcceptanceActivity requireAcceptance(CordovaApp.Recorder[] recorder) throws Exception {
        // Sent without waiting because the result only comes when the user accepts; the recorder
        // goes back through the one-element array since the method returns the screen.
        recorder[0] = app.send(SERVICE, "requireTermsOfUseAcceptance", "[\"FR\"]");
        Intent intent = null;
        // Polls up to 200 times at 10 ms, about two seconds, because the activity is not started
        // within the send call.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(10);
            intent = CordovaApp.nextStartedActivity();
        }
        assertEquals(SETermsOfUseAcceptanceActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the captured intent so its views can be read and clicked.
        return CordovaApp.open(SETermsOfUseAcceptanceActivity.class, intent);
    }

    private static ClickableSpan[] links(TextView label) {
        Spanned text = (Spanned) label.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    private static void assertSharedThroughTheProvider(Activity screen) {
        // The share menu item starts a chooser wrapping a share intent whose EXTRA_STREAM is a
        // content URI under the app's provider authority, not an asset path.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shareButton));
        Intent chooser = CordovaApp.nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valvador.WiserEnergySE.setermsofuse.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("terms_of_use.html"));
    }

    @Test
    public void termsAreFoundByKeyWithTheDefaultAsFallback() throws Exception {
        initializeAndActivate(true, false);

        assertEquals("www/terms_of_use.html", call("getSETermsOfUseByKey", "[\"EN\"]").getStrMessage());
        // IT is not a listed key and no default is set, so the answer is a null message, not an
        // error.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("getSETermsOfUseByKey", "[\"IT\"]").getMessageType());
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("getDefaultTermsOfUse", "[]").getMessageType());
        assertOk(call("setDefaultTermsOfUse", "[\"www/default_terms.html\"]"));
        assertEquals("www/default_terms.html", call("getDefaultTermsOfUse", "[]").getStrMessage());
        // Once set, the default also answers keys that have no terms of their own.
        assertEquals("www/default_terms.html", call("getSETermsOfUseByKey", "[\"IT\"]").getStrMessage());
    }

    @Test
    public void actionsNeedTheModuleUntilItIsDestroyed() throws Exception {
        assertError(call("activate", "[]"), "Module not found");
        initializeAndActivate(true, false);
        // The intent is kept so the screen can be reopened after the module is destroyed.
        Intent acceptance = requireAcceptance(new CordovaApp.Recorder[1]).getIntent();
        assertOk(call("deactivate", "[\"test\"]"));
        assertOk(call("destroy", "[]"));
        assertError(call("getSETermsOfUseByKey", "[\"FR\"]"), "Module not found");
        // Opened with no module left, the acceptance screen finishes itself instead of showing
        // terms.
        assertTrue(CordovaApp.open(SETermsOfUseAcceptanceActivity.class, acceptance).isFinishing());
    }

    @Test
    public void acceptingTheTermsStoresThemAndIsNotAskedAgain() throws Exception {
        initializeAndActivate(true, true);
        // No acceptance has been stored yet, so the data is a null message.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("getAcceptanceData", "[]").getMessageType());

        CordovaApp.Recorder[] recorder = new CordovaApp.Recorder[1];
        SETermsOfUseAcceptanceActivity screen = requireAcceptance(recorder);
        assertEquals("Wiser", ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ecostruxure_logo).getVisibility());
        assertTrue(screen.findViewById(R.id.acceptation_background).getBackground() != null);
        // The call stays unanswered while the screen is shown; only the accept button completes
        // it.
        assertNull(recorder[0].now());

        screen.findViewById(R.id.accept_btn).performClick();
        assertOk(recorder[0].await());
        assertTrue(screen.isFinishing());

        JSONObject data = new JSONObject(call("getAcceptanceData", "[]").getMessage());
        assertEquals("FR", data.getString("key"));
        assertEquals("terms_of_use.html", data.getString("fileName"));
        assertEquals("www/terms_of_use.html", data.getString("filePath"));
        // The date is stored as milliseconds and later formatted as a Date on the consultation
        // screen.
        assertTrue(data.getLong("date") > 0);

        // Terms already accepted under FR are answered OK at once, and no screen is started.
        assertOk(call("requireTermsOfUseAcceptance", "[\"FR\"]"));
        assertNull(CordovaApp.nextStartedActivity());
    }

    @Test
    public void theLabelLinksOpenTheTermsAndPublishThePrivacyNotice() throws Exception {
        initializeAndActivate(false, true);
        SETermsOfUseAcceptanceActivity screen = requireAcceptance(new CordovaApp.Recorder[1]);
        // isEcoStruxure false hides the logo.
        assertEquals(View.GONE, screen.findViewById(R.id.ecostruxure_logo).getVisibility());
        TextView label = screen.findViewById(R.id.termsofuse_label);
        assertEquals(2, links(label).length);

        List<Object> published = new ArrayList<>();
        SEBus.unRegister("seprivacynotice.showprivacynotice");
        SEBus.subscribe("seprivacynotice.showprivacynotice", published::add);
        // Counting starts after subscribing, so only the publish caused by the link clicks is
        // checked.
        int before = published.size();
        for (ClickableSpan link : links(label)) {
            // One link starts the raw consultation screen for the terms path and the other
            // publishes the privacy notice request with the key as countryCode.
            link.onClick(label);
        }
        Intent raw = CordovaApp.nextStartedActivity();
        assertEquals(SETermsOfUseRawConsultationActivity.class.getName(), raw.getComponent().getClassName());
        assertEquals("www/terms_of_use.html", raw.getStringExtra("filePath"));
        // The publish is counted only after CordovaApp.idle, so it may still be queued when the
        // clicks return.
        CordovaApp.idle();
        assertEquals(before + 1, published.size());
        assertEquals("FR", ((SEBusMessage) published.get(before)).getData().get("countryCode"));

        SETermsOfUseRawConsultationActivity rawScreen = CordovaApp.open(SETermsOfUseRawConsultationActivity.class, raw);
        assertEquals("file:///android_asset/www/terms_of_use.html",
                shadowOf((WebView) rawScreen.findViewById(R.id.terms_web_view)).getLastLoadedUrl());
        assertSharedThroughTheProvider(rawScreen);
        // Both the raw consultation screen and the acceptance screen share the same terms file.
        assertSharedThroughTheProvider(screen);
    }

    @Test
    public void anUnknownKeyOrADeactivatedModuleIsAnError() throws Exception {
        initializeAndActivate(true, false);
        // Unlike getSETermsOfUseByKey, which answers null, an unknown key here is an error.
        assertError(call("requireTermsOfUseAcceptance", "[\"IT\"]"), "SEUnknownKeyException");

        assertOk(call("deactivate", "[\"test\"]"));
        // A deactivated module still exists, so the error is Module_deactivated rather than
        // "Module not found".
        assertError(call("requireTermsOfUseAcceptance", "[\"FR\"]"), "Module_deactivated");
    }

    @Test
    public void acceptedTermsCanBeConsultedWithTheirDate() throws Exception {
        initializeAndActivate(true, false);
        // Consultation needs terms already accepted, so it fails before any acceptance.
        assertError(call("showTermsOfUseForConsultation", "[\"FR\"]"), "NoSETermsOfUseAvailableException");

        CordovaApp.Recorder[] recorder = new CordovaApp.Recorder[1];
        requireAcceptance(recorder).findViewById(R.id.accept_btn).performClick();
        assertOk(recorder[0].await());
        long date = new JSONObject(call("getAcceptanceData", "[]").getMessage()).getLong("date");

        assertOk(call("showTermsOfUseForConsultation", "[\"FR\"]"));
        Intent intent = CordovaApp.nextStartedActivity();
        // The intent carries the stored acceptance date, and the screen shows it in the device's
        // long date format.
        assertEquals(date, intent.getLongExtra("acceptanceDate", 0));
        SETermsOfUseConsultationActivity screen = CordovaApp.open(SETermsOfUseConsultationActivity.class, intent);
        assertEquals("file:///android_asset/www/terms_of_use.html",
                shadowOf((WebView) screen.findViewById(R.id.terms_web_view)).getLastLoadedUrl());
        assertEquals(android.text.format.DateFormat.getLongDateFormat(screen).format(new java.util.Date(date)),
                ((TextView) screen.findViewById(R.id.setermsofuse_accepted_date_text)).getText().toString());
        assertSharedThroughTheProvider(screen);
    }

    @Test
    public void anUpdatedConfigurationChangesTheNextScreen() throws Exception {
        initializeAndActivate(true, false);
        // updateConfiguration replaces the name, the logo flag and the label strings without
        // initializing again; the next acceptance screen uses them.
        assertOk(call("updateConfiguration", "[{\"applicationName\": \"Wiser Home\", \"isEcoStruxure\": false,"
                + " \"strings\": {\"labelTou\": \"Read the conditions first\", \"labelLinkTou\": \"conditions\","
                + " \"labelButtonAccept\": \"I agree\"}}]"));

        SETermsOfUseAcceptanceActivity screen = requireAcceptance(new CordovaApp.Recorder[1]);
        assertEquals("Wiser Home", ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ecostruxure_logo).getVisibility());
        TextView label = screen.findViewById(R.id.termsofuse_label);
        assertEquals("Read the conditions first", label.getText().toString());
        Spanned text = (Spanned) label.getText();
        // The link covers labelLinkTou inside labelTou: "Read " is 5 characters and "the " 4 more,
        // so "conditions" starts at offset 9.
        assertEquals(9, text.getSpanStart(links(label)[0]));
        assertEquals("I agree", ((TextView) screen.findViewById(R.id.accept_btn)).getText().toString());
    }
}
