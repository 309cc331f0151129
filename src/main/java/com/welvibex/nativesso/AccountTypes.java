package com.welvibex.nativesso;

import android.content.res.Resources;

import com.se.module.seidms.R;

/**
 * Utility to retrieve the corresponding account type according to the current
 * @ClientCredential
 */

public class AccountTypes {

    /**
     * Returns the account type according to the current @ClientCredential static instance.
     *
     * @param resources a @Resources object allowing to get the corresponding string resource
     * @return          a @String corresponding to the current used account.
     */
    public static String getAccountType(Resources resources) {

        // Falls back to production when init has not run or stored a null credential, so this
        // works before any credential exists.
        return getAccountType((CredentialStorage.getInstance() != null && CredentialStorage.getInstance().getClientCredential() != null) ?
                CredentialStorage.getInstance().getClientCredential().getEnvironment() :
                Environments.ENV_PROD, resources);
    }

    /**
     * Returns the account type according to the given @env argument.
     * @param env       the environment corresponding to the wished account type
     * @param resources a @Resources object allowing to get the corresponding string resource
     * @return a @String corresponding to the current used account.
     */
    public static String getAccountType(int env, Resources resources) {

        // Only production, pre-production and UAT have their own resource; ENV_DEV and any other
        // value fall through to the _sit account type.
        switch (env) {

            case Environments.ENV_PROD:
                return resources.getString(R.string.seidms_account_type);
            case Environments.ENV_PREPROD:
                return resources.getString(R.string.seidms_account_type_ppr);
            case Environments.ENV_UAT:
                return resources.getString(R.string.seidms_account_type_uat);
            default:
                return resources.getString(R.string.seidms_account_type_sit);
        }
    }
}
