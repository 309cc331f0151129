/*
 * Handles a token-refresh bus message in one of two ways: it opens the transparent EmptyActivity,
 * which refreshes with an activity context, or it refreshes directly. Nothing happens when
 * AuthentModule has no instance.
 */
package com.se.module.seidms.bus.handlers

import android.content.Intent
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.activities.EmptyActivity
import com.se.module.semodulemanager.bus.message.SEBusMessage
import com.se.module.semodulemanager.bus.message.handlers.SEBusMessageHandler
import com.se.module.semodulemanager.bus.message.log.SEBusLog

class SEIDMSRefreshTokenMessageHandler : SEBusMessageHandler {
    override fun handleMessage(message: Any?) {
        val busMessage = message as SEBusMessage
        val showActivity = busMessage.data["activity"]
        
        // A missing "activity" entry takes the direct path; a non-Boolean value throws on the
        // cast.
        if (showActivity != null && showActivity as Boolean) {
            // NEW_TASK lets startActivity run from a context that is not an activity.
            AuthentModule.getInstance()?.context?.startActivity(
                Intent(
                    AuthentModule.getInstance()?.context,
                    EmptyActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } else {
            AuthentModule.getInstance()?.refreshToken {
                SEBusLog.logDebug("RefreshTokenMessageHandler","Token refreshed through bus event with no activity param", AuthentModule.getInstance())
            }
        }
    }
}
