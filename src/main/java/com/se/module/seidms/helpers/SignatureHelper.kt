/*
 * Collects hex-encoded "SHA" digests of the signing certificates of a named package. From Android
 * P on it uses the signing-certificate API; before P it uses the older signatures field. Any
 * failure returns an empty list.
 */
package com.se.module.seidms.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.security.MessageDigest

object SignatureHelper {

    private const val TAG = "SignatureHelper"

    fun getApplicationSignature(packageName: String, context: Context): List<String> {

        Log.d(TAG, packageName)
        Log.d(TAG, context.packageName)

        try {
            return when {
                // From P on, a package with several signers reports its current signers, while a
                // single-signer package reports its certificate history, which can include rotated
                // older certificates.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> context.packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .let {
                        if (it.signingInfo!!.hasMultipleSigners()) {
                            it.signingInfo!!.apkContentsSigners.map {
                                // Each certificate's encoded bytes are hashed separately, giving
                                // one hex string per certificate.
                                MessageDigest.getInstance("SHA")
                                    .apply { update(it.toByteArray()) }
                                    .digest()
                                    .let(::bytesToHex)
                            }
                        } else {
                            it.signingInfo!!.signingCertificateHistory.map {
                                MessageDigest.getInstance("SHA")
                                    .apply { update(it.toByteArray()) }
                                    .digest()
                                    .let(::bytesToHex)
                            }
                        }
                    }



                else -> @Suppress("DEPRECATION") context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures!!.map {
                        MessageDigest.getInstance("SHA")
                            .apply { update(it.toByteArray()) }
                            .digest()
                            .let(::bytesToHex)
                    }
            }
        } catch (e: Exception) {
            // Any lookup or digest failure yields an empty list
        }
        return emptyList()
    }

    internal fun bytesToHex(bytes: ByteArray): String {
        val hexArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        val hexChars = CharArray(bytes.size * 2)
        // Each byte yields two uppercase hex digits, high nibble first; for example byte -86 masks
        // to 170, so 170 ushr 4 = 10 and 170 and 15 = 10 give "AA".
        for (j in bytes.indices) {
            val v = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }
}
