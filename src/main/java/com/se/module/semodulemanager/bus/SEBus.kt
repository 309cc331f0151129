/*
 * Provides a process-wide publish/subscribe bus keyed by topic strings, with one SEBusMessageData
 * per topic held in a shared map. publish and subscribe both go through getLiveData, which creates
 * a topic's entry on first use. So subscribing before any publish works, and so does publishing
 * with no subscribers. Each handler is wrapped in an Observer attached with observeForever and
 * stays attached until unSubscribe receives the returned SEBusSubscription.
 */
package com.se.module.semodulemanager.bus

import androidx.lifecycle.Observer
import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.bus.message.SEBusMessageData
import com.se.module.semodulemanager.bus.message.handlers.SEBusMessageHandler

class SEBus private constructor() {

    companion object {

        internal var eventTopicsRegistered: MutableMap<String, SEBusMessageData?> = mutableMapOf()
            private set

        @JvmStatic
        fun publish(busMessage: SEBusMessage?) {
            // A null message or null topic throws NullPointerException at the !! before any entry
            // is created.
            getLiveData(busMessage?.topic!!)?.update(busMessage)
        }

        // Creates and registers the topic's live data on first use, one thread at a time.
        @JvmStatic
        @Synchronized
        private fun getLiveData(messageTopic: String): SEBusMessageData? {
            var liveData = eventTopicsRegistered[messageTopic]
            if (liveData == null) {
                // A new topic starts with a message for that topic carrying an empty map.
                liveData = SEBusMessageData(SEBusMessage(messageTopic, mutableMapOf()))
                eventTopicsRegistered[messageTopic] = liveData
            }
            return liveData
        }

        @JvmStatic
        fun subscribe(messageTopic: String, messageHandler: SEBusMessageHandler): SEBusSubscription {
            val observer: Observer<Any> = Observer<Any> {
                messageHandler.handleMessage(it)
            }
            val seBusSubscription = SEBusSubscription(messageTopic, observer)
            getLiveData(messageTopic)?.observeForever(
                seBusSubscription.observer
            )
            return seBusSubscription
        }

        @JvmStatic
        @Synchronized
        fun unRegister(messageTopic: String) {
            // Only the map entry is dropped. Observers stay attached to the removed instance, and
            // the next call for this topic creates a fresh entry they are not attached to.
            eventTopicsRegistered.remove(messageTopic)
        }

        @JvmStatic
        fun unSubscribe(subscription: SEBusSubscription) {
            getLiveData(subscription.topic)?.removeObserver(subscription.observer)
        }
    }
}
