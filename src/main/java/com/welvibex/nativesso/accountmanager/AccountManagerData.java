package com.welvibex.nativesso.accountmanager;

/**
 * What the account manager holds for one client: its serialized AuthState, its auth token, the
 * client ID it is stored under and, when it was found through the token storage, that client's
 * serialized credentials.
 */
public class AccountManagerData {

    public final String authState;
    public final String authToken;
    public final String clientID;
    public final String baseCredentialsJson;

    public AccountManagerData(String authState, String authToken, String clientID, String baseCredentialsJson) {
        this.authState = authState;
        this.authToken = authToken;
        this.clientID = clientID;
        this.baseCredentialsJson = baseCredentialsJson;
    }
}
