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
public class ClientCredential extends BaseCredential {

    private String TAG = "seidms_" + ClientCredential.class.getSimpleName();

    private static final String FIELD_ENVIRONMENT = "Environment";
    private static final String FIELD_AUTODISCOVERY_URL = "AutodiscoveryUrl";

    private int mEnvironment;
    private String mAutodiscoveryUrl;

    /**
     * Default constructor building credentials.
     *
     * @param clientId                  clientId sent during OIDC Authorization or Token Requests
     * @param redirectUrl               specific application URL used as final OIDC authorization response destination
     * @param autodiscoveryUrl          URL allowing to perform autodiscovery procedure
     * @param applicationName           application name
     * @param clientSecret              client secret
     * @param environment               environment to use during autodiscovery procedure
     */
    public ClientCredential(String clientId, String redirectUrl, String autodiscoveryUrl, String applicationName,
                            String clientSecret, int environment){

        // Goes through the four-argument parent constructor, so the authentication type becomes
        // client_secret_post.
        super(clientId, redirectUrl, applicationName, clientSecret);

        mAutodiscoveryUrl = autodiscoveryUrl;
        mEnvironment = environment;

        logVerboseInformation();
    }

    /**
     * Default constructor building client credentials.
     *
     * @param clientId                  clientId sent during OIDC Authorization or Token Requests
     * @param redirectUrl               specific application URL used as final OIDC authorization response destination
     * @param autodiscoveryUrl          URL allowing to perform autodiscovery procedure
     * @param applicationName           application name
     * @param clientSecret              client secret
     * @param environment               environment to use during autodiscovery procedure
     * @param clientAuthenticationType  value corresponding to the value to set in AppAuth
     */
    public ClientCredential(String clientId, String redirectUrl, String autodiscoveryUrl, String applicationName,
                            String clientSecret, int environment, String clientAuthenticationType){

        super(clientId, redirectUrl, applicationName, clientSecret, clientAuthenticationType);

        mAutodiscoveryUrl = autodiscoveryUrl;
        mEnvironment = environment;

        logVerboseInformation();

        SEBusLog.logVerbose(TAG, "clientAuthenticationType: " + clientAuthenticationType, AuthentModule.getInstance());
    }

    /**
     * Use to recover an instance of @ClientCredential from a JSON String
     *
     * @param clientCredentialJson The serialized JSON of this @ClientCredential
     * @return                   A new @ClientCredential instance with values found in the Json String
     * @throws JSONException     if the given Json String doesn't contain all necessary parameter
     */
    public static ClientCredential jsonDeserialize(String clientCredentialJson) throws JSONException {

        // One flat JSON holds both the parent fields and the two fields added here. The parent
        // parses its own fields and this method parses the string again for the extra ones.
        BaseCredential baseCredential = BaseCredential.jsonDeserialize(clientCredentialJson);

        JSONObject json = new JSONObject(clientCredentialJson);
        String autodiscoveryUrl = json.getString(FIELD_AUTODISCOVERY_URL);
        // Environment is required here and getInt throws when it is absent.
        // ClientEndpointsConfiguration instead defaults to ENV_DEV.
        int environment = json.getInt(FIELD_ENVIRONMENT);

        // Rebuilt with the seven-argument constructor so the stored authentication type is kept
        // instead of being reset to the default.
        return new ClientCredential(baseCredential.getClientId(), baseCredential.getRedirectUrl(), autodiscoveryUrl,
                baseCredential.getApplicationName(), baseCredential.getClientSecret(), environment, baseCredential.getClientAuthenticationType());
    }

    /**
     * Return the autodiscovery url present in this @ClientCredential
     *
     * @return  the autodiscovery url present in this @ClientCredential
     */
    public String getAutodiscoveryUrl() { return mAutodiscoveryUrl; }

    /**
     * Return the environment present in this @ClientCredential
     *
     * @return  the environment present in this @ClientCredential
     */
    public int getEnvironment() { return mEnvironment; }

    /**
     * Serialize this instance of @ClientCredential into a JSON String
     *
     * @return  a JSON String concerning this instance of @ClientCredential
     */
    @Override
    public JSONObject jsonSerialize()  {

        // Adds to the parent's object so a single flat JSON carries every field that
        // jsonDeserialize reads back.
        JSONObject json = super.jsonSerialize();

        try {

            json.put(FIELD_AUTODISCOVERY_URL, mAutodiscoveryUrl);
            json.put(FIELD_ENVIRONMENT, mEnvironment);
        }
        catch (JSONException ex) {

            throw new IllegalStateException("Unable to serialize client credential", ex);
        }

        return json;
    }

    /**
     * Reads through the getters, so it must run after both fields are assigned.
     */
    private void logVerboseInformation() {

        SEBusLog.logVerbose(TAG, "autodiscoveryUrl: " + getAutodiscoveryUrl(), AuthentModule.getInstance());

        SEBusLog.logVerbose(TAG, "applicationName: " + getApplicationName(), AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "environment: " + getEnvironment(), AuthentModule.getInstance());
    }
}
