/*
 * Open exception type for this module, carrying message, module name and cause.
 */
package com.se.module.seidms.exception

import com.se.module.exception.SEModuleException

open class SEAuthentModuleException(message: String, moduleName: String, cause: Throwable?): SEModuleException(message, moduleName, cause)
