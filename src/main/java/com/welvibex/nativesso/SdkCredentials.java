/*
 * Picks the client id, client secret, redirect URI and shared application name for one of four
 * environments from an integer code, and bundles them into a new BaseCredential.
 */
package com.welvibex.nativesso;

public class SdkCredentials {

    static final String APPLICATION_NAME = "IDMSMobileDemoSSO";
    static final String CLIENT_ID_DEV = "YOUR_CLIENT_ID_DEV";
    static final String CLIENT_ID_PREPROD = "YOUR_CLIENT_ID_PREPROD";
    static final String CLIENT_ID_PROD = "YOUR_CLIENT_ID_PROD";
    static final String CLIENT_ID_UAT = "YOUR_CLIENT_ID_UAT";
    static final String CLIENT_SECRET_DEV = "YOUR_CLIENT_SECRET_DEV";
    static final String CLIENT_SECRET_PREPROD = "YOUR_CLIENT_SECRET_PREPROD";
    static final String CLIENT_SECRET_PROD = "YOUR_CLIENT_SECRET_PROD";
    static final String CLIENT_SECRET_UAT = "YOUR_CLIENT_SECRET_UAT";
    /**
     * Dev, preprod and prod share one callback URI, and only UAT uses a separate scheme.
     */
    static final String REDIRECT_URI_DEV = "idmsmobiledemosso://callback";
    static final String REDIRECT_URI_PREPROD = "idmsmobiledemosso://callback";

    static final String REDIRECT_URI_UAT = "idmsmobiledemosso.uat://callback";
    static final String REDIRECT_URI_PROD = "idmsmobiledemosso://callback";


    /**
     * Maps 1 to UAT, 2 to preprod and 3 to prod. Any other value, such as 0 or -1, falls to the
     * dev set, so a credential is always returned. The constructor takes its arguments as id,
     * redirect URI, application name, then secret.
     */
    public static BaseCredential getClientCredentials(int environment, boolean IPCheck) {
        switch (environment) {
            case 1: {   //uat
                return new BaseCredential(CLIENT_ID_UAT, REDIRECT_URI_UAT, APPLICATION_NAME, CLIENT_SECRET_UAT);
            }
            case 2: {   //preprod
                return new BaseCredential(CLIENT_ID_PREPROD, REDIRECT_URI_PREPROD, APPLICATION_NAME, CLIENT_SECRET_PREPROD);
            }
            case 3: {   //prod
                return new BaseCredential(CLIENT_ID_PROD, REDIRECT_URI_PROD, APPLICATION_NAME, CLIENT_SECRET_PROD);
            }
            default: {
                //dev
                return new BaseCredential(CLIENT_ID_DEV, REDIRECT_URI_DEV, APPLICATION_NAME, CLIENT_SECRET_DEV);
            }
        }
    }


}
