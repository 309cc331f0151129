/*
 * Holds the topic and observer that SEBus.unSubscribe detaches from that topic.
 */
package com.se.module.semodulemanager.bus

import androidx.lifecycle.Observer

class SEBusSubscription internal constructor(internal val topic: String, internal val observer: Observer<Any>)
