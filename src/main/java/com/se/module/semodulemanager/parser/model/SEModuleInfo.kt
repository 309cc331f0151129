package com.se.module.semodulemanager.parser.model

/**
 * A class representation of data from the "module_info.json" file
 *
 * @property name The gradle module's name
 * @property displayName The module's display name
 * @property version The module's version {@link SEVersion}
 * @property releaseDate The module's release date
 * @property description The module's description
 * @property contact An email contact
 * @property bucket The module's bucket
 */
class SEModuleInfo(
    val name: String,
    val displayName: String,
    val version: SEVersion,
    val releaseDate: String,
    val description: String,
    val contact: String,
    val bucket: String
) {
    companion object {
        /**
         * Placeholder returned when the JSON yields no object: every string is "error", and the
         * version prints as 0.0.0.
         */
        val errorModuleInfo: SEModuleInfo = SEModuleInfo(
            "error",
            "error",
            SEVersion(0, 0, 0, "", ""),
            "error",
            "error",
            "error",
            "error"
        )
    }
}
