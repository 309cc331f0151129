package com.se.module.setermsofuse

import android.content.Context
import com.se.module.exception.SEModuleException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.setermsofuse.services.SETermsOfUseService

object SETermsOfUse {

    /**
     * Allows you to verify if a terms of use file has already been accepted
     * or to show them to a user and wait for his acceptance.
     *
     * @param key: the language code ("FR" for French, "EN" for English, ...) or a category you chose
     * @param context: the current context
     * @param callback: a function called when the acceptance status is known (Error or Success).
     */
    @JvmStatic
    fun requireTermsOfUseAcceptance(
        key: String,
        context: Context,
        callback: (Result<Unit>) -> Unit
    ) {
        // When the module is inactive, the callback still fires with a "Module_deactivated"
        // failure.
        if (isModuleActivated()) {
            // If the instance or its service is null, the callback is never called.
            SETermsOfUseModule.getInstance()?.seTermsService?.requireTermsOfUseAcceptance(key, context, callback)
        } else {
            callback(Result.failure(SEModuleException("Module_deactivated", "setermsofuse", null)))
        }
    }

    /**
     * Simply shows the Terms of Use associated with the provided language code / feature key for consultation
     * without asking for acceptance or checking if it has already been accepted
     */
    @JvmStatic
    fun showTermsOfUseForConsultation(
        key: String,
        context: Context
    ) {
        // Does nothing while the module is not activated.
        if(isModuleActivated()) {
            SETermsOfUseModule.getInstance()?.seTermsService?.showTermsOfUseForConsultation(key, context)
        }
    }

    /**
     * Returns a registered acceptance data model. Can be null if terms of use has never been seen or accepted.
     */
    fun getAcceptanceData(): SETermsOfUseAcceptance? {
        // Unlike the show and require calls, the getters and setters below skip the activation
        // check. They return null only when the instance or service is missing.
        return SETermsOfUseModule.getInstance()?.seTermsService?.getAcceptanceData()
    }

    /**
     * Returns the file path that is associated with the provided key/language code
     */
    @JvmStatic
    fun getSETermsOfUseByKey(key: String): String? {
        return SETermsOfUseModule.getInstance()?.seTermsService?.getSETermsOfUseByKey(key)
    }

    /**
     * Set the default termsOfUse if the key isn't found
     *
     * @param file The TermsOfUse file path
     */
    fun setDefaultTermsOfUse(file: String) {
        // Silently ignored when the module instance or its service is null.
        SETermsOfUseModule.getInstance()?.seTermsService?.setDefaultTermsOfUse(file)
    }

    /**
     * Get the default TermsOfUse
     *
     * @return The TermsOfUse file or null if not set
     */
    @JvmStatic
    fun getDefaultTermsOfUse(): String? {
        return SETermsOfUseModule.getInstance()?.seTermsService?.getDefaultTermsOfUse()
    }

    private fun isModuleActivated(): Boolean {
        // A null instance counts as not activated.
        return SETermsOfUseModule.getInstance()?.activationState == ActivationState.ACTIVATED
    }

}
