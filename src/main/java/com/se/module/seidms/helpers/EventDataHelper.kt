/*
 * Turns an AppAuth AuthState into a bus event: the three tokens are written into the caller's map,
 * which is then published as "seidms.authstate.changed".
 */
package com.se.module.seidms.helpers

import com.se.module.seidms.AuthentModule
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.bus.message.SEBusMessage
import net.openid.appauth.AuthState

object EventDataHelper {
    @JvmStatic
    @Suppress("HardCodedStringLiteral")
    fun generateAuthStateChangedEvent(data: MutableMap<String, Any?>, authState: AuthState){
        // The caller's map is changed in place; a token the state lacks is stored as null, and the
        // later cast does not remove those nulls.
        data["accessToken"] = authState.getAccessToken()
        data["idToken"] = authState.getIdToken()
        data["refreshToken"] = authState.getRefreshToken()

        SEBus.publish(
            SEBusMessage(
                "seidms.authstate.changed",
                AuthentModule.getInstance(),
                @Suppress("UNCHECKED_CAST") (data as MutableMap<String, Any>)
            )
        )
    }
}
