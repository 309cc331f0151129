/*
 * Exposes one topic's bus messages as LiveData and unregisters that topic from SEBus after its
 * last observer leaves.
 */
package com.se.module.semodulemanager.bus.message

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.se.module.semodulemanager.bus.SEBus

 class SEBusMessageData
constructor(private val eventData: SEBusMessage) : LiveData<Any>() {

    // postValue lets any thread publish; observers receive the value on the main thread.
    fun update(eventData: SEBusMessage) {
        postValue(eventData)
    }

    override fun removeObserver(observer: Observer<in Any>) {
        super.removeObserver(observer)
        if (!hasObservers()) {
            SEBus.unRegister(eventData.topic)
        }
    }
}
