/*
 * Exposes a Cordova action that fetches a configured URL through an OkHttp client carrying a
 * certificate transparency interceptor, then reports the result to JavaScript. pluginInitialize
 * must run first, since it builds the client and reads the URL. execute then dispatches work to
 * Cordova's thread pool, where the blocking request runs and ends in a success or error callback.
 */
package com.valvador.plugin;

import com.appmattus.certificatetransparency.CTInterceptorBuilder;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class CordovaPluginCertificateTransparency extends CordovaPlugin {

    private static final String TAG = "CertificateTransparency";
    private OkHttpClient okHttpClient;
    private String apiUrl;

    @Override
    public void pluginInitialize() {
        // Only hosts matching this pattern are subject to the transparency check.
        Interceptor ctInterceptor = new CTInterceptorBuilder()
          .includeHost("*.service.example")
          .build();
        this.okHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(ctInterceptor).build();
        this.apiUrl = this.preferences.getString("CertificateTransparencyUrl","");
    }

    /**
     * Work is posted to the thread pool because the request blocks. The return value tells Cordova
     * whether the action name was recognised.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (action) {
            case "checkCertificateTransparency":
                this.cordova.getThreadPool().execute(() -> {
                    this.checkCertificateTransparency(callbackContext);
                });
                return true;
            default:
                this.cordova.getThreadPool().execute(() -> {
                    callbackContext.error("Incorrect action: " + action);
                });
                return false;
        }
    }

    private void checkCertificateTransparency(CallbackContext callbackContext) {
        try {
            Request request =
              new Request.Builder().url(this.apiUrl).build();
            Response response = okHttpClient.newCall(request).execute();
            ResponseBody body = response.body();
            if(body !=  null){
                callbackContext.success(body.string());
            }else{
                callbackContext.error("Body error");
            }
            response.close();
        } catch (SSLPeerUnverifiedException sslPeerException) {
            callbackContext.error("ERR_CERTIFICATE_TRANSPARENCY");
        } catch (Exception e) {
            callbackContext.error("Error: " + e.getMessage());
        }
    }

}
