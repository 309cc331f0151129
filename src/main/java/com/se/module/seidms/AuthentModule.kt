package com.se.module.seidms

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import com.welvibex.nativesso.ClientCredential
import com.welvibex.nativesso.NativeSSO
import com.welvibex.nativesso.SSOAuthStateToken
import com.welvibex.nativesso.exeptions.SSOServiceException
import com.se.module.seidms.bus.handlers.SEIDMSRefreshTokenMessageHandler
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.utils.DurationUtils
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.bus.SEBusSubscription
import com.se.module.semodulemanager.bus.message.analytics.SEBusAnalytics
import com.se.module.semodulemanager.bus.message.log.SEBusLog
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.SEModule
import com.se.module.semodulemanager.model.mode.SEMode
import com.se.module.semodulemanager.model.mode.SEModuleMode

/**
 * Main class for managing the authentication module.
 * Module handles user login/logout, token management, user profile display,
 * and IDMS operations.
 * This is a singleton class - use createInstance() to create and getInstance() to retrieve.
 *
 * @see SEModule
 * @see ClientCredential
 */
class AuthentModule private constructor(context: Context, name: String) :
    SEModule(context, name) {

    /**
     * Instance of NativeSSO used for authentication operations.
     * Initialized via [initializeWithCredentials].
     */
    private var nativeSSO: NativeSSO? = null

    /**
     * Timing data of the connection process
     */
    internal lateinit var duration: DurationUtils


    /**
     * List of bus subscriptions managed by this module.
     */
    private val subscriptions: MutableList<SEBusSubscription> = mutableListOf()

    /**
     * Activates the module with the default STANDARD mode.
     *
     * Example usage:
     * ```kotlin
     * val module = AuthentModule.createInstance(context)
     * module.activate()
     * ```
     *
     * Note: Credentials must be initialized via [initializeWithCredentials] before
     * any authentication operation.
     *
     * @see activate
     */
    override fun activate() {
        // With no mode given, the module activates in STANDARD mode.
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Activates the module with a specific mode.
     *
     * Sets the mode, subscribes to the bus events and sets the module state to ACTIVATED.
     *
     * @param mode The mode to use
     *
     * Note: Credentials must be initialized via [initializeWithCredentials] before
     * any authentication operation.
     *
     * @see activate
     */
    override fun activate(mode: SEMode) {
        // The mode and subscriptions are set up before the state becomes ACTIVATED, so guarded
        // operations only proceed once the bus handler is in place.
        this.mode = mode // Set the mode
        initSubscriptions()          // Initialize bus subscriptions
        activationState = ActivationState.ACTIVATED // Set the module state to ACTIVATED
    }

    /**
     * Deactivates the module.
     *
     * This method removes all bus subscriptions and sets the module state to DEACTIVATED.
     *
     * @param reason The reason for deactivation
     */
    override fun deactivate(reason: String) {
        removeSubscriptions()
        // After this, every guarded operation takes its not-ready branch until activate is called
        // again. The NativeSSO instance is kept, so a later activate needs no new credentials.
        activationState = ActivationState.DEACTIVATED
    }

    /**
     * Initializes the bus subscriptions for module events.
     * Sets up the listener for refresh token requests.
     */
    private fun initSubscriptions() {
        // Registers the refresh-token handler on the "seidms.refreshtoken" topic. The returned
        // subscription is kept so removeSubscriptions() can unsubscribe it later. The handler
        // property is declared at the end of the class but is initialized during construction, so
        // it is set before activate can be called on an instance returned by createInstance.
        subscriptions.apply {
            add(SEBus.subscribe("seidms.refreshtoken", seIDMSRefreshTokenSubscriber))
        }
    }


    /**
     * Removes all active bus subscriptions.
     * Called during module deactivation to clean up resources.
     */
    private fun removeSubscriptions() {
        // Each stored subscription is passed to SEBus.unSubscribe, then forgotten. This is the only
        // place subscriptions are released, from both deactivate and destroy.
        subscriptions.forEach { SEBus.unSubscribe(it) }
        subscriptions.clear()
    }

    /**
     * Initializes the module with ClientCredential.
     *
     * This method must be called before using any authentication operations.
     * It creates the NativeSSO Instance.
     *
     * @param context The application context
     * @param credentials The client credentials
     *
     * Example usage:
     * ```kotlin
     * module.initializeWithCredentials(context, credentials)
     * ```
     *
     * @see ClientCredential
     */
    fun initializeWithCredentials(context: Context, credentials: ClientCredential) {
        // Replaces any previous NativeSSO instance. This may be called before or after activate,
        // since every operation checks both conditions.
        nativeSSO = NativeSSO(context, credentials)
    }

    /**
     * Checks if a permission is needed by NativeSSO.
     *
     * @param context The application context
     * @return true if permission is needed, false otherwise
     */
    fun isPermissionNeeded(context: Context) = NativeSSO.isPermissionNeeded(context)

    /**
     * Launches the authentication flow to log in to the IDMS platform.
     *
     * Example usage:
     * ```kotlin
     * module.login(activity, requestCode)
     * ```
     *
     * @param activity The activity from which to launch the login flow
     * @param requestCode The request code to identify the login request in onActivityResult
     */
    fun login(
        activity: Activity,
        requestCode: Int
    ) {
        // Every operation needs both conditions: activate() must have run, and
        // initializeWithCredentials() must have created NativeSSO. If either is missing, only a
        // warning is logged, nothing is launched and nothing is thrown.
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            SEBusLog.logDebug(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                this
            )
            // Restarts the connection timer each time a login flow is launched. The property is
            // lateinit, so reading duration before any login or logout throws
            // UninitializedPropertyAccessException.
            duration = DurationUtils(System.currentTimeMillis())
            SEBusAnalytics.logEvent(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                Bundle(),
                this
            )
            // nativeSSO was checked non-null in the condition above; the other guarded calls below
            // rely on the same check.
            nativeSSO!!.login(
                activity,
                requestCode
            )
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
        }
    }


    /**
     * Launches the authentication flow to log in to the IDMS platform with a customizable tab color.
     *
     * @param activity The activity from which to launch the login flow
     * @param requestCode The request code to identify the login request in onActivityResult
     * @param customTabColor The color to apply to the authentication tab
     */
    fun login(
        activity: Activity,
        requestCode: Int,
        customTabColor: Int
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            SEBusLog.logDebug(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                this
            )
            duration = DurationUtils(System.currentTimeMillis())
            SEBusAnalytics.logEvent(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                Bundle(),
                this
            )
            nativeSSO!!.login(
                activity,
                requestCode,
                customTabColor
            )
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
        }
    }

    /**
     * Launches the authentication flow to log in to the IDMS platform with additional parameters.
     *
     * @param activity The activity from which to launch the login flow
     * @param requestCode The request code to identify the login request in onActivityResult
     * @param customTabColor The color to apply to the authentication tab
     * @param additionalParameters Additional parameters passed to NativeSSO
     */
    fun login(
        activity: Activity,
        requestCode: Int,
        customTabColor: Int,
        additionalParameters: Map<String, String>
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            SEBusLog.logDebug(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                this
            )
            duration = DurationUtils(System.currentTimeMillis())

            SEBusAnalytics.logEvent(
                moduleInfo.name,
                "AUTH_FLOW_LAUNCHED",
                Bundle(),
                this
            )
            // The additional parameters map is handed to NativeSSO unchanged; an empty map is
            // passed through as is.
            nativeSSO!!.login(activity, requestCode, customTabColor, additionalParameters)
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
        }
    }

    /**
     * Launches the logout flow to disconnect the user from the IDMS platform.
     *
     * Example usage:
     * ```kotlin
     * module.logout(activity, requestCode)
     * ```
     *
     * @param activity The activity from which to launch the logout flow
     * @param requestCode The request code to identify the logout request in onActivityResult
     */
    fun logout(
        activity: Activity,
        requestCode: Int
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            SEBusLog.logDebug(
                moduleInfo.name,
                "AUTH_LOGOUT",
                this
            )
            // Logout also resets the timer, so duration always measures from the most recent login
            // or logout launch.
            duration = DurationUtils(System.currentTimeMillis())
            SEBusAnalytics.logEvent(
                moduleInfo.name,
                "AUTH_LOGOUT",
                Bundle(),
                this
            )
            // The logout request code is forwarded unchanged so the caller can match the result in
            // onActivityResult.
            nativeSSO!!.logout(
                activity,
                requestCode
            )
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
        }
    }


    /**
     * Launches the logout flow to disconnect the user from the IDMS platform with a customizable tab color.
     *
     * @param activity The activity from which to launch the logout flow
     * @param requestCode The request code to identify the logout request in onActivityResult
     * @param customTabColor The color to apply to the logout tab
     */
    fun logout(
        activity: Activity,
        requestCode: Int,
        customTabColor: Int
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            SEBusLog.logDebug(
                moduleInfo.name,
                "AUTH_LOGOUT",
                this
            )
            duration = DurationUtils(System.currentTimeMillis())
            SEBusAnalytics.logEvent(
                moduleInfo.name,
                "AUTH_LOGOUT",
                Bundle(),
                this
            )
            nativeSSO!!.logout(
                activity,
                requestCode,
                customTabColor,
            )
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
        }
    }

    /**
     * Retrieves the authentication token from the current session.
     *
     * This method retrieves the token from the session. The token is returned via
     * the callback.
     *
     * Example usage:
     * ```kotlin
     * module.getToken(activity) { authState ->
     *     if (authState != null) {
     *     }
     * }
     * ```
     *
     * @param activity The activity context to get the token
     * @param onTokenReceived Callback function that receives the authentication token.
     * Returns null if no token is available or the module is not ready.
     */
    fun getToken(
        activity: Activity,
        onTokenReceived: (authState: SSOAuthStateToken?) -> Unit
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            nativeSSO!!.getToken(activity) { authState: SSOAuthStateToken? ->
                onTokenReceived(
                    authState
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            // The callback is still invoked, synchronously and with null. A caller waiting on it
            // therefore gets an answer even when the module is not ready, but cannot tell that
            // case apart from "no token".
            onTokenReceived(null)
        }
    }

    /**
     * Retrieves the authentication token from the current session, passing the
     * allowActivityLaunch flag to NativeSSO.
     *
     * Example usage:
     * ```kotlin
     * module.getToken(activity, allowActivityLaunch = true) { authState ->
     *     if (authState != null) {
     *     }
     * }
     * ```
     *
     * @param activity The activity context to get the token
     * @param allowActivityLaunch Whether NativeSSO may launch an activity
     * @param onTokenReceived Callback function that receives the authentication token.
     * Returns null if no token is available or the module is not ready.
     *
     * @deprecated Not useful anymore. Use [getToken] instead.
     */
    @Deprecated(
        message = "Not useful anymore",
        replaceWith = ReplaceWith("getToken(onTokenReceived: (authState: SSOAuthStateToken?) -> Unit)", "com.se.module.seidms")
    )
    /**
     * Kept for existing callers. The replacement target is the callback-only overload, which never
     * allows an activity launch.
     */
    fun getToken(
        activity: Activity,
        allowActivityLaunch: Boolean,
        onTokenReceived: (authState: SSOAuthStateToken?) -> Unit
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            nativeSSO!!.getToken(
                activity,
                allowActivityLaunch
            ) { authState: SSOAuthStateToken? ->
                onTokenReceived(
                    authState
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            onTokenReceived(null)
        }
    }

    /**
     * Retrieves the authentication token from the current session.
     *
     * This method retrieves the token from the session. The token is returned via
     * the callback.
     *
     * Example usage:
     * ```kotlin
     * module.getToken() { authState ->
     *     if (authState != null) {
     *     }
     * }
     * ```
     *
     * @param onTokenReceived Callback function that receives the authentication token.
     * Returns null if no token is available or the module is not ready.
     */
    fun getToken(onTokenReceived: (authState: SSOAuthStateToken?) -> Unit) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            // No activity is passed and activity launch is disabled. This overload can therefore
            // only return a token the session already has, and never opens UI.
            nativeSSO!!.getToken(null, false) { authState: SSOAuthStateToken? ->
                onTokenReceived(
                    authState
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            onTokenReceived(null)
        }
    }

    /**
     * Refreshes the authentication token using the current activity context.
     *
     * The result is returned via the callback.
     *
     * Example usage:
     * ```kotlin
     * module.refreshToken(activity) { newAuthState ->
     *     if (newAuthState != null) {
     *         // Token refreshed successfully
     *     } else {
     *         // Refresh failed, user may need to re-authenticate
     *     }
     * }
     * ```
     *
     * @param activity The activity context required for token refresh operation
     * @param onTokenRefreshed Callback function that receives the refreshed authentication token.
     * Returns null if the module is not ready.
     */
    @Suppress("DEPRECATION")
    fun refreshToken(activity: Activity, onTokenRefreshed: (authState: SSOAuthStateToken?) -> Unit) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            // The result from NativeSSO is forwarded unchanged, including a null state or a state
            // that carries an exception.
            nativeSSO!!.refreshToken(activity) { authState: SSOAuthStateToken? ->
                onTokenRefreshed(
                    authState
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            onTokenRefreshed(null)
        }
    }

    /**
     * Refreshes the authentication token without an activity context.
     *
     * Example usage:
     * ```kotlin
     * module.refreshToken { newAuthState ->
     *     if (newAuthState != null) {
     *     } else {
     *         // Refresh failed, user may need to re-authenticate
     *     }
     * }
     * ```
     *
     * @param onTokenRefreshed Callback function that receives the refreshed authentication token.
     * Returns null if the module is not ready.
     */
    fun refreshToken(onTokenRefreshed: (authState: SSOAuthStateToken?) -> Unit) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            // A null activity is passed, so this refresh runs without any UI context.
            nativeSSO!!.refreshToken(null) { authState: SSOAuthStateToken? ->
                onTokenRefreshed(
                    authState
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            onTokenRefreshed(null)
        }
    }

    /**
     * Invalidates the current authentication token.
     *
     * The result is returned via the callback.
     *
     * Example usage:
     * ```kotlin
     * val handler = Handler(Looper.getMainLooper())
     * module.revokeToken(activity, { isSuccess: Boolean, error: Exception? ->
     *     if (isSuccess) {
     *         // Token successfully invalidated
     *     } else {
     *         // Invalidation failed, handle error
     *     }
     * }, handler)
     * ```
     *
     * @param activity The activity context required for token invalidation operation
     * @param onTokenInvalidated Callback function that receives the invalidation result.
     * - First parameter: true if token was successfully invalidated, false otherwise
     * - Second parameter: exception if an error occurred during invalidation, null otherwise
     * @param handler The handler passed to NativeSSO for the revocation
     *
     * @see isUserLoggedIn for checking authentication status
     */
    fun revokeToken(activity: Activity, onTokenInvalidated: (Boolean, Exception?) -> Unit, handler: Handler) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            // The handler is passed through to NativeSSO unchanged, and the result pair is
            // forwarded as received.
            nativeSSO!!.revokeToken(activity, { isSuccess: Boolean, error: Exception? ->
                onTokenInvalidated(
                    isSuccess,
                    error
                )
            }, handler)
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            // Not-ready is reported as false with a null error. A failed revocation may carry an
            // exception, which gives the caller a way to tell the two cases apart.
            onTokenInvalidated(false, null)
        }
    }

    /**
     * Checks if the user is currently logged in.
     *
     * The result is returned via the callback.
     *
     * Example usage:
     * ```kotlin
     * module.isUserLoggedIn(activity) { isLoggedIn ->
     *     if (isLoggedIn) {
     *     } else {
     *         // User is not logged in, show login prompt
     *     }
     * }
     * ```
     *
     * @param activity The activity context required for authentication status verification
     * @param isUserLoggedIn Callback function that receives the authentication status.
     * Receives false if the module is not ready.
     * @deprecated replaced by getToken. if the token into the callback is null, user is not logged in
     */
    @Deprecated(
        message = "replaced by getToken. if the token into the callback is null, user is not logged in"
    )
    fun isUserLoggedIn(activity: Activity, isUserLoggedIn: (Boolean) -> Unit) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            nativeSSO!!.isUserLoggedIn(activity) { status: Boolean ->
                isUserLoggedIn(
                    status
                )
            }
        } else {
            SEBusLog.logWarn(
                AuthentModule::class.java.name,
                "nativeSSO not initialized or module not activated",
                this
            )
            // When the module is not ready, the callback receives false, the same value as a
            // logged-out user.
            isUserLoggedIn(false)
        }
    }


    /**
     * Launches the user profile editing interface.
     *
     * Example usage:
     * ```kotlin
     * try {
     *     module.showUserProfile(activity, redirectUri)
     * } catch (e: SEAuthentModuleException) {
     *     // Handle profile edition error
     * }
     * ```
     *
     * @param activity The activity from which to launch the profile edition interface
     * @param redirectUri The URI to redirect to after profile edition
     *
     * @throws SEAuthentModuleException If an error occurs during profile edition launch
     *
     * @see SEAuthentModuleException
     */
    @Throws(SEAuthentModuleException::class)
    fun showUserProfile(activity: Activity, redirectUri: String) {
        // Only SSOServiceException is wrapped into SEAuthentModuleException. Any other exception
        // from NativeSSO passes through unchanged, and the not-ready branch does not throw.
        try {
            if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
                SEBusLog.logDebug(
                    moduleInfo.name,
                    "PROFILE EDITION LAUNCHED",
                    this
                )
                // The analytics event name differs from the debug log text just above. Both
                // strings are emitted as they stand.
                SEBusAnalytics.logEvent(
                    moduleInfo.name,
                    "PROFILE_EDITION",
                    Bundle(),
                    this
                )
                // redirectUri is forwarded as given, without any check here.
                nativeSSO!!.showUserProfile(activity, redirectUri)
            } else {
                SEBusLog.logWarn(
                    AuthentModule::class.java.name,
                    "nativeSSO not initialized or module not activated",
                    this
                )
            }
        } catch (e: SSOServiceException) {
            throw SEAuthentModuleException(
                "Problem during user profile display",
                "Android IDMS module",
                e
            )
        }
    }

    /**
     * Launches the user profile completion interface.
     *
     * Example usage:
     * ```kotlin
     * try {
     *     module.showUserProfileCompletion(activity, redirectUri)
     * } catch (e: SEAuthentModuleException) {
     *     // Handle profile completion error
     * }
     * ```
     *
     * @param activity The activity from which to launch the profile completion interface
     * @param redirectUri The URI to redirect to after profile completion
     *
     * @throws SEAuthentModuleException If an error occurs during profile completion launch
     *
     * @see SEAuthentModuleException
     */
    @Throws(SEAuthentModuleException::class)
    fun showUserProfileCompletion(activity: Activity, redirectUri: String) {
        try {
            if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
                SEBusLog.logDebug(
                    moduleInfo.name,
                    "PROFILE_COMPLETION_LAUNCHED",
                    this
                )
                // Profile completion uses its own analytics event, separate from profile edition.
                SEBusAnalytics.logEvent(
                    moduleInfo.name,
                    "PROFILE_COMPLETION",
                    Bundle(),
                    this
                )
                // Any SSOServiceException thrown by this call is wrapped by the catch below.
                nativeSSO!!.showUserProfileCompletion(activity, redirectUri)
            } else {
                SEBusLog.logWarn(
                    AuthentModule::class.java.name,
                    "nativeSSO not initialized or module not activated",
                    this
                )
            }
        } catch (e: SSOServiceException) {
            throw SEAuthentModuleException(
                "Problem during profile completion display",
                "Android IDMS module",
                e
            )
        }
    }

    /**
     * Performs a session transfer to another application.
     *
     * Refreshes the token, then asks NativeSSO for an encoded URL built with the
     * access token for the target application.
     *
     * Example usage:
     * ```kotlin
     * module.sessionTransfer(
     *     activity = this,
     *     targetAppName = targetAppName,
     *     targetLinkUri = targetLinkUri,
     *     openWebsite = false
     * ) { encodedUrl, error ->
     *     if (encodedUrl != null) {
     *         // Session transfer successful
     *     } else {
     *         // Handle error
     *     }
     * }
     * ```
     *
     * @param activity The activity from which to launch the session transfer
     * @param targetAppName The name of the target application for session transfer
     * @param targetLinkUri The URI of the target application
     * @param openWebsite Passed to NativeSSO; defaults to false
     * @param onEncodedUrlReceived Callback function that receives the encoded URL or an exception
     *
     * @throws SEAuthentModuleException If an error occurs during session transfer setup
     *
     * @see SEAuthentModuleException
     */
    @Throws(SEAuthentModuleException::class)
    fun sessionTransfer(
        activity: Activity,
        targetAppName: String,
        targetLinkUri: String?,
        openWebsite: Boolean = false,
        onEncodedUrlReceived: (url: String?, Exception?) -> Unit
    ) {
        if (activationState == ActivationState.ACTIVATED && nativeSSO != null) {
            try {
                // The token is refreshed first so the session transfer always gets a freshly
                // refreshed access token. A null state is reported as an error.
                refreshToken(activity) { token ->
                    token?.let {
                        if (it.exception == null) {
                            // The value passed to NativeSSO as the transfer token is the access
                            // token of the refreshed state, not an ID token.
                            val idToken = it.accessToken
                            nativeSSO!!.sessionTransfer(
                                activity,
                                targetAppName,
                                targetLinkUri,
                                idToken,
                                openWebsite
                            ) { encodedUrl, exception ->
                                onEncodedUrlReceived(
                                    encodedUrl,
                                    exception
                                )
                            }
                        } else {
                            // A refresh that returns a state carrying an exception is reported
                            // through the callback with a null URL, and no transfer is attempted.
                            onEncodedUrlReceived(null, it.exception)
                        }
                    } ?: onEncodedUrlReceived(
                        null,
                        SEAuthentModuleException("Token not refreshed", "seidms", null)
                    )
                }
            } catch (e: SEAuthentModuleException) {
                onEncodedUrlReceived(null, e)
            }
        } else {
            // Unlike the other operations, the not-ready case here logs nothing. It reports an
            // SEAuthentModuleException through the callback so the caller always gets an error
            // object.
            onEncodedUrlReceived(
                null,
                SEAuthentModuleException(
                    "nativeSSO not initialized or module not activated",
                    "seidms",
                    null
                )
            )
        }
    }

    companion object {
        /**
         * Singleton instance of the AuthentModule.
         * Ensures only one instance exists throughout the application lifecycle.
         */
        @Volatile
        private var INSTANCE: AuthentModule? = null
        /**
         * Opened once at creation with MODE_PRIVATE under "settings_preferences". It is not
         * cleared by destroy().
         */
        private var ciamSharedPreferences: SharedPreferences? = null

        /**
         * Creates an instance of the authentication module.
         * This method creates a singleton instance of the AuthentModule.
         * The instance is stored in the INSTANCE property for future retrieval.
         *
         * @param context The application context
         * @return The created AuthentModule instance
         */
        @JvmStatic
        fun createInstance(context: Context): AuthentModule {
            // Once an instance exists, later calls return it and ignore the new context.
            // Preferences and the module are built only from the context of the call that created
            // the instance.
            return INSTANCE ?: run {
                // Locks on the companion object so the preferences and the instance are assigned
                // together under one lock. INSTANCE is volatile, so other threads see the new
                // value after assignment.
                synchronized(this) {
                    // Another thread may have created it while this one waited for the lock.
                    INSTANCE?.let { return it }
                    ciamSharedPreferences = context.getSharedPreferences(
                        "settings_preferences",
                        Context.MODE_PRIVATE
                    )
                    val instance = AuthentModule(
                        context,
                        "seidms"
                    )
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Gets the singleton instance of the AuthentModule.
         * Returns null if [createInstance] has not been called yet.
         *
         * @return The AuthentModule instance, or null if not initialized
         */
        @JvmStatic
        fun getInstance(): AuthentModule? {
            // Null before the first createInstance call and again after destroy().
            return INSTANCE
        }

        /**
         * Destroys the module instance.
         * Removes all bus subscriptions and clears the singleton instance.
         * Call this method when the module is no longer needed.
         */
        @JvmStatic
        fun destroy() {
            // Unsubscribes the bus handlers of the current instance but does not change its
            // activation state. A reference obtained earlier still points to that instance after
            // INSTANCE is cleared.
            INSTANCE?.removeSubscriptions()
            INSTANCE = null
        }
    }

    /**
     * Event bus handler for refresh token messages.
     */
    private val seIDMSRefreshTokenSubscriber = SEIDMSRefreshTokenMessageHandler()

}
