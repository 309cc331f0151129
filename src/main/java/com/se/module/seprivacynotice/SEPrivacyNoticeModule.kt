package com.se.module.seprivacynotice

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.bus.SEBusSubscription
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.SEModule
import com.se.module.semodulemanager.model.mode.SEMode
import com.se.module.semodulemanager.model.mode.SEModuleMode
import com.se.module.seprivacynotice.bus.handlers.SEPrivacyNoticeMessageHandler
import com.se.module.seprivacynotice.services.SEPrivacyNoticeService

/**
 * Privacy notice module
 */
class SEPrivacyNoticeModule private constructor(context: Context, name: String) : SEModule(context,name) {
    /**
     * Subscription
     */
    internal val subscriptions: MutableList<SEBusSubscription> = mutableListOf()

    /**
     * Subscriber
     */
    private val sePrivacySubscriber = SEPrivacyNoticeMessageHandler()

    companion object {

        /**
         * The shared instance of SEPrivacyModule
         */
        @Volatile
        private var moduleInstance: SEPrivacyNoticeModule? = null

        /**
         * Get the instance
         */
        val instance: SEPrivacyNoticeModule?
            get() {
                return moduleInstance
            }

        /**
         * The shared instance of SEPrivacyService
         */
        lateinit var sePrivacyNoticeService: SEPrivacyNoticeService
            // Reading this before createInstance has run throws
            // UninitializedPropertyAccessException. This includes the module's delegating methods.
            private set

        /**
         * Create a new instance and init the  module
         * This can be used to inject a custom service
         */
        @JvmStatic
        fun createInstance(context: Context, privacyNoticeService: SEPrivacyNoticeService): SEPrivacyNoticeModule {
            // The service is stored only when a new module is built; while a module exists, later
            // calls keep the first service and ignore the one passed in.
            moduleInstance = moduleInstance ?: synchronized(this) {
                sePrivacyNoticeService = privacyNoticeService
                SEPrivacyNoticeModule(context, "seprivacynotice")
            }
            // Never null here, since the line above has just assigned a module.
            return moduleInstance!!
        }

        /**
         * Duration (in ms) for privacy notice snackbar display
         */
        var privacyNoticeSnackbarDuration: Int = 6000
    }

    /**
     * Removes the bus subscriptions and clears the shared reference, so showPrivacyNotice then
     * does nothing. The next createInstance builds a fresh module and replaces the service.
     */
    fun destroy() {
        removeAllSubscriptions()
        moduleInstance = null
    }

    /**
     * Activate the SEPrivacyNoticeModule
     * @see SEModule.activate
     */
    override fun activate() {
        // Without an explicit mode, the module activates in standard mode.
        this.activate( SEModuleMode.STANDARD )
    }

    /**
     * Activate the SEPrivacyNoticeModule
     * @param mode
     * @see SEModule.activate
     */
    override fun activate(mode: SEMode) {
        // Config
        this.mode = mode

        // Update state
        this.activationState = ActivationState.ACTIVATED

        // Init subscriptions
        this.initSubscriptions()
    }

    /**
     * Deactivate the SEPrivacyNoticeModule
     * @param reason
     * @see SEModule.deactivate
     */
    override fun deactivate(reason: String) {
        // Remove all subscriptions
        this.removeAllSubscriptions()

        // Update state
        this.activationState = ActivationState.DEACTIVATED
    }

    /**
     * Show the privacy notice if the module is activated
     *
     * @param context
     * @param countryCode
     * @param title
     */
    fun showPrivacyNotice(context: Context, countryCode: String, title: String? = null) {
        // Checks the shared instance rather than this object, so nothing is shown when the module
        // is not activated or the reference was cleared.
        if (instance?.activationState == ActivationState.ACTIVATED) {
            return sePrivacyNoticeService.showPrivacyNotice(context, countryCode, title)
        }
    }

    /**
     * Get the privacy notices (html) by CountryCode
     * @param countryCode
     * @return
     */
    fun getSEPrivacyNoticeByCountryCode(countryCode: String): String {
        return sePrivacyNoticeService.getSEPrivacyNoticeByCountryCode(countryCode)
    }

    /**
     * Set default privacy notice
     */
    fun setDefaultPrivacyNotice(file: String) {
        sePrivacyNoticeService.setDefaultPrivacyNotice(file)
    }

    /**
     * Get default privacy notice
     */
    fun getDefaultPrivacyNotice() : String? {
        return sePrivacyNoticeService.getDefaultPrivacyNotice()
    }

    /**
     * Notify a privacy notice update
     *
     * @param context
     * @param countryCode
     * @param parentView
     * @param title
     */
    fun notifyPrivacyNoticeUpdated(
            context: Context,
            countryCode: String,
            parentView: View,
            title: String? = null
    ) {
        // Only an explicit DEACTIVATED state stops the snackbar; any other state, or a cleared
        // instance, still shows it.
        if (instance?.activationState == ActivationState.DEACTIVATED) {
            return
        }

        // The duration is passed as a plain millisecond count, for example 6000 for six seconds.
        val snackbar = Snackbar
                .make(context,
                        parentView,
                        context.resources.getString(R.string.seprivacynotice_update),
                        privacyNoticeSnackbarDuration)

        val snackbarView = snackbar.view
        // Makes the whole snackbar tappable, not just an action button.
        snackbarView.isClickable = true
        snackbarView.isFocusable = true

        snackbar.show()
        snackbarView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Still goes through the activation check, so a tap after deactivation opens
                // nothing.
                showPrivacyNotice(context, countryCode, title)
            }
        })

    }

    /**
     * Init all the module subscriptions
     */
    private fun initSubscriptions() {
        // Remove all
        this.removeAllSubscriptions()

        // Add a new subscription to listen messages
        this.subscriptions.add(SEBus.subscribe("seprivacynotice.showprivacynotice", sePrivacySubscriber))
    }

    /**
     * Remove all the module subscriptions
     */
    private fun removeAllSubscriptions() {
        // Unsubscribes before clearing, so calling activate again does not leave duplicate bus
        // handlers.
        for (subscription in this.subscriptions) {
            SEBus.unSubscribe(subscription)
        }
        this.subscriptions.clear()
    }

}
