package com.valvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the device around the app under Robolectric: the activity manager's part, which
 * starts the activities that the app asks for (a CLEAR_TOP start brings back the instance already
 * there, through onNewIntent), pauses the screen below, and hands a finished activity's result
 * back to the activity that asked for it; and the browser, which gets the intents meant for it.
 */
public final class Device {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen requester;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen requester, Intent intent, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final Consumer<String> out;
    public final Browser browser;

    /**
     * The device trusts the sign-in stand-in's certificate, as one does a CA that its user
     * installed, and has the app installed with its signature.
     */
    public Device(Consumer<String> out) {
        try {
            IdmsServer.trust();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.out = out;
        this.browser = new Browser(out);
        SigningInfo signingInfo = new SigningInfo();
        Signature[] signer = {new Signature("3082010a0282010100c0ffee")};
        shadowOf(signingInfo).setSignatures(signer);
        shadowOf(signingInfo).setPastSigningCertificates(signer);
        PackageInfo app = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        app.signingInfo = signingInfo;
        app.signatures = signer;
    }

    /** Starts the app's launcher activity, the first screen. */
    public <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        screens.add(new Screen(controller, null, controller.getIntent(), -1));
        return controller.get();
    }

    /**
     * Runs the main looper, starts what the app asked to start and closes the screens that
     * finished (handing back their results), until nothing is left to do; true if anything happened.
     */
    public boolean step() {
        boolean event = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(application).getNextStartedActivityForResult();
            if (started != null) {
                start(started.intent, started.requestCode);
            } else {
                Screen finishing = finishing();
                if (finishing == null) {
                    return event;
                }
                close(finishing, true);
            }
            event = true;
        }
    }

    /** Destroys the screen, hands its result to its requester and, if it was on top, resumes the one below. */
    private void close(Screen screen, boolean resumeBelow) {
        boolean wasTop = screen == top();
        screens.remove(screen);
        Activity activity = screen.controller.get();
        if (activity.isResumed()) {
            screen.controller.pause();
        }
        screen.controller.stop().destroy();
        if (screen.requester != null && screens.contains(screen.requester)) {
            shadowOf(screen.requester.controller.get()).receiveResult(screen.intent,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        Screen top = top();
        if (resumeBelow && wasTop && top != null && !top.controller.get().isFinishing() && !top.controller.get().isResumed()) {
            top.controller.resume();
        }
    }

    private Screen finishing() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).controller.get().isFinishing()) {
                return screens.get(i);
            }
        }
        return null;
    }

    private void start(Intent intent, int requestCode) {
        ActivityInfo info = intent.resolveActivityInfo(application.getPackageManager(), 0);
        Screen top = top();
        if (info == null || !application.getPackageName().equals(info.packageName)) {
            if (Browser.PACKAGE.equals(intent.getPackage())) {
                pause(top);
                Intent back = browser.open(intent);
                if (back != null) {
                    start(back, -1);
                } else if (top != null) {
                    top.controller.resume();
                }
            } else {
                out.accept("intent: " + intent.getAction() + " " + describe(intent));
            }
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).controller.get().getClass().getName().equals(info.name)) {
                    Screen existing = screens.get(i);
                    while (top() != existing) {
                        top().controller.get().finish();
                        close(top(), false);
                    }
                    out.accept("screen again: " + info.name.substring(info.name.lastIndexOf('.') + 1) + " " + describe(intent));
                    existing.controller.newIntent(intent);
                    if (!existing.controller.get().isResumed()) {
                        existing.controller.resume();
                    }
                    return;
                }
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            pause(top);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            out.accept("screen: " + type.getSimpleName() + " \"" + activity.getTitle() + "\" " + describe(intent));
            screens.add(new Screen(controller, requestCode >= 0 ? top : null, intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause(Screen screen) {
        if (screen != null && screen.controller.get().isResumed()) {
            screen.controller.pause();
        }
    }

    private static String describe(Intent intent) {
        String extras = intent.getExtras() == null ? "" : intent.getExtras().toString();
        return (intent.getData() == null ? "" : intent.getData() + " ") + extras;
    }

    private Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** The activity on top. */
    public Activity topActivity() {
        Screen top = top();
        return top == null ? null : top.controller.get();
    }
}
