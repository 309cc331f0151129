/*
 * Settings preference file name and the language and country preference keys.
 */
package com.se.module.seconstants.settings

//Preference stored values
const val SESETTINGS_PREF_FILE_NAME = "settings_preferences"
const val SELANGUAGE = "selanguage"
const val SECOUNTRY = "secountry"
