package com.se.module.exception

/**
 * Exception raised when an error occurs with a module info file
 */
open class SEModuleInfoException (message: String, moduleName : String, var fileName :String,  cause: Throwable?) : SEModuleException(message, moduleName, cause){
    /**
     * Replaces the parent's format so the file name also appears; the parent's message is never
     * the one returned.
     */
    override val message: String =
        "[$moduleName] [ModuleInfo file :  $fileName]  $message\n" + "Caused by [${cause?.message}]"
}
