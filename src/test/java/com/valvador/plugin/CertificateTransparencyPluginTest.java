/*
 * Robolectric tests of the certificate transparency plug-in's single action. Before each test,
 * IdmsServer.trust() runs, an IdmsServer starts and the app launches. Each check sets the
 * CertificateTransparencyUrl preference and expects either OK with the fetched page or ERROR with
 * an Error: message.
 */
package com.valvador.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvador.WiserEnergySE.CordovaApp;
import com.valvador.stubs.IdmsServer;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CertificateTransparencyPluginTest {

    private static final String SERVICE = "CordovaPluginCertificateTransparency";

    private IdmsServer server;
    private CordovaApp app;

    @Before
    public void start() throws Exception {
        IdmsServer.trust();
        server = new IdmsServer(false, 0, new File(IdmsServer.SETTINGS));
        app = new CordovaApp();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The plug-in reads the URL once, when Cordova first loads it. */
    private PluginResult check(String url) throws Exception {
        app.webView.getPreferences().set("CertificateTransparencyUrl", url);
        return app.call(SERVICE, "checkCertificateTransparency", "[]");
    }

    @Test
    public void theConfiguredUrlIsFetched() throws Exception {
        PluginResult result = check(server.address() + "/");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The OK message carries the text of the server's root page.
        assertTrue(result.getStrMessage().contains("IDMS stand-in"));
    }

    @Test
    public void anUnreachableUrlIsAnError() throws Exception {
        // A URL on port 1 of localhost, where the connection is expected to fail, makes the
        // plug-in report an error.
        PluginResult result = check("https://localhost:1/");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().startsWith("Error: "));
    }

    @Test
    public void aMissingUrlIsAnError() throws Exception {
        // An empty URL gives the same Error: prefix as an unreachable one.
        PluginResult result = check("");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().startsWith("Error: "));
    }

    @Test
    public void anUnknownActionIsAnError() throws Exception {
        PluginResult result = app.call(SERVICE, "checkSomethingElse", "[]");

        // An unknown action answers with its own name in this message.
        assertEquals("Incorrect action: checkSomethingElse", result.getStrMessage());
    }
}
