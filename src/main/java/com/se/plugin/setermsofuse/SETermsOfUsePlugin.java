/*
 * Bridges JavaScript calls to the terms-of-use module, running every action on Cordova's thread
 * pool and answering through the CallbackContext. initializeWithTermsOfUse must run first: it
 * builds a storage service from the JS terms list and a configuration from the JS config object,
 * then creates the module singleton. The other handlers then call either the module instance or
 * the SETermsOfUse object. Any exception a handler throws, including the lookup's
 * IllegalStateException before initialization, reaches JS as its toString text.
 * updateConfiguration later changes selected fields through setters on the module's configuration,
 * and deactivate and destroy also release any bus subscription held in seBusPrivacySubscription.
 */
package com.se.plugin.setermsofuse;

import android.content.Context;

import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.SEBusSubscription;
import com.se.module.setermsofuse.SETermsOfUse;
import com.se.module.setermsofuse.SETermsOfUseAcceptance;
import com.se.module.setermsofuse.SETermsOfUseModule;
import com.se.module.setermsofuse.configuration.SETermsOfUseConfiguration;
import com.se.module.setermsofuse.configuration.SETermsOfUseKeys;
import com.se.module.setermsofuse.services.SELocalStorageTermsOfUseService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class SETermsOfUsePlugin extends CordovaPlugin {

    // Bus subscription that deactivate and destroy unsubscribe and reset to null. The null check
    // in both makes a second call skip the unsubscribe.
    SEBusSubscription seBusPrivacySubscription;

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Every action here is scheduled on the thread pool, including the ones that pass a
        // context to SETermsOfUse. execute returns true right after scheduling, and the handler
        // answers through callbackContext later.
        switch (action) {
            case "initializeWithTermsOfUse":
                cordova.getThreadPool().execute(() -> {
                    try {
                        initializeWithTermsOfUse(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "activate":
                cordova.getThreadPool().execute(() -> {
                    try {
                        activate(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "deactivate":
                cordova.getThreadPool().execute(() -> {
                    try {
                        deactivate(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "requireTermsOfUseAcceptance":
                cordova.getThreadPool().execute(() -> {
                    try {
                        requireTermsOfUseAcceptance(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "showTermsOfUseForConsultation":
                cordova.getThreadPool().execute(() -> {
                    try {
                        showTermsOfUseForConsultation(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "getAcceptanceData":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getAcceptanceData(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "getSETermsOfUseByKey":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getSETermsOfUseByKey(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "getDefaultTermsOfUse":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getDefaultTermsOfUse(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "setDefaultTermsOfUse":
                cordova.getThreadPool().execute(() -> {
                    try {
                        setDefaultTermsOfUse(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "updateConfiguration":
                cordova.getThreadPool().execute(() -> {
                    try {
                        updateConfiguration(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "destroy":
                cordova.getThreadPool().execute(() -> {
                    try {
                        destroy(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            // An unknown name reports an error to JS and returns false, so Cordova treats the
            // action as not handled.
            default:
                callbackContext.error("Invalid action \"" + action + "\"");
                return false;
        }

        return true;
    }

    void handleException(Exception e, CallbackContext callbackContext) {
        // Sends the exception's toString, so JS sees the class name followed by the message.
        callbackContext.error(e != null ? e.toString() : null);
    }

    void initializeWithTermsOfUse(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] is the list of terms entries, each with "path" and "keys". args[1] is the
        // configuration object read by createConfigFromJsData.
        JSONArray i_termsOfUse = args.getJSONArray(0);
        JSONObject i_config = args.getJSONObject(1);

        // Both the service and the configuration are built as arguments before createInstance
        // runs, so a JSON error or a missing required config key aborts before any module exists.
        SETermsOfUseModule.createInstance(cordova.getActivity().getApplicationContext(),
                createStorageServiceFromJsData(i_termsOfUse),
                createConfigFromJsData(i_config, cordova.getActivity().getApplicationContext()));

        callbackContext.success();
    }

    void activate(CallbackContext callbackContext) {
        getSETermsOfUseModuleInstance().activate();
        callbackContext.success();
    }

    void deactivate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        // The module's deactivate runs first. If it throws, the subscription stays in place and
        // success is not sent.
        getSETermsOfUseModuleInstance().deactivate(key);

        if (seBusPrivacySubscription != null) {
            SEBus.unSubscribe(seBusPrivacySubscription);
            seBusPrivacySubscription = null;
        }
        callbackContext.success();
    }

    void destroy(CallbackContext callbackContext) {
        getSETermsOfUseModuleInstance().destroy();

        // Same release as in deactivate, done only after the module's destroy returns without
        // throwing.
        if (seBusPrivacySubscription != null) {
            SEBus.unSubscribe(seBusPrivacySubscription);
            seBusPrivacySubscription = null;
        }

        callbackContext.success();
    }

    void requireTermsOfUseAcceptance(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);

        // The result is sent only when the module invokes this callback. Java cannot call
        // Result's members, but its toString is "Success(..)" or "Failure(<exception>)".
        // Returning null satisfies the Kotlin function type's Unit return.
        SETermsOfUse.requireTermsOfUseAcceptance(key, cordova.getContext(), result -> {
            // Example: "Failure(java.io.IOException: no file)" has its 8-character prefix and
            // trailing ")" removed, so JS receives "java.io.IOException: no file". Any other text
            // counts as success.
            String outcome = result.toString();
            if (outcome.startsWith("Failure(")) {
                callbackContext.error(outcome.substring("Failure(".length(), outcome.length() - 1));
            } else {
                callbackContext.success();
            }

            return null;
        });
    }

    void showTermsOfUseForConsultation(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        // Success is sent as soon as this call returns; unlike requireTermsOfUseAcceptance, there
        // is no result callback to wait for.
        SETermsOfUse.showTermsOfUseForConsultation(key, cordova.getContext());
        callbackContext.success();
    }

    void getAcceptanceData(CallbackContext callbackContext) throws JSONException {

        // No module lookup is done here, so this reads SETermsOfUse directly without the
        // initialization check.
        SETermsOfUseAcceptance acceptance = SETermsOfUse.INSTANCE.getAcceptanceData();

        if (acceptance == null) {
            // The cast picks the success(String) overload, since a bare null would be ambiguous
            // among CallbackContext's success overloads.
            callbackContext.success((String) null);
            return;
        }

        JSONObject jsData = new JSONObject();
        // With org.json, put with a null value removes the key, so a null field is absent from the
        // JS object rather than set to null.
        jsData.put("date", acceptance.getDate());
        jsData.put("key", acceptance.getKey());
        jsData.put("fileName", acceptance.getFileName());
        jsData.put("filePath", acceptance.getFilePath());
        jsData.put("version", acceptance.getVersion());

        callbackContext.success(jsData);
    }

    void getSETermsOfUseByKey(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        // The returned instance is unused. The call only makes the handler fail with
        // IllegalStateException before initialization, ahead of the lookup below;
        // setDefaultTermsOfUse does the same.
        getSETermsOfUseModuleInstance();
        callbackContext.success(SETermsOfUse.getSETermsOfUseByKey(key));
    }

    void setDefaultTermsOfUse(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        getSETermsOfUseModuleInstance();
        SETermsOfUse.INSTANCE.setDefaultTermsOfUse(key);
        callbackContext.success();
    }

    void getDefaultTermsOfUse(CallbackContext callbackContext) {
        // There is no initialization check here, unlike getSETermsOfUseByKey and
        // setDefaultTermsOfUse.
        callbackContext.success(SETermsOfUse.getDefaultTermsOfUse());
    }

    void updateConfiguration(JSONArray args, CallbackContext callbackContext) throws JSONException {

        JSONObject i_config = args.getJSONObject(0);

        // Only keys that are present and non-null are applied, through setters on the
        // configuration the module returns, so absent keys keep their current values. A bad value,
        // such as "isEcoStruxure": "maybe", throws after the earlier fields have already been set.
        SETermsOfUseConfiguration config = getSETermsOfUseModuleInstance().getConfig();

        if (!i_config.isNull("applicationName")) {
            String value = i_config.getString("applicationName");

            config.setApplicationName(value);
        }
        if (!i_config.isNull("backgroundImage")) {
            String value = i_config.getString("backgroundImage");
            // Resolved the same way as at initialization. An unknown name gives id 0, which is
            // still passed to setBackgroundImage.
            int drawableId = getDrawableFromFilename(cordova.getContext(), value);

            config.setBackgroundImage(drawableId);
        }
        if (!i_config.isNull("hasPrivacyNotice")) {
            boolean value = i_config.getBoolean("hasPrivacyNotice");

            config.setHasPrivacyNotice(value);
        }
        if (!i_config.isNull("isEcoStruxure")) {
            boolean value = i_config.getBoolean("isEcoStruxure");

            config.setEcoStruxure(value);
        }
        if (!i_config.isNull("strings")) {
            // strings is non-null here, so getTermsOfUseKeysFromJsData returns a new
            // SETermsOfUseKeys that replaces the whole set. Labels missing from the object become
            // null rather than keeping their old values.
            JSONObject strings = i_config.isNull("strings") ? null : i_config.getJSONObject("strings");

            SETermsOfUseKeys value = getTermsOfUseKeysFromJsData(strings);

            config.setTermsOfUseKeys(value);
        }

        callbackContext.success();
    }

    /*
    Other functions
     */

    SETermsOfUseModule getSETermsOfUseModuleInstance() {
        // Fails with IllegalStateException until initializeWithTermsOfUse has created the module.
        // activate, deactivate, destroy, getSETermsOfUseByKey, setDefaultTermsOfUse and
        // updateConfiguration rely on it for that check.
        SETermsOfUseModule module = SETermsOfUseModule.Companion.getInstance();
        if (module == null) {
            throw new IllegalStateException("Module not found. Make sure it was initialized");
        }
        return module;
    }

    SELocalStorageTermsOfUseService createStorageServiceFromJsData(JSONArray jsData) throws JSONException {

        SELocalStorageTermsOfUseService service = new SELocalStorageTermsOfUseService();

        // Example: [{"path":"tou.html","keys":["main","eu"]}] leads to one
        // setSETermsOfUse("tou.html", ["main","eu"]) call. A missing "path" or "keys" throws
        // JSONException and aborts initialization.
        for (int i = 0; i < jsData.length(); i++) {
            JSONObject jsPn = jsData.getJSONObject(i);

            String path = jsPn.getString("path");

            JSONArray jsArray = jsPn.getJSONArray("keys");

            List<String> array = new ArrayList<>();
            for (int x = 0; x < jsArray.length(); x++) {
                String cc = jsArray.getString(x);
                array.add(cc);
            }

            service.setSETermsOfUse(path, array);
        }

        return service;
    }

    SETermsOfUseConfiguration createConfigFromJsData(JSONObject jsData, Context context) throws JSONException {
        // backgroundImage, applicationName, isEcoStruxure and hasPrivacyNotice are required, since
        // their get calls throw when the key is missing. Only "strings" may be absent or null,
        // which gives null keys.
        String backgroundName = jsData.getString("backgroundImage");
        int backgroundImage = getDrawableFromFilename(context, backgroundName);

        JSONObject jsStrings = jsData.isNull("strings") ? null : jsData.getJSONObject("strings");

        SETermsOfUseKeys termsOfUseKeys = getTermsOfUseKeysFromJsData(jsStrings);

        // Arguments are positional: drawable id, application name, isEcoStruxure, then
        // hasPrivacyNotice. Swapping the two booleans would still compile but change their
        // meaning.
        return new SETermsOfUseConfiguration(backgroundImage,
                jsData.getString("applicationName"),
                jsData.getBoolean("isEcoStruxure"),
                jsData.getBoolean("hasPrivacyNotice"),
                termsOfUseKeys);
    }

    SETermsOfUseKeys getTermsOfUseKeysFromJsData(JSONObject jsData) throws JSONException {
        // Returns null when given a null object. Otherwise each of the eight labels is its string,
        // or null when it is missing or JSON null.
        SETermsOfUseKeys item = null;

        if (jsData != null) {
            // The constructor is positional, so the order labelTou, labelTouPn, labelTouEnglish,
            // labelTouEnglishPn, labelLinkTou, labelLinkPn, labelTitleTou, labelButtonAccept must
            // match its parameters.
            item = new SETermsOfUseKeys(
                    jsData.isNull("labelTou") ? null : jsData.getString("labelTou"),
                    jsData.isNull("labelTouPn") ? null : jsData.getString("labelTouPn"),
                    jsData.isNull("labelTouEnglish") ? null : jsData.getString("labelTouEnglish"),
                    jsData.isNull("labelTouEnglishPn") ? null : jsData.getString("labelTouEnglishPn"),

                    jsData.isNull("labelLinkTou") ? null : jsData.getString("labelLinkTou"),
                    jsData.isNull("labelLinkPn") ? null : jsData.getString("labelLinkPn"),

                    jsData.isNull("labelTitleTou") ? null : jsData.getString("labelTitleTou"),

                    jsData.isNull("labelButtonAccept") ? null : jsData.getString("labelButtonAccept")
            );
        }

        return item;
    }

    int getDrawableFromFilename(Context context, String fileName) {
        // Example: "bg.login.png" becomes "bg.login", because only the text after the last dot is
        // dropped; a name without a dot is kept as is.
        if (fileName != null) {
            //remove extension
            int lastDotIndex = fileName.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                fileName = fileName.substring(0, lastDotIndex);
            }
        }

        // getIdentifier looks the name up among the app's drawable resources and returns 0 when
        // none matches, so an unknown name yields 0 rather than an exception.
        return context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
    }
}
