/*
 * Bridges JavaScript calls from a Cordova web view to the privacy-notice module. execute maps each
 * action name to a handler and runs it either on Cordova's thread pool or on the activity's UI
 * thread, then returns at once. Each handler answers later through the CallbackContext, with
 * success or, through handleException, with the exception's text. initializeWithPrivacyNotices
 * must come first: it turns the JS notice list into a storage service and creates the module
 * singleton. Every other handler fetches that singleton through getSEPrivacyNoticeModuleInstance,
 * which fails with IllegalStateException until then.
 */
package com.se.plugin.seprivacynotice;

import android.widget.FrameLayout;

import com.se.module.seprivacynotice.SEPrivacyNoticeModule;
import com.se.module.seprivacynotice.services.SELocalStoragePrivacyNoticeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class SEPrivacyNoticePlugin extends CordovaPlugin {

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Each case only schedules work and then reaches return true, so JS gets its answer later
        // from the handler. An exception thrown inside a lambda is caught and sent as an error
        // instead of escaping the worker thread.
        switch (action) {
            case "initializeWithPrivacyNotices":
                // Initialization and the three lookup or default actions run on the background
                // thread pool. activate, deactivate, showPrivacyNotice, notifyPrivacyNoticeUpdated
                // and destroy are posted to the activity's UI thread.
                cordova.getThreadPool().execute(() -> {
                    try {
                        initializeWithPrivacyNotices(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "activate":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        activate(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "deactivate":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        deactivate(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "showPrivacyNotice":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        showPrivacyNotice(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "getPrivacyNoticeByCountryCode":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getPrivacyNoticeByCountryCode(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "getDefaultPrivacyNotice":
                cordova.getThreadPool().execute(() -> {
                    try {
                        getDefaultPrivacyNotice(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "setDefaultPrivacyNotice":
                cordova.getThreadPool().execute(() -> {
                    try {
                        setDefaultPrivacyNotice(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "notifyPrivacyNoticeUpdated":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        notifyPrivacyNoticeUpdated(args, callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            case "destroy":
                cordova.getActivity().runOnUiThread(() -> {
                    try {
                        destroy(callbackContext);
                    } catch (Exception e) {
                        handleException(e, callbackContext);
                    }
                });
                break;
            // An unknown name reports an error to JS and returns false, which tells Cordova the
            // action was not handled.
            default:
                callbackContext.error("Invalid action \"" + action + "\"");
                return false;
        }

        return true;
    }

    void handleException(Exception e, CallbackContext callbackContext) {
        // The JS error message is the exception's toString. For example, a handler run before
        // initialization sends "java.lang.IllegalStateException: Module not found. Make sure it
        // was initialized".
        callbackContext.error(e != null ? e.toString() : null);
    }

    void initializeWithPrivacyNotices(JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Expects args[0] to be an array of objects, each holding a "path" string and a
        // "countryCodes" array.
        JSONArray privacyNotices = args.getJSONArray(0);

        // The storage service is built as an argument before createInstance runs, so malformed
        // JSON throws first and no module is created. The application context is passed, not the
        // activity.
        SEPrivacyNoticeModule.createInstance(cordova.getActivity().getApplicationContext(), createStorageServiceFromJsData(privacyNotices));

        callbackContext.success();
    }

    void activate(CallbackContext callbackContext) {
        getSEPrivacyNoticeModuleInstance().activate();
        callbackContext.success();
    }

    void deactivate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        getSEPrivacyNoticeModuleInstance().deactivate(key);
        callbackContext.success();
    }

    void showPrivacyNotice(JSONArray args, CallbackContext callbackContext) throws JSONException {

        String key = args.getString(0);
        // isNull is also true when index 1 is past the end of the array, so a call with only a key
        // gives a null file name.
        String fileName = args.isNull(1) ? null : args.optString(1, null);

        getSEPrivacyNoticeModuleInstance().showPrivacyNotice(cordova.getContext(), key, fileName);

        callbackContext.success();
    }

    void getPrivacyNoticeByCountryCode(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String countryCode = args.getString(0);
        callbackContext.success(getSEPrivacyNoticeModuleInstance().getSEPrivacyNoticeByCountryCode(countryCode));
    }

    void getDefaultPrivacyNotice(CallbackContext callbackContext) {
        callbackContext.success(getSEPrivacyNoticeModuleInstance().getDefaultPrivacyNotice());
    }

    void setDefaultPrivacyNotice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String key = args.getString(0);
        getSEPrivacyNoticeModuleInstance().setDefaultPrivacyNotice(key);
        callbackContext.success();
    }

    void notifyPrivacyNoticeUpdated(JSONArray args, CallbackContext callbackContext) throws JSONException {

        String key = args.getString(0);
        String fileName = args.isNull(1) ? null : args.optString(1, null);
        SEPrivacyNoticeModule module = getSEPrivacyNoticeModuleInstance();

        // The root layout is the web view's parent cast to FrameLayout. A parent of another type
        // throws ClassCastException, which reaches JS as an error through handleException.
        FrameLayout rootLayout = (FrameLayout) webView.getView().getParent();
        module.notifyPrivacyNoticeUpdated(cordova.getActivity(), key, rootLayout, fileName);

        callbackContext.success();
    }

    void destroy(CallbackContext callbackContext) {
        getSEPrivacyNoticeModuleInstance().destroy();
        callbackContext.success();
    }

    /*
    Other functions
     */

    SEPrivacyNoticeModule getSEPrivacyNoticeModuleInstance() {
        // Every handler except initializeWithPrivacyNotices goes through this lookup, so calls
        // made before initialization fail here instead of on a null module.
        SEPrivacyNoticeModule module = SEPrivacyNoticeModule.Companion.getInstance();
        if (module == null) {
            throw new IllegalStateException("Module not found. Make sure it was initialized");
        }
        return module;
    }

    SELocalStoragePrivacyNoticeService createStorageServiceFromJsData(JSONArray jsData) throws JSONException {

        SELocalStoragePrivacyNoticeService service = new SELocalStoragePrivacyNoticeService();

        // Example: [{"path":"pn_fr.html","countryCodes":["FR","BE"]}] leads to one
        // setSEPrivacyNotice("pn_fr.html", ["FR","BE"]) call. A missing "path" or "countryCodes"
        // key throws JSONException and aborts the whole list.
        for (int i = 0; i < jsData.length(); i++) {
            JSONObject jsPn = jsData.getJSONObject(i);

            String path = jsPn.getString("path");
            JSONArray jsCcs = jsPn.getJSONArray("countryCodes");

            List<String> countryCodes = new ArrayList<>();
            for (int x = 0; x < jsCcs.length(); x++) {
                String cc = jsCcs.getString(x);
                countryCodes.add(cc);
            }

            service.setSEPrivacyNotice(path, countryCodes);
        }

        return service;
    }
}
