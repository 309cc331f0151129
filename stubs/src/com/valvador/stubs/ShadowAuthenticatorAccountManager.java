/*
 * Routes addAccount and getAuthToken to the authenticator service declared for the account type.
 * Each request runs on one shared background thread and is answered through a future that also
 * serves as the authenticator's response. A failure set by denyNextRequest or failNextRequest is
 * used by the next request alone, instead of calling an authenticator.
 */
package com.valvador.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Android's account manager service. Robolectric's own shadow keeps the accounts,
 * their user data and tokens but never calls an authenticator; this one hands addAccount and
 * getAuthToken to the authenticator service that the manifest registers for the account type, on
 * a thread of its own as a binder thread would be, and delivers the result, error or cancel to the
 * caller's callback on the caller's handler, as Android does. Enabled in robolectric.properties.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatorAccountManager extends ShadowAccountManager {

    private static final ExecutorService BINDER_THREAD = Executors.newSingleThreadExecutor();
    private static volatile int nextError;
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The user declines the next request (as at Android's account access prompt): it ends cancelled. */
    public static void denyNextRequest() {
        nextError = AccountManager.ERROR_CODE_CANCELED;
    }

    /** The next request fails as when the authenticator's process dies: it ends in an AuthenticatorException. */
    public static void failNextRequest() {
        nextError = AccountManager.ERROR_CODE_REMOTE_EXCEPTION;
    }

    private interface AuthenticatorCall {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    /**
     * The activity argument is ignored here, so an intent the authenticator returns under
     * KEY_INTENT is never started; Android starts it when an activity is given.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle options = addAccountOptions == null ? new Bundle() : addAccountOptions;
        return call(accountType, callback, handler,
                (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        Activity activity, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        return getAuthToken(account, authTokenType, options, callback, handler);
    }

    /**
     * notifyAuthFailure is ignored here, whereas Android can post a notification when it is set
     * and the authenticator asks for user input.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        boolean notifyAuthFailure,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, callback, handler);
    }

    private AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle copy = options == null ? new Bundle() : new Bundle(options);
        // A null account fails here with a NullPointerException, where Android throws
        // IllegalArgumentException.
        return call(account.type, callback, handler,
                (authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType, copy));
    }

    /** Binds the service on the calling (main) thread, then calls the authenticator on the binder thread. */
    private static Future call(String accountType, AccountManagerCallback<Bundle> callback, Handler handler,
                               AuthenticatorCall call) {
        Future future = new Future(callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        int error = nextError;
        if (error != 0) {
            nextError = 0;
            future.onError(error, error == AccountManager.ERROR_CODE_CANCELED ? "the user declined" : "the authenticator died");
            return future;
        }
        IAccountAuthenticator authenticator;
        try {
            authenticator = bind(accountType);
        } catch (Exception e) {
            future.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(e));
            return future;
        }
        if (authenticator == null) {
            future.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no authenticator for " + accountType);
            return future;
        }
        BINDER_THREAD.execute(() -> {
            try {
                call.run(authenticator, future);
            } catch (Exception e) {
                future.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(e));
            }
        });
        return future;
    }

    /** The authenticator of the service whose android.accounts.AccountAuthenticator meta-data names the type. */
    private static IAccountAuthenticator bind(String accountType) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(application.getPackageName());
        for (ResolveInfo info : application.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            int xml = info.serviceInfo.metaData == null ? 0
                    : info.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME);
            if (xml != 0 && accountType.equals(declaredType(application, xml))) {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
            }
        }
        return null;
    }

    private static String declaredType(Application application, int xml) throws Exception {
        try (XmlResourceParser parser = application.getResources().getXml(xml)) {
            while (parser.next() != XmlPullParser.START_TAG) {
                continue;
            }
            int reference = parser.getAttributeResourceValue(ANDROID_NS, "accountType", 0);
            return reference != 0 ? application.getString(reference) : parser.getAttributeValue(ANDROID_NS, "accountType");
        }
    }

    /** The authenticator's response and the caller's future in one, as AccountManager's own. */
    private static final class Future extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Bundle result;
        private volatile int errorCode;
        private volatile String errorMessage;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void onResult(Bundle bundle) {
            if (bundle != null && bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
                return;
            }
            result = bundle;
            finish();
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
            errorMessage = message;
            finish();
        }

        private void finish() {
            if (done.getCount() == 0) {
                return;
            }
            done.countDown();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            if (done.getCount() == 0) {
                return false;
            }
            onError(AccountManager.ERROR_CODE_CANCELED, "cancelled by the caller");
            return true;
        }

        @Override
        public boolean isCancelled() {
            return errorCode == AccountManager.ERROR_CODE_CANCELED;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // This waits at most 60 seconds, where Android's future waits without limit. Android
            // also throws IllegalStateException if called on the main thread before the result is
            // ready, a check this stub lacks.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("no answer from the authenticator");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (result != null) {
                return result;
            }
            switch (errorCode) {
                case AccountManager.ERROR_CODE_CANCELED:
                    throw new OperationCanceledException(errorMessage);
                case AccountManager.ERROR_CODE_NETWORK_ERROR:
                    throw new IOException(errorMessage);
                case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
                    throw new UnsupportedOperationException(errorMessage);
                case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                    throw new IllegalArgumentException(errorMessage);
                default:
                    throw new AuthenticatorException(errorMessage);
            }
        }
    }
}
