package com.se.module.semodulemanager.model.mode

/**
 * A run mode a smart module can be activated in, such as [SEModuleMode].
 */
interface SEMode
