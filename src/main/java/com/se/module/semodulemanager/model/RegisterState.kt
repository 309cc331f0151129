/*
 * Whether SEModuleManager currently holds a module; modules start UNREGISTERED.
 */
package com.se.module.semodulemanager.model

enum class RegisterState{
    REGISTERED,
    UNREGISTERED
}
