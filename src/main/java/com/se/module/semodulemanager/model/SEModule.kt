package com.se.module.semodulemanager.model

import android.content.Context

import com.se.module.semodulemanager.model.mode.SEMode
import com.se.module.semodulemanager.model.mode.SEModuleMode
import com.se.module.semodulemanager.parser.SEModuleInfoParser
import com.se.module.semodulemanager.parser.model.SEModuleInfo

/**
 * Base for every module: construction parses module info from context and name and registers the
 * instance with the SEModuleManager singleton, created on first use. Subclasses drive activation
 * through activate and deactivate.
 */
abstract class SEModule(var context: Context, var name: String) {
    var registerState = RegisterState.UNREGISTERED
        internal set

    var activationState = ActivationState.DEACTIVATED
        protected set
    var mode: SEMode = SEModuleMode.STANDARD

    /**
     * Declared before init, so it is parsed before registration, which keys the module by
     * moduleInfo.name.
     */
    var moduleInfo: SEModuleInfo =
        SEModuleInfoParser.parseSEModuleFromModuleName(
            context,
            name
        )
        protected set


    init {
        initRegister(context, this)
    }

    private fun initRegister(context: Context, seModule: SEModule) {
        // The manager registers itself from its own init, so it is skipped here.
        if (this !is SEModuleManager) {
            SEModuleManager.createInstance(context).register(seModule)
        }
    }

    abstract fun activate(mode: SEMode)

    open fun activate() {
        activationState = ActivationState.ACTIVATED
        mode = SEModuleMode.STANDARD
    }

    abstract fun deactivate(reason: String)

    override fun toString(): String {
        return javaClass.name
    }
}
