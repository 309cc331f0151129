package com.valvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvador.WiserEnergySE.MainActivity;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's web page: starts MainActivity, joins Cordova's bridge as cordova.js does
 * (gap_init prompt, then exec and message polling through _cordovaNative) and sends the calls of
 * the JSON file named by -Dcalls one after another, printing what each callback receives and each
 * screen that opens. A step is {"service", "action", "args"}, {"tap": view id} or
 * {"menu": menu item id} (a tap on that toolbar action) on the screen on top, or
 * {"browser": {"username", "password"}} for the user who signs in in the browser
 * ({"browser": "leave"}: the user leaves it; by default the first user of stubs/idms.json signs in). The sign-in stand-in runs on the ports of stubs/idms.json.
 * Run: mvn -B test -Dtest=StartApp -Dcalls=stubs/calls/privacy-and-terms.json
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Map<String, String> pending = new HashMap<>();
    private final Device device = new Device(System.out::println);
    private ExposedJsApi bridge;
    private int secret;
    private int callbackId;

    @Test
    public void run() throws Exception {
        File settingsFile = new File(IdmsServer.SETTINGS);
        JsonObject settings = JsonParser.parseString(new String(Files.readAllBytes(settingsFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject ports = settings.getAsJsonObject("ports");
        System.out.println("IDMS stand-in: " + new IdmsServer(false, ports.get("global").getAsInt(), settingsFile).discoveryUrl()
                + " and (China) " + new IdmsServer(true, ports.get("china").getAsInt(), settingsFile).discoveryUrl());
        JsonObject user = settings.getAsJsonArray("users").get(0).getAsJsonObject();
        device.browser.signInAs(user.get("username").getAsString(), user.get("password").getAsString());

        MainActivity main = device.launch(MainActivity.class);
        WebView webView = (WebView) ((CordovaWebViewEngine.EngineView)
                ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getCordovaWebView().getView();
        System.out.println("started: " + webView.getUrl());
        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            String waitFor = null;
            if (step.has("service")) {
                waitFor = step.getString("service") + "." + step.getString("action");
                String id = waitFor + (++callbackId);
                pending.put(id, waitFor);
                System.out.println("> " + waitFor + " " + step.optJSONArray("args"));
                read(bridge.exec(secret, step.getString("service"), step.getString("action"), id,
                        String.valueOf(step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"))));
                waitFor = id;
            } else if (step.has("browser")) {
                JSONObject browserUser = step.optJSONObject("browser");
                System.out.println("> browser user: " + (browserUser == null ? "leaves" : browserUser.getString("username")));
                device.browser.signInAs(browserUser == null ? null : browserUser.getString("username"),
                        browserUser == null ? null : browserUser.getString("password"));
            } else {
                Activity top = device.topActivity();
                String name = step.has("tap") ? step.getString("tap") : step.getString("menu");
                System.out.println("> " + (step.has("tap") ? "tap " : "menu ") + name);
                int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
                View view = top.findViewById(id);
                if (step.has("menu")) {
                    System.out.println("toolbar action: \"" + ((TextView) view).getText() + "\"");
                }
                view.performClick();
            }
            settle(waitFor);
        }
    }

    /** Runs the app until the step's callback has answered or a screen opened, and all is quiet. */
    private void settle(String callback) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        boolean done = callback == null;
        while (System.currentTimeMillis() < end) {
            boolean event = device.step();
            done |= event;
            event |= read(bridge.retrieveJsMessages(secret, false));
            boolean answered = callback == null || !pending.containsKey(callback);
            done |= answered;
            if (event) {
                quietSince = System.currentTimeMillis();
            } else if (done && System.currentTimeMillis() - quietSince > (answered ? 300 : 4000)) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** Decodes Cordova's native-to-JS messages ("<length> <message>" each) and prints the results. */
    private boolean read(String messages) {
        boolean any = false;
        while (messages != null && !messages.isEmpty()) {
            int space = messages.indexOf(' ');
            int length = Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, space + 1 + length);
            messages = messages.substring(space + 1 + length);
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            String[] parts = message.substring(2).split(" ", 3);
            String payload = parts.length < 3 ? "" : parts[2];
            payload = payload.startsWith("s") ? payload.substring(1) : payload.equals("N") ? "null" : payload;
            String call = message.charAt(1) == '1' ? pending.get(parts[1]) : pending.remove(parts[1]);
            System.out.println("< " + call + (message.charAt(0) == 'S' ? " ok: " : " error: ") + payload);
            any = true;
        }
        return any;
    }
}
