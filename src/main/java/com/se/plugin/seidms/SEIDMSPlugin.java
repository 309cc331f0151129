/*
 * A Cordova plugin that relays JavaScript calls to a native single-sign-on module held as a
 * singleton. execute matches each action name and posts the work to the UI thread. There a handler
 * reads its arguments from the JSONArray, calls the module and answers through the
 * CallbackContext, and handleException turns any thrown exception into an error string.
 * initializeWithCredentials must run first, because every other handler except destroy fetches the
 * module through getSEIDMSModuleInstance, which throws when getInstance returns null. Login and
 * logout start an activity flow and are answered later in onActivityResult through the stored
 * mCallbackContext, while token calls answer from asynchronous lambdas.
 */
package com.se.plugin.seidms;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvibex.nativesso.ClientCredential;
import com.welvibex.nativesso.SSOAuthStateToken;
import com.se.module.seidms.AuthentModule;
import com.se.module.seidms.exception.SEAuthentModuleException;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SEIDMSPlugin extends CordovaPlugin {

    /**
     * Request codes handed to the module so that onActivityResult can tell a login result from a
     * logout result. The two values must stay different.
     */
    private final int REQUEST_LOGIN = 8654;
    private final int REQUEST_LOGOUT = 8621;

    /**
     * Written by execute and read by onActivityResult. A later login or logout replaces it, so
     * only the most recent of those calls receives the activity result.
     */
    private CallbackContext mCallbackContext;

    // Module invocation
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        // Only login and logout set this, so onActivityResult reports to the call that launched the
        // flow, whatever other calls arrive before its result.
        if (action.equals("login") || action.equals("logout")) {
            mCallbackContext = callbackContext;
        }
        // Each case returns true at once and sends the real answer later through callbackContext.
        // Because the work runs inside a Runnable, exceptions cannot leave execute, so each case
        // catches them and reports them with handleException.
        switch (action) {
            case "initializeWithCredentials":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        initializeWithCredentials(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "login":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        login(args);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "logout":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        logout(args);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "getToken":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        getToken(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "refreshToken":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        refreshToken(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "isUserLoggedIn":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        isUserLoggedIn(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "isPermissionNeeded":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        isPermissionNeeded(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "showUserProfile":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        showUserProfile(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "showUserProfileCompletion":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        showUserProfileCompletion(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "sessionTransfer":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        sessionTransfer(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "activate":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        activate(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "deactivate":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        deactivate(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            case "destroy":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        destroy(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                return true;

            // Unknown actions fail synchronously. Returning false also tells Cordova the action
            // was not handled.
            default:
                callbackContext.error("Invalid action \"" + action + "\"");
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only for the two request codes and only when a callback was stored.
        // Every result still reaches super afterwards.
        if (requestCode == REQUEST_LOGIN && mCallbackContext != null) {
            // Cancellation is checked before the Intent is read, so a canceled flow reports an
            // error whatever extras it carries.
            if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                mCallbackContext.error("Login flow canceled");
            } else {
                /*
                 * We get the auth token in case of login to be returned to Javascript.
                 */
                SSOAuthStateToken authStateToken = null;
                // With no Intent the token stays null, and the else branch below then sends an
                // empty JSON object as success, because getJsonObjectFromAuthToken adds nothing
                // for null.
                if (data != null) {
                    authStateToken = SSOAuthStateToken.fromExtras(data.getExtras());
                }

                // A token whose isSuccess is false is reported through its own exception. If that
                // exception is null, handleException sends a null message.
                if (authStateToken != null && !authStateToken.isSuccess()) {
                    // If the response has the "isSuccess" sent with a "false" value.
                    handleException(authStateToken.getException(), mCallbackContext);
                } else {
                    try {
                        JSONObject authStateObject = getJsonObjectFromAuthToken(authStateToken);
                        mCallbackContext.success(authStateObject);
                    } catch (JSONException e) {
                        handleException(e, mCallbackContext);
                    }
                }
            }
        } else if (requestCode == REQUEST_LOGOUT && mCallbackContext != null) {
            if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                mCallbackContext.error("Logout flow canceled");
            } else {
                mCallbackContext.success();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the credentials from the first argument; a missing or non-object argument makes
     * getJSONObject throw, and execute reports that as an error. The module instance is created
     * with the application context rather than the activity.
     */
    void initializeWithCredentials(JSONArray data, CallbackContext callbackContext) throws JSONException {
        JSONObject clientCredentialsJSONObject = data.getJSONObject(0);
        ClientCredential clientCredentials = this.getClientCredentialsFromJSONObject(clientCredentialsJSONObject);

        // We should get module library instance
        Context context = cordova.getActivity().getApplicationContext();
        AuthentModule seidmsModule = AuthentModule.createInstance(context);
        seidmsModule.initializeWithCredentials(context, clientCredentials);

        callbackContext.success();
    }

    void login(JSONArray data) {
        AppCompatActivity currentActivity = cordova.getActivity();

        // optJSONObject yields null when the first argument is absent or is not an object, and
        // that selects the plain login overload.
        JSONObject jsonObject = data.optJSONObject(0);
        // Registers this plugin to receive the activity result before the flow starts; without it
        // onActivityResult would not be called for REQUEST_LOGIN.
        cordova.setActivityResultCallback(this);
        if (jsonObject == null) {
            getSEIDMSModuleInstance().login(currentActivity, REQUEST_LOGIN);
        } else {
            // A missing or non-integer color becomes -1, which is passed on unchanged.
            int androidCustomTabColor = jsonObject.optInt("androidCustomTabColor", -1);
            JSONObject additionalParametersJsonObject = jsonObject.optJSONObject("additionalParameters");
            if (additionalParametersJsonObject == null) {
                getSEIDMSModuleInstance().login(currentActivity, REQUEST_LOGIN, androidCustomTabColor);
            } else {
                // Gson re-parses the object's JSON text into a string map, so {"prompt":"login"}
                // becomes a one-entry map handed to the module's login.
                Gson googleJson = new Gson();
                Map<String, String> additionalParametersMap = googleJson.fromJson(
                        additionalParametersJsonObject.toString(),
                        new TypeToken<Map<String, String>>() {}.getType()
                );
                getSEIDMSModuleInstance().login(currentActivity, REQUEST_LOGIN, androidCustomTabColor, additionalParametersMap);
            }
        }
    }

    /**
     * Same argument handling as login but without additional parameters. The REQUEST_LOGOUT branch
     * of onActivityResult answers with a success that carries no payload.
     */
    void logout(JSONArray data) {
        AppCompatActivity currentActivity = cordova.getActivity();

        JSONObject jsonObject = data.optJSONObject(0);
        cordova.setActivityResultCallback(this);
        if (jsonObject == null) {
            getSEIDMSModuleInstance().logout(currentActivity, REQUEST_LOGOUT);
        } else {
            int androidCustomTabColor = jsonObject.optInt("androidCustomTabColor", -1);
            getSEIDMSModuleInstance().logout(currentActivity, REQUEST_LOGOUT, androidCustomTabColor);
        }
    }

    /**
     * The first argument must be a string package name, or getString throws. Success is sent as
     * soon as the module call returns without throwing.
     */
    void showUserProfile(JSONArray data, CallbackContext callbackContext) throws JSONException, SEAuthentModuleException {
        AppCompatActivity currentActivity = cordova.getActivity();
        String packageName = data.getString(0);

        getSEIDMSModuleInstance().showUserProfile(currentActivity, packageName);

        callbackContext.success();
    }

    /**
     * Same pattern as showUserProfile, calling the module's profile-completion screen instead.
     */
    void showUserProfileCompletion(JSONArray data, CallbackContext callbackContext) throws JSONException,
            SEAuthentModuleException {
        AppCompatActivity currentActivity = cordova.getActivity();
        String packageName = data.getString(0);

        getSEIDMSModuleInstance().showUserProfileCompletion(currentActivity, packageName);

        callbackContext.success();
    }

    /**
     * The first argument is required and must be a boolean. True passes the activity, which
     * selects the overload that may show the login screen; false uses the overload without it. The
     * lambdas return null because the callback type needs a return value.
     */
    void getToken(JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean forceShowLoginScreen = data.getBoolean(0);
        if (forceShowLoginScreen) {
            getSEIDMSModuleInstance().getToken(cordova.getActivity(), authToken -> {
                this.getTokenCallback(authToken, callbackContext);
                return null;
            });
        } else {
            getSEIDMSModuleInstance().getToken(authToken -> {
                this.getTokenCallback(authToken, callbackContext);
                return null;
            });
        }
    }

    /**
     * Mirrors getToken, but its results go through refreshTokenCallback, which treats a null token
     * as an error.
     */
    void refreshToken(JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean forceShowLoginScreen = data.getBoolean(0);
        if (forceShowLoginScreen) {
            getSEIDMSModuleInstance().refreshToken(cordova.getActivity(), authToken -> {
                this.refreshTokenCallback(authToken, callbackContext);
                return null;
            });
        } else {
            getSEIDMSModuleInstance().refreshToken(authToken -> {
                this.refreshTokenCallback(authToken, callbackContext);
                return null;
            });
        }
    }

    void isUserLoggedIn(CallbackContext callbackContext) {
        // The variant without an activity, so that a status check never shows the login screen.
        getSEIDMSModuleInstance().getToken(authToken -> {
            // True only for a token that holds a session, not one that carries an error.
            PluginResult result = new PluginResult(PluginResult.Status.OK, (authToken != null && authToken.isSuccess()));
            callbackContext.sendPluginResult(result);
            return null;
        });
    }

    /**
     * Answered synchronously on the UI thread with a boolean result.
     */
    void isPermissionNeeded(CallbackContext callbackContext) {
        Context context = cordova.getActivity().getApplicationContext();
        boolean isPermissionNeeded = getSEIDMSModuleInstance().isPermissionNeeded(context);
        PluginResult result = new PluginResult(PluginResult.Status.OK, isPermissionNeeded);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Reads a required targetAppName, an optional targetLinkUri and an optional openWebsite flag
     * from the first argument. The module's callback then delivers either a result or an
     * exception.
     */
    void sessionTransfer(JSONArray data, CallbackContext callbackContext) throws JSONException, SEAuthentModuleException {
        AppCompatActivity currentActivity = cordova.getActivity();
        JSONObject jsonObject = data.getJSONObject(0);

        String targetAppName = jsonObject.getString("targetAppName");

        String targetLinkUri = null;
        // isNull is true both for a missing key and for JSON null. Checking it first keeps a JSON
        // null from reaching optString, which would turn it into the text "null" instead of
        // leaving targetLinkUri as null.
        if (!jsonObject.isNull("targetLinkUri")) {
            targetLinkUri = jsonObject.optString("targetLinkUri", null);
        }

        // A missing or non-boolean value means false.
        boolean openWebsite = jsonObject.optBoolean("openWebsite", false);

        getSEIDMSModuleInstance().sessionTransfer(currentActivity, targetAppName, targetLinkUri, openWebsite, (result, exception) -> {
            // The exception takes priority, and the result is sent only when no exception came
            // back.
            if (exception != null) {
                this.handleException(exception, callbackContext);
            } else {
                callbackContext.success(result);
            }
            return null;
        });
    }

    /**
     * Replies with success as soon as the module call returns, without waiting for any further
     * event.
     */
    void activate(CallbackContext callbackContext) {
        getSEIDMSModuleInstance().activate();
        callbackContext.success();
    }

    /**
     * A missing first argument becomes an empty event name, which is still passed to the module.
     */
    void deactivate(JSONArray data, CallbackContext callbackContext) {
        String onCompleteEventName = data.optString(0, "");
        getSEIDMSModuleInstance().deactivate(onCompleteEventName);
        callbackContext.success();
    }

    /**
     * Calls the static destroy directly and does not go through getSEIDMSModuleInstance.
     */
    void destroy(CallbackContext callbackContext) {
        AuthentModule.destroy();
        callbackContext.success();
    }

    /**
     * This method is only used to convert the JSONObject, sent by the plugin, into ClientCredential object.
     *
     * @param jsonObject The JSONObject received by the plugin
     * @return The object ClientCredential which is used to initialize the library
     * @throws JSONException This is when there is a problem with reading the values from JSONObject
     */
    ClientCredential getClientCredentialsFromJSONObject(JSONObject jsonObject) throws JSONException {
        // All four keys are required, and getString throws when one is absent. The endpoint key is
        // read in exactly this spelling, "autodiscoveryEndpoint".
        String clientId = jsonObject.getString("clientId");
        String redirectUri = jsonObject.getString("redirectUri");
        String autoDiscoveryEndPoint = jsonObject.getString("autodiscoveryEndpoint");
        String applicationName = jsonObject.getString("applicationName");

        String clientSecret = null;
        // Same isNull guard as in sessionTransfer, so a missing or JSON-null secret stays null
        // rather than becoming the text "null".
        if (!jsonObject.isNull("clientSecret")) {
            clientSecret = jsonObject.optString("clientSecret", null);
        }
        // env is required. An unknown name makes setEnvFromData throw IllegalArgumentException,
        // which reaches JavaScript as an error.
        int env = this.setEnvFromData(jsonObject.getString("env"));

        return new ClientCredential(clientId, redirectUri, autoDiscoveryEndPoint, applicationName, clientSecret, env);
    }

    /**
     * A null token is reported as success with a null payload. refreshTokenCallback treats the
     * same case as an error.
     */
    void getTokenCallback(SSOAuthStateToken authToken, CallbackContext callbackContext) {
        if (authToken == null) {
            callbackContext.success((String) null);
            return;
        }
        if (!authToken.isSuccess()) {
            // If the response has the "isSuccess" sent with a "false" value.
            handleException(authToken.getException(), callbackContext);
        } else {
            try {
                JSONObject authStateObject = getJsonObjectFromAuthToken(authToken);
                callbackContext.success(authStateObject);
            } catch (JSONException e) {
                handleException(e, callbackContext);
            }
        }
    }

    /**
     * Unlike getTokenCallback, a null token here fails with "Not authenticated".
     */
    void refreshTokenCallback(SSOAuthStateToken authToken, CallbackContext callbackContext) {
        if (authToken == null) {
            callbackContext.error("Not authenticated");
            return;
        }
        if (!authToken.isSuccess()) {
            // If the response has the "isSuccess" sent with a "false" value.
            handleException(authToken.getException(), callbackContext);
        } else {
            try {
                JSONObject authStateObject = getJsonObjectFromAuthToken(authToken);
                callbackContext.success(authStateObject);
            } catch (JSONException e) {
                handleException(e, callbackContext);
            }
        }
    }

    // Maps the environment name to the library's numeric environment id
    int setEnvFromData(String env) {
        // Matching is exact and case-sensitive, so "uat" maps to 1 while "UAT" throws.
        switch (env) {
            case "dev":
                return 0;
            case "uat":
                return 1;
            case "preprod":
                return 2;
            case "prod":
                return 3;
            default:
                throw new IllegalArgumentException("Invalid env: " + env);
        }
    }

    /**
     * This method is used for conversion of the auth token from the native format to a format that can be sent to cordova.
     *
     * @param authToken the auth token to convert, may be null
     * @return A JSONObject format that can be sent to cordova
     * @throws JSONException This is thrown when putting values into a JSONObject
     */
    JSONObject getJsonObjectFromAuthToken(SSOAuthStateToken authToken) throws JSONException {
        // A null token yields {}. In org.json, putting a null value removes the key, so a token
        // without a refresh token produces an object with no refreshToken field. In every caller
        // shown, a non-null token has already passed isSuccess, so isValid is true whenever it is
        // present.
        JSONObject jsonObject = new JSONObject();
        if (authToken != null) {
            jsonObject.put("accessToken", authToken.getAccessToken());
            jsonObject.put("refreshToken", authToken.getRefreshToken());
            jsonObject.put("idToken", authToken.getIdToken());
            jsonObject.put("isValid", authToken.isSuccess());
        }
        return jsonObject;
    }

    /**
     * Any action run before initialization ends here. execute's catch then sends
     * "java.lang.IllegalStateException: Module not found. Make sure it was initialized" as the
     * error text.
     */
    AuthentModule getSEIDMSModuleInstance() {
        AuthentModule seidmsModule = AuthentModule.getInstance();
        if (seidmsModule == null) {
            throw new IllegalStateException("Module not found. Make sure it was initialized");
        }
        return seidmsModule;
    }

    void handleException(Exception exception, CallbackContext callbackContext) {
        // toString prefixes the message with the exception's class name. A null exception makes
        // error receive a null string.
        String errorMessage = exception != null ? exception.toString() : null;
        callbackContext.error(errorMessage);
    }
}
