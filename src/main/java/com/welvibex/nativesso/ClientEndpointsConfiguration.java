package com.welvibex.nativesso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class containing the autodiscovered OIDC clientEndpointsConfiguration
 *
 */
public class ClientEndpointsConfiguration {

    private static final String FIELD_USER_INFO = "UserInfoEndpoint";
    private static final String FIELD_TOKEN = "TokenEndpoint";
    private static final String FIELD_REVOKE = "RevokeEndpoint";
    private static final String FIELD_AUTHORIZATION = "AuthorizationEndpoint";
    private static final String FIELD_AUTHORIZATION_FOR_APP = "AuthorizationEndpointForApp";
    private static final String FIELD_IS_CHINA = "IsChina";
    private static final String FIELD_AUTHORITY = "Authority";
    private static final String FIELD_ENVIRONMENT = "Environment";

    /**
     * Marker in the authorization-for-app endpoint that getAuthorizationEndpointForApp(String)
     * replaces with the application name.
     */
    public static final String PLACEHOLDER_APP_NAME = "@appname@";

    private String mUserInfoEndpoint;
    private String mAuthority;
    private final String mAuthorizationEndpoint;
    private String mTokenEndpoint;
    private String mRevokeEndpoint;
    private String mAuthorizationEndpointForApp;
    private boolean mIsChina;
    private int mEnvironment;

    /**
     * Use to instantiate an @ClientEndpointsConfiguration object
     *
     * @param authority                 the authority
     * @param authorizationEndpoint     the authorization endpoint
     * @param authorizationEndpointForApp    the authorization endpoint for app
     * @param revokeEndpoint            the revocation endpoint
     * @param tokenEndpoint             the token endpoint
     * @param userInfoEndpoint          the user info endpoint
     * @param isChina                   boolean specifying the context of application (china or global)
     * @param environment               environment of application
     */
    ClientEndpointsConfiguration(String authority, String authorizationEndpoint, String authorizationEndpointForApp, String revokeEndpoint,
                                 String tokenEndpoint, String userInfoEndpoint, boolean isChina, int environment) {

        mAuthority = authority;
        mAuthorizationEndpoint = authorizationEndpoint;
        mAuthorizationEndpointForApp = authorizationEndpointForApp;
        mRevokeEndpoint = revokeEndpoint;
        mTokenEndpoint = tokenEndpoint;
        mUserInfoEndpoint = userInfoEndpoint;
        mIsChina = isChina;
        mEnvironment = environment;
    }

    /**
     * Use to instantiate a @ClientEndpointsConfiguration object from an JSON String.
     *
     * @param endpointJson The JSON representation of a @ClientEndpointsConfiguration contained
     *                     in a String
     * @return             An instance of @ClientEndpointsConfiguration with values in the json
     *                     String
     * @throws JSONException if the given Json String doesn't contain all necessary parameter
     */
    public static ClientEndpointsConfiguration jsonDeserialize(String endpointJson) throws JSONException {

        String userInfoEndpoint, tokenEndpoint, revokeEndpoint, authorizationEndpoint, authorizationEndpointForApp,
                authority;
        boolean isChina;
        int environment;

        // Null or empty input is reported as JSONException, so callers handle it like any other
        // malformed stored value.
        if (endpointJson == null || endpointJson.isEmpty()) {
            throw new JSONException("Endpoint json is empty");
        }

        JSONObject json = new JSONObject(endpointJson);


        // Every endpoint, the authority and IsChina are required. A missing one throws
        // JSONException.
        userInfoEndpoint = json.getString(FIELD_USER_INFO);
        tokenEndpoint = json.getString(FIELD_TOKEN);
        revokeEndpoint = json.getString(FIELD_REVOKE);
        authorizationEndpoint = json.getString(FIELD_AUTHORIZATION);
        authorizationEndpointForApp = json.getString(FIELD_AUTHORIZATION_FOR_APP);
        authority = json.getString(FIELD_AUTHORITY);
        isChina = json.getBoolean(FIELD_IS_CHINA);
        // JSON without Environment still loads and is treated as ENV_DEV.
        environment = json.has(FIELD_ENVIRONMENT) ? json.getInt(FIELD_ENVIRONMENT) : Environments.ENV_DEV;

        return new ClientEndpointsConfiguration(authority, authorizationEndpoint, authorizationEndpointForApp, revokeEndpoint, tokenEndpoint,
                userInfoEndpoint, isChina, environment);
    }
    /**
     * Returns the UserInfo endpoint in this @ClientEndpointConfiguration
     *
     * @return the UserInfo endpoint in this @ClientEndpointConfiguration
     */
    public String getUserInfoEndpoint() {
        return mUserInfoEndpoint;
    }

    /**
     * Returns the authority in this @ClientEndpointConfiguration
     *
     * @return the authority in this @ClientEndpointConfiguration
     */
    public String getAuthority() {
        return mAuthority;
    }

    /**
     * Returns the authorization endpoint in this @ClientEndpointConfiguration
     *
     * @return the authorization endpoint in this @ClientEndpointConfiguration
     */
    public String getAuthorizationEndpoint() {
        return mAuthorizationEndpoint;
    }

    /**
     * Returns the token endpoint in this @ClientEndpointConfiguration
     *
     * @return the token endpoint in this @ClientEndpointConfiguration
     */
    public String getTokenEndpoint() {
        return mTokenEndpoint;
    }

    /**
     * Returns the user revoke endpoint in this @ClientEndpointConfiguration
     *
     * @return the user revoke endpoint in this @ClientEndpointConfiguration
     */
    public String getRevokeEndpoint() {
        return mRevokeEndpoint;
    }

    /**
     * Returns the user authorization endpoint for application
     *
     * @return the user authorization endpoint for application in this @ClientEndpointConfiguration
     */
    public String getAuthorizationEndpointForApp(String applicationName) {

        // Example: .../App/@appname@/services/oauth2/authorize with "myapp" gives
        // .../App/myapp/services/oauth2/authorize. Every occurrence is replaced, and a null name
        // throws NullPointerException. Endpoints without the marker, such as China's, are returned
        // unchanged.
        if (mAuthorizationEndpointForApp.contains(PLACEHOLDER_APP_NAME)) {

            return mAuthorizationEndpointForApp.replace(PLACEHOLDER_APP_NAME, applicationName);
        }
        else {

            return mAuthorizationEndpointForApp;
        }
    }

    /**
     * Returns the environment OIDC site
     *
     * @return the environment OIDC site in this @ClientEndpointConfiguration
     */
    public int getEnvironment() {

        return mEnvironment;
    }


    /**
     * Returns user profile url
     *
     * @param redirectUrl The redirect url that will be used at the end of the process
     * @return The user profile url
     */
    public String getUserProfileUrl(String redirectUrl) {

        // This URL and the ones below append their arguments as given, without URL encoding. Each
        // value must already be valid inside a query string.
        return mAuthority + "/identity/UserProfile?app=" + redirectUrl;
    }

    /**
     * Returns user profile completion url
     *
     * @param redirectUrl The redirect url that will be used at the end of the process
     * @return The user profile completion url
     */
    public String getUserProfileCompletionUrl(String redirectUrl) {

        return mAuthority + "/identity/profilevalidationwork?app=" + redirectUrl;
    }

    /**
     * Returns the change identity url
     *
     * @param redirectUrl The redirect url that will be used at the end of the process
     * @return The change identity url
     */
    @Deprecated
    public String getChangeIdentityUrl(String redirectUrl) {

        return mAuthority + "/identity/changeemailmobile?app=" + redirectUrl;
    }

    /**
     * Returns the change password url
     *
     * @param redirectUrl The redirect url that will be used at the end of the process
     * @return The change password url
     */
    @Deprecated
    public String getChangePasswordUrl(String redirectUrl) {

        return mAuthority + "/identity/idmspasswordupdate?app=" + redirectUrl;
    }

    /**
     * Return the logout url
     * @param postLogoutUri The final URI
     * @param redirectUrl   The redirect url that will be used at the end of this process
     * @return              The logout URL
     */
    public String getLogoutUrl(String postLogoutUri, String redirectUrl) {

        return mAuthority + "/identity/VFP_IDMS_IDPSloInit?post_logout_redirect_uri=" + postLogoutUri + "&app=" + redirectUrl;
    }

    /**
     * Returns whether or not the endpoints has been build in China.
     *
     * @return The boolean isChina value
     */
    public boolean isChina() {

        return mIsChina;
    }

    /**
     * Serializes this @ClientEndpointsConfiguration instance into a JSON String
     *
     * @return A Json representing this @ClientEndpointsConfiguration
     */
    public JSONObject jsonSerialize()  {

        // Keys match those read by jsonDeserialize, so the output loads back into the same values.
        // A null field drops its key, and the later load throws.
        JSONObject json = new JSONObject();

        try {

            json.put(FIELD_USER_INFO, mUserInfoEndpoint);
            json.put(FIELD_TOKEN, mTokenEndpoint);
            json.put(FIELD_REVOKE, mRevokeEndpoint);
            json.put(FIELD_AUTHORIZATION, mAuthorizationEndpoint);
            json.put(FIELD_AUTHORIZATION_FOR_APP, mAuthorizationEndpointForApp);
            json.put(FIELD_AUTHORITY, mAuthority);
            json.put(FIELD_IS_CHINA, mIsChina);
            json.put(FIELD_ENVIRONMENT, mEnvironment);
        }
        catch (JSONException ex) {

            // Values are strings, booleans or ints, so put cannot fail in practice; any failure is
            // rethrown unchecked.
            throw new IllegalStateException("Unable to serialize authorization request", ex);
        }

        return json;
    }

    static ClientEndpointsConfiguration emptyEndpointsConfiguration() {

        // Returns null rather than an object, so every failure path in AutoDiscoveryHelper gives
        // the callback null endpoints.
        return null;
    }
}
