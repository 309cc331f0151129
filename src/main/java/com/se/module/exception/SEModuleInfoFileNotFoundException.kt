package com.se.module.exception

/**
 * Exception raised when an error occurs with a module info file
 * if file not found
 */
class SEModuleInfoFileNotFoundException (message: String, moduleName : String, fileName :String, cause: Throwable?)
    : SEModuleInfoException(message, moduleName, fileName, cause)
