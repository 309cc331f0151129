package com.welvibex.nativesso.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvibex.nativesso.CredentialStorage;

import net.openid.appauth.AuthorizationManagementActivity;

/**
 * {@link Activity} that receives authorization redirect URIs, and delegates it to {@link ResultManagerActivity}
 * for handling. If the URI does not match the configured redirectUrl, will forward it to
 * {@link AuthorizationManagementActivity}
 */
public class RedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData()!=null && CredentialStorage.getInstance()!=null
                && getIntent().getData().toString().equalsIgnoreCase(CredentialStorage.getInstance().getClientCredential().getRedirectUrl())){
            Intent resultManagerIntent = new Intent(this, ResultManagerActivity.class);
            resultManagerIntent.setData(getIntent().getData());
            resultManagerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(resultManagerIntent);
        } else {
            Intent responseHandlingIntent =
                    AuthorizationManagementActivity.createResponseHandlingIntent(
                            this,
                            getIntent().getData());
            startActivity(responseHandlingIntent);
        }

        finish();
    }
}
