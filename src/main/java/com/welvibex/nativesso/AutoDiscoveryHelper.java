/*
 * Fetches an OpenID discovery document and turns it into a ClientEndpointsConfiguration for one
 * environment. performAutoDiscovery downloads the document through a TLSConnectionBuilder and
 * hands the result to generateClientConfiguration. That method takes the token and authorization
 * endpoints as published, decides China versus global from scopes_supported, and fills the user
 * info, revoke and per-app authorization endpoints. Each of those uses the discovery value when
 * there is one, or else a region-specific suffix appended to the authority host. Every failure
 * path passes the value from emptyEndpointsConfiguration, which is null, together with an
 * SSOServiceException.
 */
package com.welvibex.nativesso;

import android.net.Uri;
import android.util.Log;

import com.welvibex.nativesso.exeptions.SSOServiceException;
import com.welvibex.nativesso.lollipopconnection.TLSConnectionBuilder;
import com.se.module.seidms.AuthentModule;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;

import org.json.JSONException;

public class AutoDiscoveryHelper {

    private static final String TAG = "AutoDiscoveryHelper";
    private static final String REVOCATION_ENDPOINT_KEY = "revocation_endpoint";
    /**
     * These suffixes are used only when the discovery document does not provide the endpoint, and
     * are appended to the scheme-plus-authority host.
     */
    private static final String CHINA_REVOKE_ENDPOINT_SUFFIX = "/accessmanager/oauth2/se/revoke";
    private static final String GLOBAL_REVOKE_ENDPOINT_SUFFIX = "/identity/services/oauth2/revoke";
    private static final String GLOBAL_USER_INFO_ENDPOINT_SUFFIX = "/identity/services/oauth2/userinfo";
    private static final String CHINA_USER_INFO_ENDPOINT_SUFFIX = "/accessmanager/oauth2/se/userinfo";
    private static final String GLOBAL_AUTHORIZATION_ENDPOINT_SUFFIX = "/services/oauth2/authorize";
    private static final String GLOBAL_AUTHORIZATION_ENDPOINT_PART = "/identity/services/apexrest/App/";
    public static final String CHATTER_API = "chatter_api";

    /**
     * On success the endpoints are set and the exception is null; on failure the endpoints are
     * null and the exception is set.
     */
    public interface EndpointsReceivedCallback {
        void onEndpointsReceived(ClientEndpointsConfiguration endpoints, SSOServiceException exception);
    }


    /**
     * Returns at once; the result arrives later, only through the callback, and the environment is
     * stored unchanged in the built configuration.
     */
    public static void performAutoDiscovery(Uri autodiscoveryUri, final int environment, final EndpointsReceivedCallback callback) {

        AuthorizationServiceConfiguration.fetchFromUrl(autodiscoveryUri, new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {

            @Override
            public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {

                if (ex != null) {

                    // A fetch error carries the library's error description into the
                    // SSOServiceException.
                    callback.onEndpointsReceived(ClientEndpointsConfiguration.emptyEndpointsConfiguration(), SSOServiceException.autodiscoveryEx(ex.errorDescription));
                    return;
                }

                // A configuration built without a discovery document cannot yield the China check
                // or the fallbacks, so it is reported as an autodiscovery failure with no
                // description.
                if (serviceConfiguration == null || serviceConfiguration.discoveryDoc == null) {

                    callback.onEndpointsReceived(ClientEndpointsConfiguration.emptyEndpointsConfiguration(), SSOServiceException.autodiscoveryEx(null));
                    return;
                }

                callback.onEndpointsReceived(generateClientConfiguration(serviceConfiguration, environment), null);

            }
        }, new TLSConnectionBuilder());
    }

    /**
     * Returns null when the configuration or its discovery document is null, so callers must check
     * the result before using it.
     */
    public static ClientEndpointsConfiguration generateClientConfiguration(AuthorizationServiceConfiguration serviceConfiguration, int environment) {

        ClientEndpointsConfiguration endpoints = ClientEndpointsConfiguration.emptyEndpointsConfiguration();

        if (serviceConfiguration == null) {

            return endpoints;
        }

        //no parsing needed on token endpoint
        String userTokenEndpoint = serviceConfiguration.tokenEndpoint.toString();

        //recover the authority
        Uri discoveryAuthorizationEndpoint = serviceConfiguration.authorizationEndpoint;
        String authorityHost = discoveryAuthorizationEndpoint.getScheme() + "://" + discoveryAuthorizationEndpoint.getAuthority();

        AuthorizationServiceDiscovery discoveryDoc = serviceConfiguration.discoveryDoc;
        if (discoveryDoc == null) {
            return endpoints;
        }

        //recover China or not?

        // scopes_supported is optional; a document without it lists no scopes.
        String[] scopesSupported = discoveryDoc.getScopesSupported() == null ? new String[] {}
                : discoveryDoc.getScopesSupported().toArray(new String[] {});
        // China unless scopes_supported lists chatter_api, so an empty or missing scope list also
        // counts as China.
        boolean isChina = true;
        for (String scope : scopesSupported) {
            if ("chatter_api".equals(scope)) {
                isChina = false;
                break;
            }
        }

        // These calls must come after the scope scan, because each fallback depends on isChina.
        String userInfoEndpoint = getUserInfoEndpoint(discoveryDoc, authorityHost, isChina);
        String revokeEndpoint = getRevokeEndpoint(discoveryDoc, authorityHost, isChina);
        String authorizationEndpointForApp = getAuthorizationEndpointForApp(discoveryAuthorizationEndpoint, authorityHost, isChina);

        SEBusLog.logVerbose(TAG, "authorityHost: " + authorityHost, AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "discoveryAuthorizationEndpoint: " + discoveryAuthorizationEndpoint.toString(), AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "authorizationEndpointForApp: " + authorizationEndpointForApp, AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "revokeEndpoint: " + revokeEndpoint, AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "tokenEndpoint: " + userTokenEndpoint, AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "isChina: " + isChina, AuthentModule.getInstance());
        SEBusLog.logVerbose(TAG, "userInfoEndpoint: " + userInfoEndpoint, AuthentModule.getInstance());

        endpoints = new ClientEndpointsConfiguration(authorityHost,  discoveryAuthorizationEndpoint.toString(), authorizationEndpointForApp, revokeEndpoint, userTokenEndpoint, userInfoEndpoint, isChina, environment);

        return endpoints;

    }

    private static String getUserInfoEndpoint(AuthorizationServiceDiscovery discoveryDoc, String authorityHost, Boolean isChina) {

        // The userinfo_endpoint from the discovery document wins; only when it is absent is the
        // region-specific suffix used.
        String userInfoEndpoint = (discoveryDoc != null && discoveryDoc.getUserinfoEndpoint() != null) ?
                discoveryDoc.getUserinfoEndpoint().toString() :
                (isChina ? authorityHost + CHINA_USER_INFO_ENDPOINT_SUFFIX : authorityHost + GLOBAL_USER_INFO_ENDPOINT_SUFFIX);

        return userInfoEndpoint;
    }

    private static String getRevokeEndpoint(AuthorizationServiceDiscovery discoveryDoc, String authorityHost, Boolean isChina) {

        String revokeEndpoint = null;
        try {
            // getString throws when revocation_endpoint is missing, so revokeEndpoint stays null
            // and the fallback below applies.
            revokeEndpoint = (discoveryDoc != null) ? discoveryDoc.docJson.getString(REVOCATION_ENDPOINT_KEY) : null;
        }catch (JSONException jsonEx) {
            Log.e(TAG, "revocation_endpoint parameter not found");
        }
        if (revokeEndpoint == null) {
            revokeEndpoint = isChina ? authorityHost + CHINA_REVOKE_ENDPOINT_SUFFIX : authorityHost + GLOBAL_REVOKE_ENDPOINT_SUFFIX;
        }

        return revokeEndpoint;
    }

    private static String getAuthorizationEndpointForApp(Uri discoveryAuthorizationEndpoint, String authorityHost, Boolean isChina) {

        String authorizationEndpointForApp = discoveryAuthorizationEndpoint.toString();

        // China keeps the discovered authorization endpoint as is; global replaces it with a
        // template whose placeholder getAuthorizationEndpointForApp later swaps for the
        // application name.
        if (!isChina) {

            authorizationEndpointForApp = authorityHost + GLOBAL_AUTHORIZATION_ENDPOINT_PART + ClientEndpointsConfiguration.PLACEHOLDER_APP_NAME + GLOBAL_AUTHORIZATION_ENDPOINT_SUFFIX;
        }

        return authorizationEndpointForApp;
    }
}
