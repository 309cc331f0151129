package com.valvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the device around the app under Robolectric: the activity manager's part, which
 * starts the activities that the app asks for and keeps them as the screens on display. Intents
 * that no activity of the app handles are handed to {@code others}.
 */
public final class Device {

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Activity> screens = new ArrayList<>();
    private final Consumer<String> out;

    public Device(Consumer<String> out) {
        this.out = out;
    }

    /** Runs the main looper once, then starts what the app asked to start; true if it started any. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        screens.removeIf(Activity::isFinishing);
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            started = true;
            start(intent);
        }
        return started;
    }

    private void start(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(application.getPackageManager(), 0);
        if (info == null || !application.getPackageName().equals(info.packageName)) {
            out.accept("intent: " + intent.getAction() + " " + describe(intent));
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            out.accept("screen: " + type.getSimpleName() + " \"" + activity.getTitle() + "\" " + describe(intent));
            if (!activity.isFinishing()) {
                screens.add(activity);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Intent intent) {
        String extras = intent.getExtras() == null ? "" : intent.getExtras().toString();
        return (intent.getData() == null ? "" : intent.getData() + " ") + extras;
    }

    /** The screen on top, or null when only the app's main screen shows. */
    public Activity top() {
        screens.removeIf(Activity::isFinishing);
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }
}
