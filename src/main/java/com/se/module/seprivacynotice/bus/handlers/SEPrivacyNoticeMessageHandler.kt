/*
 * Shows the privacy notice in response to a bus message. The message's "countryCode" and "title"
 * entries are read on a new background thread and passed with the module's own context to the
 * module instance's showPrivacyNotice.
 */
package com.se.module.seprivacynotice.bus.handlers

import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.bus.message.handlers.SEBusMessageHandler
import com.se.module.seprivacynotice.SEPrivacyNoticeModule

class SEPrivacyNoticeMessageHandler : SEBusMessageHandler {
    override fun handleMessage(message: Any?) {
        // The work runs on a new thread, so handleMessage returns at once and any exception is
        // thrown on that thread, not in the caller.
        Thread {
            if (message is SEBusMessage) {
                // A missing or null entry becomes an empty string; a non-null value is cast to
                // String.
                val countryCode: String =
                    if (message.data["countryCode"] != null) {
                        message.data["countryCode"] as String
                    } else {
                        ""
                    }

                val title: String =
                    if (message.data["title"] != null) {
                        message.data["title"] as String
                    } else {
                        ""
                    }

                val module = SEPrivacyNoticeModule.instance
                // Nothing is shown while no module instance exists.
                module?.showPrivacyNotice(module.context, countryCode, title)
            }
        }.start()
    }
}
