package com.se.module.setermsofuse.services

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.se.module.setermsofuse.SETermsOfUseAcceptance
import com.se.module.setermsofuse.activities.SETermsOfUseAcceptanceActivity
import com.se.module.setermsofuse.activities.SETermsOfUseConsultationActivity
import com.se.module.setermsofuse.exceptions.NoSETermsOfUseAvailableException
import com.se.module.setermsofuse.exceptions.SEUnknownKeyException
import com.se.module.setermsofuse.services.data.DataStorage

/**
 * Terms of use for module
 * @property seTermsOfUseMap the terms of use representing by key - value
 */
class SELocalStorageTermsOfUseService() : SETermsOfUseService {

    /**
     * Gives Java callers the accessor name getSETermsOfUseMap.
     */
    @get:JvmName("getSETermsOfUseMap")
    var seTermsOfUseMap: MutableMap<String, String> = mutableMapOf()
        /**
         * Only the constructor replaces the map, but its entries stay editable through the getter.
         */
        private set

    constructor(termsOfUseMap: MutableMap<String, String>) : this() {
        // The given map itself is stored, so later edits by the caller and writes made here, such
        // as setDefaultTermsOfUse or reset, act on the same map.
        seTermsOfUseMap = termsOfUseMap
    }

    /**
     * Reading this before requireTermsOfUseAcceptance has set it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var acceptanceCallback: (Result<Unit>) -> Unit

    /**
     * Open Activity to show terms of use
     * @param key
     * @param context
     */
    override fun showTermsOfUseForConsultation(key: String, context: Context) {

        val filePath = getSETermsOfUseByKey(key) ?: throw SEUnknownKeyException("Key \"${key}\" does not exist and DEFAULT terms of use is not set")
        val termsData = getAcceptanceData()

        // Consultation is only shown for terms already accepted, meaning the stored path and key
        // match the current ones; otherwise this throws.
        if(termsData == null || hasTermsOfUseChanged(filePath, key)) { throw NoSETermsOfUseAvailableException("Terms of use not available for key \"${key}\"") }

        val intent = Intent(context, SETermsOfUseConsultationActivity::class.java)
        intent.putExtra("filePath", termsData.filePath)
        intent.putExtra("key", termsData.key)
        intent.putExtra("version", termsData.version)
        intent.putExtra("acceptanceDate", termsData.date)

        // From Android P, starting an activity from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK fails, so Application contexts get the flag.
        if(context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        ContextCompat.startActivity(context, intent, null)

    }

    /**
     * Require to the user to sign the most recent file in stored in SETerms
     * @param key
     * @param context
     * @param callback a lambda invoked with the result of the acceptance
     */
    override fun requireTermsOfUseAcceptance(
        key: String,
        context: Context,
        callback: (Result<Unit>) -> Unit
    ) {

        val filePath = getSETermsOfUseByKey(key) ?: throw SEUnknownKeyException("Key \"${key}\" does not exist and DEFAULT terms of use is not set")
        // Stored before branching so both the activity path and the immediate success use it; a
        // later call replaces it.
        acceptanceCallback = callback

        // Only the stored path and key are compared, not the version, so the same path under the
        // same key counts as accepted.
        if(hasTermsOfUseChanged(filePath, key)) {
            val intent = Intent(context, SETermsOfUseAcceptanceActivity::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("key", key)
            // Tells the activity whether the path came from the DEFAULT fallback.
            intent.putExtra("isDefaultFile", isDefaultFile(key))

            if(context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            ContextCompat.startActivity(context, intent, null)
        } else {
            // When nothing changed, the callback runs synchronously before this method returns.
            acceptanceCallback(Result.success(Unit))
        }

    }

    /**
     * Return the data saved within the last acceptance of an user
     * @return the saved acceptance data
     */
    override fun getAcceptanceData(): SETermsOfUseAcceptance? {

        return DataStorage.getTerms()

    }

    /**
     * Return the file of the accord, for a given key
     * @param key
     * @return the file path in assets for a specific key
     */
    override fun getSETermsOfUseByKey(key: String): String? {
        // An explicit entry wins over DEFAULT, and the key "DEFAULT" matches the first branch
        // itself.
        return when {
            seTermsOfUseMap.containsKey(key) -> seTermsOfUseMap.getValue(key)
            seTermsOfUseMap.containsKey("DEFAULT") -> getDefaultTermsOfUse()
            else -> null
        }
    }

    /**
     * Define a default value for the terms of use if the giving key is unknown
     * @param file
     */
    override fun setDefaultTermsOfUse(file: String) {
        seTermsOfUseMap["DEFAULT"] = file
    }

    /**
     * Get the default terms file
     */
    override fun getDefaultTermsOfUse(): String? {
        return seTermsOfUseMap["DEFAULT"]
    }

    /**
     * Clear the terms of use map
     */
    override fun reset() {
        // Also removes DEFAULT, so afterwards every lookup returns null.
        seTermsOfUseMap.clear()
    }

    /**
     * Save terms of use for a list of keys
     * @param termsOfUsePath
     * @param keyList
     */
    fun setSETermsOfUse(termsOfUsePath: String, keyList: List<String>) {
        // Overwrites existing entries; an empty list changes nothing.
        for(key in keyList) {
            seTermsOfUseMap[key] = termsOfUsePath
        }
    }

    // region Internal

    internal fun hasTermsOfUseChanged(termsPath: String, key: String): Boolean {

        val prevTerms = DataStorage.getTerms()

        // With stored path "a.html" and key "fr", calling with "a.html" and "us" returns true.
        return prevTerms == null || termsPath != prevTerms.filePath || key != prevTerms.key
    }

    /**
     * True only when the path for this key comes from the DEFAULT fallback.
     */
    private fun isDefaultFile(key: String): Boolean {
        // If the map contains the default key but not the given key
        return !seTermsOfUseMap.containsKey(key) && seTermsOfUseMap.containsKey("DEFAULT")
    }

    // endregion


}
