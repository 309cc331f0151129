package com.se.module.setermsofuse.activities

/**
 * Gathers intent extra keys used in the module's activities */
object IntentExtraKeys {
    /**
     * The acceptance and consultation activities use these names for the same extras, so sender
     * and receiver must use the same constant.
     */
    const val FILE_PATH = "filePath"
    const val KEY = "key"
    const val VERSION = "version"
    const val IS_DEFAULT_FILE = "isDefaultFile"
    const val ACCEPTANCE_DATE = "acceptanceDate"
}
