/*
 * Two analytics topic names and five parameter keys, shared as compile-time inlined string
 * constants.
 */
package com.se.module.seconstants.analytics

public const val SEANALYTICS_NAME_PARAM = "se_module_name"
public const val SEANALYTICS_EVENT_PARAM = "event"
/**
 * Same value as SEMODULE_ACTIVITY_PARAM, so either name reaches one map key.
 */
public const val SEANALYTICS_ACTIVITY_PARAM = "activity"
public const val SEANALYTICS_SCREENNAME_PARAM = "screenname"
public const val SEANALYTICS_PARAMETERS_PARAM = "parameters"
public const val SEANALYTICS_LOGEVENT_TOPIC = "seanalytics.logevent"
public const val SEANALYTICS_SCREENCHANGE_TOPIC = "seanalytics.logscreenchange"
