/*
 * Holds an older acceptance record, where a country code may stand in for the key, and converts it
 * to SETermsOfUseAcceptance.
 */
package com.se.module.setermsofuse

data class RetroCompatibleToUAcceptance(
    val date: Long,
    val fileName: String,
    val filePath: String,
    val key: String?,
    val version: String?,
    val countryCode: String? = null,
) {

    /**
     * Convert old data to the newest one to migrate
     */
    internal fun updateFromCountryCodeToKey() =
        if (key.isNullOrEmpty() && countryCode != null) {
            // Example: key "" with countryCode "FR" gives key "FR".
            SETermsOfUseAcceptance(date, fileName, filePath, countryCode, version)
        } else {
            // A null key and null country code give an empty key.
            SETermsOfUseAcceptance(date, fileName, filePath, key ?: "", version)
        }

}
