/*
 * Test double for a browser app. It registers a package with a VIEW filter for http and https and
 * a bound Custom Tabs service, and records every intent it gets. Instead of rendering pages, it
 * fetches them over OkHttp and posts a sign-in form whenever a page has a transaction field and a
 * user is set.
 */
package com.valvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsIntent;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the device's browser (with a Custom Tabs service, so that AppAuth's BrowserSelector
 * finds it) and for the user in front of it: it loads the page it is given from the sign-in
 * stand-in, follows its redirects, fills a sign-in form with the user's name and password, and
 * hands a redirect to another scheme back to the app as a VIEW intent. With no user set, or on a
 * page that leads nowhere, the user leaves the browser.
 */
public final class Browser {

    public static final String PACKAGE = "org.example.browser";

    private final Consumer<String> out;
    private final List<Cookie> cookies = new ArrayList<>();
    private final List<Intent> opened = new ArrayList<>();
    private final OkHttpClient http;
    private String username;
    private String password;

    Browser(Consumer<String> out) {
        this.out = out;
        http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> received) {
                        cookies.addAll(received);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> matching = new ArrayList<>();
                        for (Cookie cookie : cookies) {
                            if (cookie.matches(url)) {
                                matching.add(cookie);
                            }
                        }
                        return matching;
                    }
                }).build();
        install();
    }

    /** The user who signs in when a sign-in page shows; null: the user leaves instead. */
    public void signInAs(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** The intents the browser was given, in order. */
    public List<Intent> opened() {
        return new ArrayList<>(opened);
    }

    /** Shows the page as the user sees it; the intent handed back to the app, or null when the user leaves. */
    Intent open(Intent intent) {
        opened.add(intent);
        Bundle extras = intent.getExtras();
        boolean colour = extras != null && extras.containsKey(CustomTabsIntent.EXTRA_TOOLBAR_COLOR);
        out.accept("browser: " + intent.getData() + (colour
                ? String.format(" (toolbar #%08X)", extras.getInt(CustomTabsIntent.EXTRA_TOOLBAR_COLOR)) : ""));
        Request request = new Request.Builder().url(intent.getData().toString()).build();
        try {
            // Unlike a real browser it runs no script and shows nothing; after ten hops, or on an
            // I/O error, it returns null as if the user had left.
            for (int hop = 0; hop < 10; hop++) {
                try (Response response = http.newCall(request).execute()) {
                    String location = response.header("Location");
                    if (response.isRedirect() && location != null) {
                        HttpUrl next = response.request().url().resolve(location);
                        if (next == null) {
                            out.accept("browser: back to the app with " + location);
                            return new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        request = new Request.Builder().url(next).build();
                        continue;
                    }
                    String page = response.body() == null ? "" : response.body().string();
                    Matcher form = Pattern.compile("name=\"transaction\" value=\"([^\"]+)\"").matcher(page);
                    if (!form.find() || username == null) {
                        out.accept("browser: page " + response.code() + " at " + response.request().url().encodedPath()
                                + ", the user leaves");
                        return null;
                    }
                    out.accept("browser: " + username + " signs in");
                    request = new Request.Builder().url(response.request().url().resolve("/login"))
                            .post(new FormBody.Builder().add("transaction", form.group(1))
                                    .add("username", username).add("password", password).build())
                            .build();
                }
            }
        } catch (IOException e) {
            out.accept("browser: " + e);
        }
        return null;
    }

    /** Registers the browser with the package manager, as a full browser with a Custom Tabs service. */
    private static void install() {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(application.getPackageManager()).installPackage(info);

        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(activity, view);

        String action = "android.support.customtabs.action.CustomTabsService";
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".CustomTabsService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(PACKAGE), service, new CustomTabsService());
    }

    /** The browser's Custom Tabs service: it accepts every session and warm-up. */
    private static final class CustomTabsService extends ICustomTabsService.Stub {
        @Override
        public boolean warmup(long flags) {
            return true;
        }

        @Override
        public boolean newSession(ICustomTabsCallback callback) {
            return true;
        }

        @Override
        public boolean newSessionWithExtras(ICustomTabsCallback callback, Bundle extras) {
            return true;
        }

        @Override
        public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return true;
        }

        @Override
        public Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) {
            return true;
        }

        @Override
        public boolean requestPostMessageChannel(ICustomTabsCallback callback, Uri postMessageOrigin) {
            return false;
        }

        @Override
        public boolean requestPostMessageChannelWithExtras(ICustomTabsCallback callback, Uri postMessageOrigin, Bundle extras) {
            return false;
        }

        @Override
        public int postMessage(ICustomTabsCallback callback, String message, Bundle extras) {
            return -1;
        }

        @Override
        public boolean validateRelationship(ICustomTabsCallback callback, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        public boolean receiveFile(ICustomTabsCallback callback, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }
}
