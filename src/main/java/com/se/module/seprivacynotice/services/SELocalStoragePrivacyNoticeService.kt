/*
 * Keeps an in-memory map from country code to privacy notice path, with the key "DEFAULT" as
 * fallback. Lookups resolve a country to a path, and showPrivacyNotice passes that path and a
 * title to SEPrivacyNoticeActivity, but only while the module instance is activated. Entries last
 * only as long as this object and are removed by reset.
 */
package com.se.module.seprivacynotice.services

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.seprivacynotice.R
import com.se.module.seprivacynotice.SEPrivacyNoticeModule
import com.se.module.seprivacynotice.activities.SEPrivacyNoticeActivity
import com.se.module.seprivacynotice.exceptions.UnknownCountryException

class SELocalStoragePrivacyNoticeService() : SEPrivacyNoticeService {

    private var sePrivacyNoticesMap = mutableMapOf<String, String>()

    /**
     * The given map itself is stored, so changes made here or by the caller show up on both sides.
     */
    constructor(privacyNoticesMap: MutableMap<String, String>) : this() {
        sePrivacyNoticesMap = privacyNoticesMap
    }

    override fun getSEPrivacyNotices(): Map<String, String> {
        return sePrivacyNoticesMap
    }

    /**
     * A later call overwrites earlier paths for the same codes; an empty list changes nothing.
     */
    override fun setSEPrivacyNotice(privacyNoticePath: String, countryCodeList: List<String>) {
        countryCodeList.forEach { countryCode ->
            sePrivacyNoticesMap[countryCode] = privacyNoticePath
        }
    }

    /**
     * Example: with {"DEFAULT": "pn.pdf"} and code "FR", "FR" is absent so "pn.pdf" is returned;
     * without "DEFAULT" an UnknownCountryException is thrown.
     */
    override fun getSEPrivacyNoticeByCountryCode(countryCode: String): String {
        return if (sePrivacyNoticesMap.containsKey(countryCode)) {
            sePrivacyNoticesMap.getValue(countryCode)
        } else if (sePrivacyNoticesMap.containsKey("DEFAULT")) {
            sePrivacyNoticesMap.getValue("DEFAULT")
        } else {
            throw UnknownCountryException("Country code $countryCode does not exist and DEFAULT privacy notice is not set")
        }
    }

    override fun setDefaultPrivacyNotice(file: String) {
        sePrivacyNoticesMap["DEFAULT"] = file
    }

    override fun getDefaultPrivacyNotice(): String? {
        return sePrivacyNoticesMap["DEFAULT"]
    }

    /**
     * When not activated, nothing is shown; when active, an unknown country without a default
     * throws out of this method.
     */
    override fun showPrivacyNotice(context: Context, countryCode: String, title: String?) {
        if (isActivated()) {
            val path = getSEPrivacyNoticeByCountryCode(countryCode)
            val intent = Intent(context, SEPrivacyNoticeActivity::class.java)

            intent.putExtra("title", title)
            intent.putExtra("path", path)

            // In case we can have application context we must set the flag FLAG_ACTIVITY_NEW_TASK
            if (context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            ContextCompat.startActivity(context, intent, null)
        }
    }

    override fun showPrivacyNotice(context: Context, countryCode: String) {
        // The title falls back to the library's string resource.
        showPrivacyNotice(context, countryCode, context.resources.getString(R.string.seprivacynotice_title))
    }

    /**
     * Clears the default entry too.
     */
    override fun reset() {
        sePrivacyNoticesMap.clear()
    }

    /**
     * False when no module instance exists.
     */
    private fun isActivated(): Boolean {
        return SEPrivacyNoticeModule.instance?.activationState == ActivationState.ACTIVATED
    }
}
