package com.valvador.WiserEnergySE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.valvador.stubs.Device;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: the running app, and plug-in calls made as Cordova makes them, with a
 * CallbackContext that records what the plug-in sends back.
 */
public final class CordovaApp {

    public final MainActivity activity;
    public final CordovaWebView webView;
    private final Device device;

    public CordovaApp() {
        this(null);
    }

    /** With a device, the app runs on it: the activities it starts run and hand back their results. */
    public CordovaApp(Device device) {
        this.device = device;
        forgetFileProviderRoots();
        activity = device == null ? Robolectric.buildActivity(MainActivity.class).setup().get()
                : device.launch(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    /** FileProvider keeps each authority's root for the process; each test has its own files dir. */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Sends the call and waits for the plug-in's answer; null when none comes. */
    public PluginResult call(String service, String action, String args) throws Exception {
        Recorder recorder = send(service, action, args);
        return recorder.await();
    }

    public Recorder send(String service, String action, String args) throws Exception {
        Recorder recorder = new Recorder();
        plugin(service).execute(action, new JSONArray(args), recorder);
        return recorder;
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStartedActivity() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public final class Recorder extends CallbackContext {
        private volatile PluginResult result;

        Recorder() {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        public PluginResult await() throws InterruptedException {
            for (int i = 0; i < 2000 && result == null; i++) {
                if (device == null) {
                    idle();
                } else {
                    device.step();
                }
                Thread.sleep(10);
            }
            return result;
        }

        public PluginResult now() {
            idle();
            return result;
        }
    }
}
