/*
 * Declares the contract for finding terms-of-use files by key, managing a default file, starting
 * acceptance or consultation, and reading the last stored acceptance, with acceptance outcomes
 * delivered through a callback.
 */
package com.se.module.setermsofuse.services

import android.content.Context

import com.se.module.setermsofuse.SETermsOfUseAcceptance

interface SETermsOfUseService {

    var acceptanceCallback: (Result<Unit>) -> Unit

    fun getAcceptanceData(): SETermsOfUseAcceptance?
    fun getDefaultTermsOfUse(): String?
    fun getSETermsOfUseByKey(key: String): String?
    fun requireTermsOfUseAcceptance(key: String, context: Context, callback: (Result<Unit>) -> Unit)
    fun reset()
    fun setDefaultTermsOfUse(file: String)
    fun showTermsOfUseForConsultation(key: String, context: Context)

}
