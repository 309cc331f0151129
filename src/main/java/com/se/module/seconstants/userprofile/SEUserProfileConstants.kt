/*
 * SE user profile keys whose se prefix keeps them apart from the CIAM keys.
 */
package com.se.module.seconstants.userprofile

//User profile Data Attributes
const val SEUSERID = "seuser_id"
const val SEEMAIL = "seemail"
const val SEBUSINESSTYPE = "sebusiness_type"
const val SEGUEST_USERID = "seguest_userid"
const val SEAREAFOCUS = "searea_focus"
