/*
 * Keeps one terms-of-use acceptance record as JSON in private shared preferences, reached through
 * the SETermsOfUseModule singleton's context, so each save replaces the previous record; reads
 * parse RetroCompatibleToUAcceptance and map it with updateFromCountryCodeToKey.
 */
package com.se.module.setermsofuse.services.data

import android.content.Context

import com.google.gson.Gson
import com.se.module.setermsofuse.RetroCompatibleToUAcceptance
import com.se.module.setermsofuse.SETermsOfUseAcceptance
import com.se.module.setermsofuse.SETermsOfUseModule

/**
 * Module to store the data
 */
object DataStorage {

    const val PREF_NAME = "se_terms_of_use_prefs"
    const val TERMS_KEY = "se_terms_of_use"

    fun saveTerms(data: SETermsOfUseAcceptance) {
        // If the module instance or its context is null, the safe-call chain stops and nothing is
        // written.
        SETermsOfUseModule.getInstance()?.context
            ?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(TERMS_KEY, Gson().toJson(data))
            ?.apply()
    }

    fun getTerms(): SETermsOfUseAcceptance? {

        // Null here, from a missing module or no saved record, makes getTerms return null.
        val jsonData = SETermsOfUseModule.getInstance()?.context
            ?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            ?.getString(TERMS_KEY, null)

        if (jsonData != null) {
            val gson = Gson()
            var prevData = gson.fromJson(jsonData, RetroCompatibleToUAcceptance::class.java)
            return prevData.updateFromCountryCodeToKey()
        }

        return null
    }

}
