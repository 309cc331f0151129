/*
 * Turns a client secret and an authentication method name into the AppAuth ClientAuthentication
 * used on token requests: HTTP Basic, form post, or none.
 */
package com.welvibex.nativesso;

import android.text.TextUtils;

import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.NoClientAuthentication;

@SuppressWarnings("WeakerAccess")
public class SSOClientAuthentication {

    public static final String CLIENT_SECRET_BASIC = "client_secret_basic";

    public static final String CLIENT_SECRET_POST = "client_secret_post";

    public static ClientAuthentication getClientAuthentication(String clientSecret, String authenticationMethod) {

        // With a null or empty secret there is nothing to send, so the method name is ignored.
        if (TextUtils.isEmpty(clientSecret)) {
            return NoClientAuthentication.INSTANCE;
        }

        ClientAuthentication auth;

        // Switching on a String throws NullPointerException for a null name, so a non-empty secret
        // needs a non-null method; "none" and any unknown name both fall through to no
        // authentication.
        switch (authenticationMethod) {

            case CLIENT_SECRET_BASIC:
                auth = new ClientSecretBasic(clientSecret);
                break;

            case CLIENT_SECRET_POST:
                auth = new ClientSecretPost(clientSecret);
                break;

            case "none":

            default:
                auth = NoClientAuthentication.INSTANCE;
                break;
        }

        return auth;
    }
}
