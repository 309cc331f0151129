package com.se.module.semodulemanager.bus.message.analytics

import android.app.Activity
import android.os.Bundle

import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.model.SEModule

/**
 *
 * [SEBusMessage] implementation especial for `seanalytics`
 * this class used to transmit the data from `client module` to
 * `seanalytics` module for logging or screen change event
 *
 */
internal class SEAnalyticsBusMessage private constructor(eventTopic : String, from: SEModule?) : SEBusMessage(eventTopic, from) {


    /**
     * Event form. The data keys are "event", "agentname" and the Bundle under "parameters".
     */
    constructor(eventTopic: String,eventName: String, agentName: String, bundle: Bundle, from: SEModule?) : this(eventTopic,from) {
        data = mutableMapOf(
            "event" to eventName,
            "agentname" to agentName
        )
        data["parameters"] = bundle
    }

    /**
     * Screen form. The data holds the Activity object itself plus "screenname", and has no
     * "parameters" key.
     */
    constructor(eventTopic: String,activity: Activity, screenName: String, from: SEModule?) : this(eventTopic,from) {
        data = mutableMapOf(
            "activity" to activity,
            "screenname" to screenName
        )
    }
}
