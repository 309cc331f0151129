/*
 * Whether a module is currently activated; modules start DEACTIVATED.
 */
package com.se.module.semodulemanager.model

enum class ActivationState{
    ACTIVATED,
    DEACTIVATED
}
