/*
 * Holds the single SEModuleManager, itself a module, which keeps a name-keyed map of registered
 * modules. createInstance builds it once; getInstance returns null until then. register and
 * unRegister flip registerState and add or remove the map entry, doing nothing when the state
 * already matches.
 */
package com.se.module.semodulemanager.model

import android.content.Context

import com.se.module.exception.SEModuleException
import com.se.module.semodulemanager.model.mode.SEMode

import kotlin.jvm.JvmStatic

class SEModuleManager private constructor(context: Context, name: String) : SEModule(context, name) {

    companion object {
        @Volatile
        private var cachedInstance: SEModuleManager? = null

        @JvmStatic
        @Throws(SEModuleException::class)
        fun createInstance(context: Context): SEModuleManager {
            // The @Volatile read skips the lock once the instance is set; the second check inside
            // synchronized stops two threads from both constructing it.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: SEModuleManager(context, "semodulemanager").also {
                    cachedInstance = it
                }
            }
        }

        fun getInstance(): SEModuleManager? {
            return cachedInstance
        }
    }

    /**
     * Declared before init so the map exists when init calls register(this).
     */
    private val seModules = HashMap<String, SEModule>()

    init {
        registerState = RegisterState.UNREGISTERED
        activate()
        register(this)
    }

    override fun deactivate(reason: String) {
        throw SEModuleException("Unsupported", moduleInfo.displayName, null)
    }

    override fun activate(mode: SEMode) {
        activationState = ActivationState.ACTIVATED
        this.mode = mode
    }

    fun register(seModule: SEModule): RegisterState {
        if (seModule.registerState == RegisterState.UNREGISTERED) {
            seModule.registerState = RegisterState.REGISTERED
            // Keyed by moduleInfo.name; another module with the same name replaces the earlier
            // entry.
            seModules[seModule.moduleInfo.name] = seModule
        }
        return seModule.registerState
    }

    fun unRegister(seModule: SEModule): RegisterState {
        if (seModule.registerState == RegisterState.REGISTERED) {
            seModule.registerState =
                RegisterState.UNREGISTERED
            seModules.remove(seModule.moduleInfo.name)
        }
        return seModule.registerState
    }

    fun getModules(): Collection<SEModule> {
        // Returns the HashMap's live values view, which reflects later register and unRegister
        // calls.
        return seModules.values
    }

    fun getModule(name: String): SEModule? {
        return seModules[name]
    }


}
