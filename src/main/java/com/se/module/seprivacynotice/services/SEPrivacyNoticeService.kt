/*
 * Interface for privacy notices: a notice path is registered for a list of country codes, looked
 * up by country code, backed by a default notice, shown in a Context with or without a title, and
 * reset.
 */
package com.se.module.seprivacynotice.services

import android.content.Context

interface SEPrivacyNoticeService {

    fun getSEPrivacyNotices(): Map<String, String>
    fun setSEPrivacyNotice(privacyNoticePath: String, countryCodeList: List<String>)
    fun getSEPrivacyNoticeByCountryCode(countryCode: String): String
    fun setDefaultPrivacyNotice(file: String)
    fun getDefaultPrivacyNotice(): String?
    fun showPrivacyNotice(context: Context, countryCode: String, title: String?)
    fun showPrivacyNotice(context: Context, countryCode: String)
    fun reset()

}
