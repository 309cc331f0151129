/*
 * Opens a PDF produced inside a WebView. getBase64StringFromBlobUrl builds a javascript: URL that
 * downloads a blob URL and passes it back as a data URL through the page's ProfileJSHandler
 * bridge. The decoded bytes then reach launchDocumentView, which writes them to one fixed file in
 * the app's files directory, exposes it through a FileProvider URI and starts a PDF viewer with
 * read access granted. Failures are logged on SEBus and shown as a short toast.
 */
package com.se.module.seidms.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.R
import com.se.module.semodulemanager.bus.message.log.SEBusLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileHelper {
    private const val tag = "FileHelper"

    @JvmStatic
    fun getBase64StringFromBlobUrl(blobUrl: String): String {
        // Only strings starting with "blob" get the script; anything else returns an empty string,
        // so callers receive no script to run.
        val base64 = if (blobUrl.startsWith("blob")) {
            "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            ProfileJSHandler.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();"
        } else {
            SEBusLog.logDebug(tag, "Url is not a blob url. Skipping action", AuthentModule.getInstance())
            ""
        }
        return base64
    }

    @JvmStatic
    fun launchDocumentView(context: Context, byteArray: ByteArray) {
        try {
            // The file name is fixed and createFileInFilesDir deletes any existing copy, so each
            // call replaces the previous document.
            val uri = byteToPDFFile(byteArray, "cIam_recovery_codes.pdf", context)
            // Uri.EMPTY is byteToPDFFile's signal that writing the file or creating the URI
            // failed.
            if (uri != Uri.EMPTY ){
                val fileViewIntent: Intent = launchFileViewIntent(uri, "application/pdf", context)
                context.startActivity(fileViewIntent)
            }else{
                SEBusLog.logError(tag, "Unable to open the document. Uri is empty", AuthentModule.getInstance())
                // Posting to the main looper lets the toast be shown even when this runs on a
                // JavaScript bridge thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.seidms_unable_open_document),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
            SEBusLog.logError(tag, "Unable to open the document. Error : ${e.message}", AuthentModule.getInstance())
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.seidms_unable_open_document),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    internal fun byteToPDFFile(bytes: ByteArray, fileName : String, context: Context): Uri {
        var uri: Uri = Uri.EMPTY
        try {

            val file = createFileInFilesDir(fileName, context)
            FileOutputStream(file).use { bos -> bos.write(bytes) }
            // The authority must match a FileProvider declared for this package; if none matches,
            // or the file is outside its configured paths, getUriForFile throws and uri stays
            // Uri.EMPTY.
            uri = FileProvider.getUriForFile(
                context, context.applicationContext.packageName.toString() + ".seidms.provider", file
            )

        } catch (e: Exception) {
            // Exceptions without a message are swallowed without a log line.
            e.message?.let { SEBusLog.logError(tag, it, AuthentModule.getInstance()) }
        }

        return uri
    }

    @Throws(IOException::class)
    internal fun createFileInFilesDir(filename: String, context: Context): File {
        val dir = File(context.filesDir, "")
        // Only the last path segment is kept, so "docs/a.pdf" becomes "a.pdf" directly under the
        // files directory.
        var path = filename.split("/")
        val file = File(dir, path[path.size - 1])
        // A failed delete or create is reported as a bare IOException, which byteToPDFFile
        // catches.
        if (file.exists()) {
            if (!file.delete()) {
                throw IOException()
            }
        }
        if (!file.createNewFile()) {
            throw IOException()
        }
        return file
    }

    internal fun launchFileViewIntent(uri: Uri, type: String, context: Context): Intent {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(uri, type)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

        // Every app that can handle the view intent is granted read and write access to the URI,
        // since a FileProvider URI is otherwise unreadable to other apps.
        val resInfoList = context.packageManager?.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        resInfoList?.run {
            for (resolveInfo in this) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        return intent
    }
}
