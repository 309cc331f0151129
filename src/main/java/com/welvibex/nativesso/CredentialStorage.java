package com.welvibex.nativesso;

/**
 * Class holding the current ClientCredential in this SDK
 *
 * @see ClientCredential
 */
public class CredentialStorage {

    /**
     * Static instance of @CredentialStorage
     */
    private static CredentialStorage instance;

    /**
     * Instance of @ClientCredential to and from which the endpoints will be parsed
     *
     */
    private ClientCredential mClientCredential;

    /**
     * Default constructor
     *
     * @param clientCredential  @ClientCredential holder
     */
    private CredentialStorage(ClientCredential clientCredential) {

        this.mClientCredential = clientCredential;
    }

    /**
     * Initializes the static @CredentialStorage instance from the specified @ClientCredential
     *
     * @param clientCredential  @ClientCredential holder
     */
    public static void init(ClientCredential clientCredential) {

        // Each call replaces the previous instance. A null credential is accepted, and
        // getClientCredential then returns null.
        CredentialStorage.instance = new CredentialStorage(clientCredential);
    }

    /**
     * Returns the unique @CredentialStorage instance
     *
     * @return The current @CredentialStorage or null
     */
    public static CredentialStorage getInstance() {

         // Null until init is called; AccountTypes then falls back to production.
         return CredentialStorage.instance;
    }

    /**
     * Returns the current @ClientCredential
     *
     * @return The current @ClientCredential
     */
    public ClientCredential getClientCredential() {

        return this.mClientCredential;
    }
}
