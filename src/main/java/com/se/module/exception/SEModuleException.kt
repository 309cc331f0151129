package com.se.module.exception

/**
 * Any module service can throw the exception, should extend this Exception
 */
open class SEModuleException(message: String, val moduleName : String, cause: Throwable?) :
    Exception(message, cause) {
    /**
     * Prefixes the module name and appends the cause text; a null cause renders as "Caused by
     * [null]".
     */
    override val message: String =
        "[$moduleName] $message\n" + "Caused by [${cause?.message}]"
}
