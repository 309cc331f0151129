/*
 * Topic names for module activation changes, their parameter keys, and a name suffix.
 */
package com.se.module.seconstants.modules

//TOPICS
const val SEMODULE_ACTIVATED = "Module_activated"
const val SEMODULE_DEACTIVATED = "Module_deactivated"

//PARAMS
const val SEMODULE_ACTIVITY_PARAM = "activity"
/**
 * Equals the value of SEANALYTICS_EVENT_PARAM.
 */
const val SEMODULE_EVENT_PARAM = "event"
const val SEMODULE_AGENT_NAME_PARAM = "agentname"

//OTHER
const val SEMODULE_WLOCK_SUFFIX = "_wlock"
