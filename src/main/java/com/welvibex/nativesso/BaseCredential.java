package com.welvibex.nativesso;

import com.se.module.seidms.AuthentModule;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding some basic credentials used to perform authorization
 * with AppAuth.
 *
 */
public class BaseCredential {

    private static final String TAG = "seidms_" + BaseCredential.class.getSimpleName();

    private static final String FIELD_CLIENT_ID = "ClientId";
    private static final String FIELD_REDIRECT_URL = "RedirectUrl";
    private static final String FIELD_APPLICATION_NAME = "ApplicationName";
    private static final String FIELD_CLIENT_SECRET = "ClientSecret";
    private static final String FIELD_CLIENT_AUTHENTICATION = "ClientAuthenticationType";

    private String mClientId;
    private String mRedirectUrl;
    private String mApplicationName;
    private String mClientSecret;
    private String mClientAuthenticationType;

    /**
     * Default constructor building credentials.
     *
     * @param clientId                  clientId sent during OIDC Authorization or Token Requests
     * @param redirectUrl               specific application URL used as final OIDC authorization response destination
     * @param applicationName           application name
     * @param clientSecret              client secret
     */
    public BaseCredential(String clientId, String redirectUrl, String applicationName, String clientSecret){

        // Defaults to client_secret_post, which sends the client secret in the token request body.
        this(clientId, redirectUrl, applicationName, clientSecret, "client_secret_post");
    }

    /**
     * Default constructor building credentials.
     *
     * @param clientId                  clientId sent during OIDC Authorization or Token Requests
     * @param redirectUrl               specific application URL used as final OIDC authorization response destination
     * @param applicationName           application name
     * @param clientSecret              client secret
     * @param clientAuthenticationType  value corresponding to the value to set in AppAuth
     */
    public BaseCredential(String clientId, String redirectUrl, String applicationName, String clientSecret, String clientAuthenticationType) {

        mClientId = clientId;
        mRedirectUrl = redirectUrl;
        mApplicationName = applicationName;
        mClientSecret = clientSecret;

        mClientAuthenticationType = clientAuthenticationType;

        SEBusLog.logVerbose(TAG, "mRedirectUrl: " + mRedirectUrl, AuthentModule.getInstance());
    }

    /**
     * Use to recover an instance of @BaseCredential from a JSON String
     *
     * @param baseCredentialJson The serialized JSON of this @BaseCredential
     * @return                   A new @BaseCredential instance with values found in the Json String
     * @throws JSONException     if the given Json String doesn't contain all necessary parameter
     */
    public static BaseCredential jsonDeserialize(String baseCredentialJson) throws JSONException {

        JSONObject json = new JSONObject(baseCredentialJson);

        // ClientId, RedirectUrl, ApplicationName and ClientAuthenticationType are required, and
        // getString throws JSONException if any is missing.
        String clientId = json.getString(FIELD_CLIENT_ID);
        String redirectUrl = json.getString(FIELD_REDIRECT_URL);
        String applicationName = json.getString(FIELD_APPLICATION_NAME);
        // Only the secret is optional; an absent key becomes null.
        String clientSecret = json.has(FIELD_CLIENT_SECRET) ? json.getString(FIELD_CLIENT_SECRET) : null;

        // Required even though the four-argument constructor has a default, so JSON without this
        // key fails to load.
        String clientAuthenticationType = json.getString(FIELD_CLIENT_AUTHENTICATION);

        return new BaseCredential(clientId, redirectUrl, applicationName, clientSecret, clientAuthenticationType);
    }

    /**
     * Return the clientId present in this @BaseCredential
     *
     * @return  the clientId present in this @BaseCredential
     */
    public String getClientId() { return mClientId; }

    /**
     * Return the redirect url present in this @BaseCredential
     *
     * @return  the redirect url present in this @BaseCredential
     */
    public String getRedirectUrl() { return mRedirectUrl; }

    /**
     * Return the applicationName present in this @BaseCredential
     *
     * @return  the applicationName present in this @BaseCredential
     */
    public String getApplicationName() { return mApplicationName; }

    /**
     * Return the client secret present in this @BaseCredential
     *
     * @return  the client secret present in this @BaseCredential
     */
    public String getClientSecret() { return mClientSecret; }


    /**
     * Return the client authentication type present in this @BaseCredential
     *
     * @return  the client authentication type present in this @BaseCredential
     */
    public String getClientAuthenticationType() { return mClientAuthenticationType; }

    /**
     * Serialize this instance of @BaseCredential into a JSON String
     *
     * @return  a JSON String concerning this instance of @BaseCredential
     */
    public JSONObject jsonSerialize()  {

        JSONObject json = new JSONObject();

        try {

            json.put(FIELD_CLIENT_ID, mClientId);
            json.put(FIELD_REDIRECT_URL, mRedirectUrl);
            json.put(FIELD_APPLICATION_NAME, mApplicationName);
            // put with a null value removes the key, so a null secret is left out of the JSON.
            // jsonDeserialize then turns that absence back into null.
            json.put(FIELD_CLIENT_SECRET, mClientSecret);
            json.put(FIELD_CLIENT_AUTHENTICATION, mClientAuthenticationType);
        }
        catch (JSONException ex) {

            // Every value is a String or null, so put cannot fail in practice. The checked
            // exception is rethrown unchecked to keep the signature free of throws.
            throw new IllegalStateException("Unable to serialize client credential", ex);
        }

        return json;
    }
}
