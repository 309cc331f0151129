/*
 * Resolves the module's user-facing strings by preferring overrides from the running module's
 * SETermsOfUseKeys and falling back to the app's string resources when none is set.
 */
package com.se.module.setermsofuse.helpers

import android.content.Context
import com.se.module.setermsofuse.R
import com.se.module.setermsofuse.SETermsOfUseModule
import com.se.module.setermsofuse.configuration.SETermsOfUseKeys

object TranslationsHelper {

    /**
     * Get a translation given a context and a resource string id
     *
     * @param context Application context
     * @param stringRes Id of the string to be returned
     */
    fun getTranslation(context: Context, stringRes: Int) : String {
        // Null when the module instance, its config or its keys are absent; each branch below then
        // yields null, so the resource string is used.
        val seTermsOfUseKeys: SETermsOfUseKeys? = SETermsOfUseModule.getInstance()?.config?.termsOfUseKeys
        // Maps each of the eight known resource ids to its matching override field; any other id
        // gives null.
        val translation: String? = when(stringRes) {
            R.string.setermsofuse_button_accept -> seTermsOfUseKeys?.setermsofuseButtonAccept
            R.string.setermsofuse_label_tou -> seTermsOfUseKeys?.setermsofuseLabelTou
            R.string.setermsofuse_label_tou_pn -> seTermsOfUseKeys?.setermsofuseLabelTouPn
            R.string.setermsofuse_label_tou_english -> seTermsOfUseKeys?.setermsofuseLabelTouEnglish
            R.string.setermsofuse_label_tou_english_pn -> seTermsOfUseKeys?.setermsofuseLabelTouEnglishPn
            R.string.setermsofuse_link_pn -> seTermsOfUseKeys?.setermsofuseLinkPn
            R.string.setermsofuse_link_tou -> seTermsOfUseKeys?.setermsofuseLinkTou
            R.string.setermsofuse_title_tou -> seTermsOfUseKeys?.setermsofuseTitleTou
            else -> null
        }

        // An empty override counts as unset, so a blank key cannot hide the resource text.
        return if (translation.isNullOrEmpty()) {
            context.getString(stringRes)
        } else {
            translation
        }
    }
}
