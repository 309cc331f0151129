/*
 * Routes log calls from any module onto SEBus: each of the five level functions builds an
 * SELoggerBusMessage on the shared topic selogger.log and publishes it, differing only in the log
 * level string. The tag becomes the message's agentname entry and the optional module becomes its
 * sender, so a subscriber tells levels apart by the loglevel entry rather than by topic.
 */
package com.se.module.semodulemanager.bus.message.log

import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.SEModule

/**
 * logger world for SEModule
 */
class SEBusLog private constructor() {

    companion object {
        // region constant functions
        @JvmStatic
        fun logVerbose(tag: String, message: String, from: SEModule?) {
            // Verbose calls are sent with level trace, not verbose.
            SEBus.publish(
                SELoggerBusMessage(
                    "selogger.log",
                    message,
                    tag,
                    "trace",
                    from
                )
            )
        }

        @JvmStatic
        fun logDebug(tag: String, message: String, from: SEModule?) {
            SEBus.publish(
                SELoggerBusMessage(
                    "selogger.log",
                    message,
                    tag,
                    "debug",
                    from
                )
            )
        }

        @JvmStatic
        fun logInfo(tag: String, message: String, from: SEModule?) {
            SEBus.publish(
                SELoggerBusMessage(
                    "selogger.log",
                    message,
                    tag,
                    "info",
                    from
                )
            )
        }

        @JvmStatic
        fun logWarn(tag: String, message: String, from: SEModule?) {
            SEBus.publish(
                SELoggerBusMessage(
                    "selogger.log",
                    message,
                    tag,
                    "warn",
                    from
                )
            )
        }

        @JvmStatic
        fun logError(tag: String, message: String, from: SEModule?) {
            SEBus.publish(
                SELoggerBusMessage(
                    "selogger.log",
                    message,
                    tag,
                    "error",
                    from
                )
            )
        }
        // endregion constant functions
    }
}
