package com.se.module.semodulemanager.bus.message.handlers

/**
 * Receives the messages published on the topics it is subscribed to through
 * [com.se.module.semodulemanager.bus.SEBus.subscribe].
 */
interface SEBusMessageHandler {
    fun handleMessage(message: Any?)
}
