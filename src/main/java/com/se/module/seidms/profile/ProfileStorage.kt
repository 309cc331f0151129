/*
 * Copies the claims of a decoded ID token into the private "ciam_userprofile_preferences" file and
 * mirrors six of them into "settings_preferences"; tokens and cookie parameters are stored in that
 * same CIAM file. storeProfileIntoCIAMSharedPreferences decodes the token and hands the JSON to a
 * recursive walk. The walk writes each scalar claim, passes it to setSettingsFromCIAMData, and
 * returns the top-level scalars. A settings key is skipped on both write and removal while its
 * boolean with the "_wlock" suffix is true. removeProfileData clears the whole CIAM file, which
 * also drops tokens and cookie data, and then removes the unlocked settings keys.
 */
package com.se.module.seidms.profile

import android.content.Context
import android.content.SharedPreferences
import com.welvibex.nativesso.ClientEndpointsConfiguration
import com.welvibex.nativesso.IdTokenHelper
import com.welvibex.nativesso.SSOAuthStateToken
import com.se.module.seidms.utils.URLUtils
import org.json.JSONObject

object ProfileStorage {

    @JvmStatic
    fun storeProfileIntoCIAMSharedPreferences(idToken: String, context: Context): Map<String, Any> {
        val ciamSharedPreferences = context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE)
        val settingSharedPreferences = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE)

        // There is no error handling here, so any exception thrown while decoding the token
        // propagates to the caller.
        val profileDecode = IdTokenHelper.decodeIDToken(idToken)

        return setContentToSharedPref(
                profileDecode,
                ciamSharedPreferences,
                settingSharedPreferences
        )
    }

    // Nested objects are stored into the same preferences, but their entries are not added to the returned map.
    private fun setContentToSharedPref(json: JSONObject, sharedPreferences: SharedPreferences, settingsSharedPref: SharedPreferences): Map<String, Any> {
        // Keys are visited in the JSONObject's iteration order; when a nested object repeats a key
        // already written, the later write wins in the preference file.
        val keys = json.keys()
        val jsonMap = mutableMapOf<String, Any>()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)

            // Only JSONObject values recurse. Arrays, numbers, booleans and JSON null fall to the
            // else branch and are stored as text, e.g. a JSONArray becomes its JSON string and a
            // JSON null becomes "null".
            when (value) {
                is JSONObject -> {
                    setContentToSharedPref(value, sharedPreferences, settingsSharedPref)
                }
                else -> {
                    val strVal = value.toString()
                    // Each entry gets its own apply(), which updates the in-memory preferences
                    // immediately and writes to disk in the background.
                    sharedPreferences.edit().putString(key, strVal).apply()
                    // Every stored claim is offered to the settings mapping, including claims
                    // found inside nested objects.
                    setSettingsFromCIAMData(key, strVal, settingsSharedPref)
                    jsonMap[key] = strVal
                }
            }
        }

        return jsonMap
    }

    /**
     * Maps six claim names to settings keys; any other key, or null data, writes nothing. Language
     * and email are lowercased, e.g. "FR" is stored under selanguage as "fr". Country, class
     * levels and federatedId are copied unchanged.
     */
    internal fun setSettingsFromCIAMData(key: String, data: String?, settingsSharedPref: SharedPreferences) {
        data?.let {
            when (key) {
                "languageCode" -> {
                    val cd = data.lowercase()
                    checkLockAndWrite("selanguage", cd, settingsSharedPref)
                }
                "countryCode" -> {
                    checkLockAndWrite("secountry", data, settingsSharedPref)
                }
                "classLevel1" -> {
                    checkLockAndWrite("sebusiness_type", data, settingsSharedPref)
                }
                "classLevel2" -> {
                    checkLockAndWrite("searea_focus", data, settingsSharedPref)
                }
                "federatedId" -> {
                    checkLockAndWrite("seuser_id", data, settingsSharedPref)
                }
                "email" -> {
                    val email = data.lowercase()
                    checkLockAndWrite("seemail", email, settingsSharedPref)
                }
            }
        }
    }

    private fun checkLockAndWrite(key: String, data: String, settingsSharedPref: SharedPreferences): Boolean {
        val lockString = "_wlock"
        // For "secountry" the flag is read from "secountry_wlock". It defaults to false, so a key
        // without a flag is writable.
        val lockKey = key + lockString
        val isLock = settingsSharedPref.getBoolean(lockKey, false)

        // A locked key keeps its existing value, and the method returns true exactly when the
        // write was skipped.
        if (!isLock) {
            settingsSharedPref.edit().putString(key, data).apply()
        }

        return isLock
    }

    /**
     * Follows the same lock rule as checkLockAndWrite: a locked settings value survives removal,
     * and true is returned when it was kept.
     */
    private fun checkLockAndRemove(key: String, settingsSharedPref: SharedPreferences): Boolean {
        val lockString = "_wlock"
        val lockKey = key + lockString
        val isLock = settingsSharedPref.getBoolean(lockKey, false)

        if (!isLock) {
            settingsSharedPref.edit().remove(key).apply()
        }

        return isLock
    }

    @JvmStatic
    fun removeProfileData(context: Context) {
        // The CIAM file is cleared unconditionally before the lock-aware settings cleanup; locks
        // guard only the settings keys.
        removeProfileFromCIAMSharedPreferences(context)
        removeProfileFromSettings(context)
    }


    @JvmStatic
    fun removeProfileFromCIAMSharedPreferences(context: Context) {
        val ciamSharedPreferences = context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE)
        // clear() drops every entry in this file, including idToken, accessToken, refreshToken and
        // the ciamCookie values written by the other store methods.
        ciamSharedPreferences.edit().clear().apply()
    }

    @JvmStatic
    fun removeProfileFromSettings(context: Context) {
        val settingSharedPreferences = context.getSharedPreferences("settings_preferences", Context.MODE_PRIVATE)
        // These six keys match the targets in setSettingsFromCIAMData, so a new mapping there
        // needs a matching removal here.
        checkLockAndRemove("selanguage", settingSharedPreferences)
        checkLockAndRemove("secountry", settingSharedPreferences)
        checkLockAndRemove("seuser_id", settingSharedPreferences)
        checkLockAndRemove("searea_focus", settingSharedPreferences)
        checkLockAndRemove("sebusiness_type", settingSharedPreferences)
        checkLockAndRemove("seemail", settingSharedPreferences)
    }

    @JvmStatic
    fun storeTokenIntoSharedPreferences(context: Context, ssoAuthStateToken: SSOAuthStateToken) {
        val ciamSharedPreferences = context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE)
        val map = mutableMapOf<String?, String?>()

        // Under the SharedPreferences contract, putString with a null value removes the key, so a
        // null token clears any earlier one instead of storing text.
        ciamSharedPreferences.edit().putString("idToken", ssoAuthStateToken.idToken).apply()
        map["idToken"] = ssoAuthStateToken.idToken

        ciamSharedPreferences.edit().putString("accessToken", ssoAuthStateToken.accessToken).apply()
        map["accessToken"] = ssoAuthStateToken.accessToken

        ciamSharedPreferences.edit().putString("refreshToken", ssoAuthStateToken.refreshToken).apply()
        map["refreshToken"] = ssoAuthStateToken.refreshToken
    }

    @JvmStatic
    fun storeCIAMCookieIntoSharedPreferences(context: Context, endpointsConfiguration: ClientEndpointsConfiguration, path: String, version: Int, secure: Boolean) {
        val ciamSharedPreferences = context.getSharedPreferences("ciam_userprofile_preferences", Context.MODE_PRIVATE)

        val domain = URLUtils.getDomainName(endpointsConfiguration.authorizationEndpoint)

        ciamSharedPreferences.edit().putString("ciamCookieDomain", domain).apply()
        ciamSharedPreferences.edit().putString("ciamCookiePath", path).apply()
        ciamSharedPreferences.edit().putBoolean("ciamCookieSecure", secure).apply()
        ciamSharedPreferences.edit().putInt("ciamCookieVersion", version).apply()

        // The cookie name depends only on isChina: "iPlanetDirectoryPro" when true, "sid"
        // otherwise.
        if (endpointsConfiguration.isChina)
            ciamSharedPreferences.edit().putString("ciamCookieName", "iPlanetDirectoryPro").apply()
        else
            ciamSharedPreferences.edit().putString("ciamCookieName", "sid").apply()
    }
}
