package com.welvibex.nativesso;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class containing some static method allowing to decode the received IdToken.
 * A static method can be used in some other module to recover some information.
 *
 */
public class IdTokenHelper {

    private static final String customAttributesKey = "custom_attributes";

    /**
     * Extract firstname from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return Firstname of connected user
     * @throws JSONException if id token cannot be parsed
     */
    public static String getFirstNameFrom(String accessToken) throws JSONException {

        JSONObject userInfo = decodeCustomAttributesFromIDToken(accessToken);

        // These getters throw JSONException when custom_attributes or the named key is missing.
        // getDisplayName reads the email attribute.
        return userInfo.getString("firstName");
    }

    /**
     * Extract fullname from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return Full name of connected user
     * @throws JSONException if id token cannot be parsed
     */
    public static String getFullName(String accessToken) throws JSONException {

        JSONObject userInfo = decodeCustomAttributesFromIDToken(accessToken);

        return  userInfo.getString("firstName") + " " + userInfo.getString("lastName");
    }

    /**
     * Extract displayName from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return Display name
     * @throws JSONException if id token cannot be parsed
     */
    public static String getDisplayName(String accessToken) throws JSONException {

        JSONObject userInfo = decodeCustomAttributesFromIDToken(accessToken);

        return userInfo.getString("email");
    }

    /**
     * Extract federated identifier from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return Federated id if it exists
     * @throws JSONException if id token cannot be parsed
     */
    public static String getFederatedId(String accessToken) throws JSONException {

        // Unlike decodeIDToken, a null token throws NullPointerException here. A token with no dot
        // throws ArrayIndexOutOfBoundsException.
        final String[] split = accessToken.split("\\.");
        String second = split[1];
        // The payload is the part between the first and second dot and is decoded as URL-safe
        // Base64.
        byte[] data = Base64.decode(second, Base64.URL_SAFE);
        second = new String(data);

        final JSONObject idTokenJson = new JSONObject(second);
        JSONObject userInfo = idTokenJson.getJSONObject(customAttributesKey);

        // Looks in custom_attributes for federatedId, then FederatedId, then at the top level for
        // FederatedId. Returns null when none is present. A missing custom_attributes object
        // throws JSONException before any lookup.
        if (userInfo.has("federatedId")) {
            return userInfo.getString("federatedId");
        } else if (userInfo.has("FederatedId")) {
            return userInfo.getString("FederatedId");
        } else if (idTokenJson.has("FederatedId")) {
            return idTokenJson.getString("FederatedId");
        }

        return null;
    }

    /**
     * Extract custom attributes from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return custom attributes json object of the IdToken
     * @throws JSONException if id token cannot be parsed
     */
    public static JSONObject decodeCustomAttributesFromIDToken(String accessToken) throws JSONException {

        final JSONObject idTokenJson = decodeIDToken(accessToken);
        return idTokenJson.getJSONObject(customAttributesKey);
    }

    /**
     * Extract all attributes from IdToken
     *
     * @param accessToken Token used to verify identity
     * @return IdToken json object
     * @throws JSONException if id token cannot be parsed
     */
    public static JSONObject decodeIDToken(String accessToken) throws JSONException {
        String second = "";

        // With a null token nothing is decoded, and the parse below throws JSONException.
        if (accessToken != null) {
            final String[] split = accessToken.split("\\.");
            second = split[1];
            byte[] data = Base64.decode(second, Base64.URL_SAFE);
            // Uses the platform default charset, which is UTF-8 on Android.
            second = new String(data);
        }

        return new JSONObject(second);
    }
}
