package com.se.module.seconstants.authentication

// Topics
const val SEIDMS_REFRESH_TOKEN_TOPIC = "seidms.refreshtoken"
/**
 * Topic posted when the authentication state changed
 */
const val SEIDMS_AUTHSTATE_CHANGED = "seidms.authstate.changed"
