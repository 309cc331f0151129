/*
 * Builds HTTP clients for sign-in traffic, choosing a configuration by Android API level. Below
 * Lollipop, AppAuth connections get TLSConnectionBuilder, and OkHttp clients get TLSSocketFactory
 * with the platform's default X509 trust manager. At Lollipop and above, both use library
 * defaults.
 */
package com.welvibex.nativesso.lollipopconnection;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationService;

import okhttp3.OkHttpClient;

public class HttpClientHelper {
    private static final String TAG = "HttpClientHelper";

    public static AuthorizationService getAuthorizationService(Context context) {

        // Lollipop and above should support TLS 1.2
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return new AuthorizationService(context);
        } else {
            // Every connection AppAuth opens goes through TLSConnectionBuilder instead of the
            // default builder.
            return new AuthorizationService(context, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(new TLSConnectionBuilder())
                .build());
        }
    }


    public static OkHttpClient getDefaultOkHttpClient() {
        OkHttpClient client;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
                // A null key store gives the platform's default trusted certificates.
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                // OkHttp's sslSocketFactory overload needs a single X509TrustManager. Any other
                // result, such as two managers, is rejected here and drops into the catch.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
                }
                client = builder.sslSocketFactory(new TLSSocketFactory(), (X509TrustManager) trustManagers[0])
                        .build();
            } catch (Exception e) {
                // The failure is not propagated: the client falls back to the builder's default
                // socket factory, so callers still receive a client.
                Log.e(TAG, "Error while setting TLS 1.2" + Arrays.toString(e.getStackTrace()));
                client = builder.build();
            }
        }else{
            client = builder.build();
        }
        return client;
    }

}
