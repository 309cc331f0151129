/*
 * Gives modules two static entry points that package analytics calls into SEAnalyticsBusMessage
 * objects and publish them on SEBus under seanalytics topics. Nothing is returned, and the sending
 * module is optional.
 */
package com.se.module.semodulemanager.bus.message.analytics

import android.app.Activity
import android.os.Bundle

import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.SEModule

/**
 * Analytics world for SEModule
 */
class SEBusAnalytics private constructor() {

    companion object {
        // region constant functions
        fun logEvent(agentName: String, eventName: String, bundle: Bundle, from: SEModule?) {
            // Topic seanalytics.logevent carries the event name, the agent name and the Bundle
            // under the parameters key.
            SEBus.publish(
                SEAnalyticsBusMessage(
                    "seanalytics.logevent",
                    eventName,
                    agentName,
                    bundle,
                    from
                )
            )
        }

        fun logScreenChangeEvent(activity: Activity, screenName: String, from: SEModule?) {
            // Topic seanalytics.logscreenchange carries the Activity itself plus its screen name.
            SEBus.publish(
                SEAnalyticsBusMessage(
                    "seanalytics.logscreenchange",
                    activity,
                    screenName,
                    from
                )
            )
        }
        // endregion constant functions
    }
}
