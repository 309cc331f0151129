/*
 * Holds a process-wide SEUIModule singleton named "seui", created from a context, whose mode and
 * activation state live in the SEModule base. getInstance returns null until createInstance has
 * run; activate stores a mode and marks the module activated, with STANDARD as the default.
 */
package com.se.module.seui

import android.content.Context

import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.SEModule
import com.se.module.semodulemanager.model.mode.SEMode
import com.se.module.semodulemanager.model.mode.SEModuleMode

/**
 * Entry point of SEUI module to initialize the context
 */
class SEUIModule private constructor(
    context: Context,
    name: String
) : SEModule(context, name) {

    companion object {
        @Volatile
        private var INSTANCE: SEUIModule? = null

        @JvmStatic
        fun createInstance(context: Context): SEUIModule {
            // An existing instance is returned without locking; otherwise one is built under the
            // companion lock and published through the volatile field.
            return INSTANCE ?: synchronized(this) {
                val instance = SEUIModule(context, "seui")
                INSTANCE = instance
                instance
            }
        }

        @JvmStatic
        fun getInstance():  SEUIModule? {
            return INSTANCE
        }
    }

    /**
     * Activate SEUI module in STANDARD mode
     *
     */
    override fun activate() {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Activate SEUI module in given mode
     *
     * @param mode
     */
    override fun activate(mode: SEMode) {
        super.mode = mode
        this.activationState = ActivationState.ACTIVATED
    }

    /**
     *  Deactivate SEUI module
     *
     */
    override fun deactivate(reason: String) {
        // Only the state changes; the mode from the last activate call stays as it was.
        this.activationState = ActivationState.DEACTIVATED
    }

}
