/*
 * Topic for showing terms of use, with its country code and two title parameter keys.
 */
package com.se.module.seconstants.termsofuse

const val SETERMSOFUSE_SHOWTERMSOFUSE_TOPIC = "setermsofuse.showtermsofuse"

const val SETERMSOFUSE_COUNTRYCODE_PARAM = "countryCode"
const val SETERMSOFUSE_TITLE_PARAM = "title"
const val SETERMSOFUSE_ACCEPT_TITLE_PARAM = "acceptTitle"
