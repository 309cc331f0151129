package com.se.module.setermsofuse

import android.content.Context

import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.SEModule
import com.se.module.semodulemanager.model.mode.SEMode
import com.se.module.semodulemanager.model.mode.SEModuleMode
import com.se.module.setermsofuse.configuration.SETermsOfUseConfiguration
import com.se.module.setermsofuse.services.SETermsOfUseService

/**
 * Terms Of Use module main class
 */
class SETermsOfUseModule private constructor(context: Context, name: String) :
    SEModule(context, name) {

    /**
     * Terms service used by the module
     */
    internal lateinit var seTermsService: SETermsOfUseService

    lateinit var config: SETermsOfUseConfiguration

    companion object {
        /**
         * Volatile makes the unlocked read in createInstance and getInstance see writes made by
         * other threads.
         */
        @Volatile
        private var moduleInstance: SETermsOfUseModule? = null

        /**
         * Creates and returns an instance of [SETermsOfUseModule].
         *
         * @param [context]
         * Application context
         * @param [termsService]
         * SETermsOfUseService terms service
         * @param [configuration]
         * Module configuration
         * @return [SETermsOfUseModule]
         * Returns the Terms Of Use Module
         */
        @JvmStatic
        fun createInstance(
            context: Context, termsService: SETermsOfUseService,
            configuration: SETermsOfUseConfiguration,
        ) =
            moduleInstance ?: synchronized(this) {
                // seTermsService and config are lateinit and are assigned only here, so an
                // instance not created through this path throws on first access to either. The
                // static reference is set before both fields are assigned.
                SETermsOfUseModule(context, "setermsofuse").also {
                    moduleInstance = it
                    it.seTermsService = termsService
                    it.config = configuration
                }
            }

        /**
         * Returns null before createInstance has run and after destroy.
         */
        fun getInstance(): SETermsOfUseModule? {
            return moduleInstance
        }
    }

    /**
     * Method used to release module instance
     */
    fun destroy() {
        // Clean data
        moduleInstance = null
        // The static reference is cleared first, but this object still holds its service, so reset
        // runs on it. A later createInstance builds a new module.
        seTermsService.reset()
    }

    /* SEModule */

    /**
     * Module activation method with [SEModuleMode.STANDARD] mode
     */
    override fun activate() {
        // STANDARD is the mode used when the caller gives none.
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Module activation method with mode
     *
     * @param mode - Module mode
     */
    override fun activate(mode: SEMode) {
        this.mode = mode
        activationState = ActivationState.ACTIVATED
    }

    /**
     * Module deactivation method
     *
     * @param reason - Reason triggering the deactivation of the
     *                 module
     */
    override fun deactivate(reason: String) {
        // The reason is ignored, and mode keeps its last value.
        activationState = ActivationState.DEACTIVATED
    }
}
