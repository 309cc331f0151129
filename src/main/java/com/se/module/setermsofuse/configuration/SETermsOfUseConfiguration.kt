/*
 * Holds the settings for the terms-of-use module: an Int background image, the application name,
 * two flags, and optional keys that default to null.
 */
package com.se.module.setermsofuse.configuration

data class SETermsOfUseConfiguration (var backgroundImage: Int,
                                      var applicationName: String,
                                      var isEcoStruxure: Boolean,
                                      var hasPrivacyNotice: Boolean,
                                      var termsOfUseKeys: SETermsOfUseKeys? = null)
