/*
 * Builds a bus message whose data map holds message, agentname and loglevel entries, optionally
 * stamped with the sending module.
 */
package com.se.module.semodulemanager.bus.message.log

import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.model.SEModule

/**
 * Represent logging event which is allowed to be send
 * to selogger module
 */
internal class SELoggerBusMessage private constructor(eventTopic : String) : SEBusMessage(eventTopic) {

    /**
     * Replaces the default empty map, so it holds exactly these three keys.
     */
    constructor(eventTopic: String, message: String, agentName: String, logLevel: String) : this(eventTopic) {
        data = mutableMapOf(
            "message" to message,
            "agentname" to agentName,
            "loglevel" to logLevel
        )
    }

    /**
     * Chains to the three-field constructor, then sets from.
     */
    constructor(eventTopic: String, message: String, agentName: String, logLevel: String, from: SEModule?) : this(eventTopic, message, agentName, logLevel) {
        this.from = from
    }
}
