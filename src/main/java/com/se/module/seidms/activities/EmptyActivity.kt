package com.se.module.seidms.activities

import android.app.Activity
import android.os.Bundle
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.R
import com.se.module.semodulemanager.bus.message.log.SEBusLog

class EmptyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.seidms_Theme_Transparent)
        // Starting this activity gives refreshToken an activity context; the transparent theme
        // keeps the screen from visibly changing. It closes once the refresh ends, or at once
        // without a module.
        AuthentModule.getInstance()?.refreshToken(this@EmptyActivity){
            SEBusLog.logDebug("RefreshTokenMessageHandler","Token refreshed through bus event", AuthentModule.getInstance())
            finish()
        } ?: finish()
    }
}
