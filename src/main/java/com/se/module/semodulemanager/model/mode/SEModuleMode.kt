package com.se.module.semodulemanager.model.mode

/**
 * The mode representation of a smart module.
 *
 * @property STANDARD The standard run mode
 * @property DEMO The demo run mode
 */
enum class SEModuleMode: SEMode {
    /**
     * A smart module runs in exactly one of these two modes.
     */
    STANDARD,
    DEMO
}
