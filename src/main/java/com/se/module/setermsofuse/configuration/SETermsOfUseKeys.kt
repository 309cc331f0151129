/*
 * Holds optional, mutable text overrides, all null by default; TranslationsHelper prefers any
 * non-empty value here over the bundled string resource.
 */
package com.se.module.setermsofuse.configuration

data class SETermsOfUseKeys(
        var setermsofuseLabelTou: String? = null,
        var setermsofuseLabelTouPn: String? = null,
        var setermsofuseLabelTouEnglish: String? = null,
        var setermsofuseLabelTouEnglishPn: String? = null,
        var setermsofuseLinkTou: String? = null,
        var setermsofuseLinkPn: String? = null,
        var setermsofuseTitleTou: String? = null,
        var setermsofuseButtonAccept: String? = null
)
