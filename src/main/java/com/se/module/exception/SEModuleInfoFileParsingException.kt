package com.se.module.exception

/**
 * Exception raised when an error occurs with a module info file
 * if error occurs while parsing the module info file
 */
class SEModuleInfoFileParsingException (message: String, moduleName : String, fileName :String, cause: Throwable)
    : SEModuleInfoException(message, moduleName, fileName, cause)
