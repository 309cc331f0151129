/*
 * Authentication and profile flow event names, a duration key, IDMS parameter names and two cookie
 * names, as top-level string constants.
 */
package com.se.module.seidms

const val PROFILE_COMPLETION_LAUNCHED = "PROFILE_COMPLETION_LAUNCHED"
const val PROFILE_EDITION_LAUNCHED = "PROFILE EDITION LAUNCHED"
const val AUTH_FLOW_LAUNCHED = "AUTH_FLOW_LAUNCHED"
const val AUTH_FLOW_COMPLETE = "AUTH_FLOW_COMPLETE"
const val AUTH_FLOW_ABORTED = "AUTH_FLOW_ABORTED"
const val AUTH_LOGOUT = "AUTH_LOGOUT"
const val AUTH_SSO = "AUTH_SSO"
const val DURATION_KEY = "duration"
const val PROFILE_COMPLETION = "PROFILE_COMPLETION"
const val PROFILE_EDITION = "PROFILE_EDITION"
const val IDMS_PARAM_COUNTRY_CODE = "countryCode"
/**
 * Differs from the "languageCode" value of LANGUAGE_CODE, so the two are not interchangeable.
 */
const val IDMS_PARAM_LANGUAGE_CODE = "lang"
const val IDMS_PARAM_BUSNESS_TYPE = "BT"

const val IPLANET_COOKIE_NAME = "iPlanetDirectoryPro"
const val SID_COOKIE_NAME = "sid"
