package com.se.module.setermsofuse

/**
 * Represents the terms of use the user has accepted
 *
 * @param date: The date when the user accepted
 * @param fileName: The name of the file with extension (i.e.: file.pdf)
 * @param filePath: The path to the file
 * @param key: The key used to retrieve the file relative to the acceptance.
 * @param version: Optional version
 */
data class SETermsOfUseAcceptance(
    val date: Long,
    val fileName: String,
    val filePath: String,
    val key: String,
    val version: String?
)
