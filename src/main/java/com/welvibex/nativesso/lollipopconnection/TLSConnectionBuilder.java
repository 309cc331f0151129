/*
 * Opens AppAuth connections as HttpsURLConnection with TLSSocketFactory installed. If that setup
 * throws, it returns the connection with its default factory.
 */
package com.welvibex.nativesso.lollipopconnection;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.connectivity.ConnectionBuilder;

public class TLSConnectionBuilder implements ConnectionBuilder {

    private static final String TAG = "TLSConnectionBuilder";

    @Override
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        // The cast throws ClassCastException for a non-HTTPS URI, so callers must pass https
        // addresses.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(uri.toString()).openConnection();

        try {
            conn.setSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e) {
            Log.e(TAG, "Error while setting TLS 1.2");
        }
        return conn;
    }
}
