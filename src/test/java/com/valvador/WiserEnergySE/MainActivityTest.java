/*
 * Checks that launching MainActivity under Robolectric starts Cordova on its local start page and
 * registers each of the four plug-in services by name.
 */
package com.valvador.WiserEnergySE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theAppStartsCordovaWithTheFourPlugins() {
        CordovaApp app = new CordovaApp();

        // getUrl gives the page Cordova loaded when the activity was set up.
        assertEquals("https://localhost/index.html", app.webView.getUrl());
        assertNotNull(app.plugin("SEIDMSPlugin"));
        assertNotNull(app.plugin("SEPrivacyNoticePlugin"));
        assertNotNull(app.plugin("SETermsOfUsePlugin"));
        assertNotNull(app.plugin("CordovaPluginCertificateTransparency"));
    }
}
