/*
 * Receives a PDF data URL from page script through a JavaScript interface, strips its data-URL
 * prefix, decodes the Base64 and hands the bytes to FileHelper for viewing; null input does
 * nothing.
 */
package com.se.module.seidms.activities

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import com.se.module.seidms.helpers.FileHelper
import java.io.IOException

class ProfileJSHandler(val context: Context) {
    @JavascriptInterface
    @Throws(IOException::class)
    fun getBase64FromBlobData(base64Data: String?) {
        if (base64Data != null) {
            val pureBase64Encoded = base64Data.replaceFirst("data:application/pdf;base64,", "")
            val decodedBytes = Base64.decode(pureBase64Encoded , Base64.DEFAULT)
            FileHelper.launchDocumentView(context,decodedBytes)
        }
    }
}
