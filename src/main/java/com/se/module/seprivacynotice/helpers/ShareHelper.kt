/*
 * Shares a bundled asset with other apps. The asset is copied into a freshly created file in the
 * app's files directory and exposed through a FileProvider content URI. The intent carrying that
 * URI is launched through a chooser.
 */
package com.se.module.seprivacynotice.helpers

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.se.module.semodulemanager.bus.message.log.SEBusLog
import com.se.module.seprivacynotice.SEPrivacyNoticeModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ShareHelper {
    private const val tag = "ShareHelper"
    private const val providerSuffix = ".seprivacynotice.provider"

    @Throws(IOException::class)
    internal fun createFileInFilesDir(filename: String, context: Context): File {
        val parentFolder = File(context.filesDir, "")
        // Only the last path segment is kept, so asset "docs/notice.pdf" becomes files/notice.pdf.
        val file = File(parentFolder, filename.split("/").last())

        // An existing file is deleted first so that createNewFile below succeeds and the copy
        // starts from an empty file; a failed delete or create throws an IOException with no
        // message.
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

    @Throws(IOException::class)
    internal fun copyAssetToFile(assetName: String, file: File, context: Context) {
        val buffer = ByteArray(1024)
        // use closes both streams, also when a read or write fails.
        context.assets.open(assetName).use { inputStream ->
            FileOutputStream(file).use { outputStream ->
                // Only write the bytes actually read in each chunk
                var bytesRead = inputStream.read(buffer)
                // read returns -1 at end of stream, which ends the loop; each pass copies up to
                // 1024 bytes.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
            }
        }
    }

    internal fun createIntentForFile(
        file: File,
        intentAction: String,
        context: Context
    ): Intent {
        val applicationContext = context.applicationContext
        // The authority is the package name plus the suffix, e.g.
        // "com.example.app.seprivacynotice.provider"; FileProvider throws IllegalArgumentException
        // if no provider is declared for it or the file lies outside its configured paths.
        val fileUri = FileProvider.getUriForFile(context, applicationContext.packageName + providerSuffix, file)

        val intent = Intent(intentAction)
        // Lets the receiving app read the content URI without other file access.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.setDataAndType(fileUri, context.contentResolver.getType(fileUri))
        return intent
    }

    /**
     * Steps must run in this order: the file must exist and hold the copied bytes before its URI
     * is handed out. Only IOException is caught and logged; other exceptions reach the caller.
     */
    internal fun shareTermsOfUseAsset(assetName: String, intentAction: String, context: Context) {
        try {
            val file = createFileInFilesDir(assetName, context)
            copyAssetToFile(assetName, file, context)
            val openIntent = createIntentForFile(file, intentAction, context)

            context.startActivity(Intent.createChooser(openIntent, null))
        } catch (e: IOException) {
            SEBusLog.logError(tag, "Share Failed $e", SEPrivacyNoticeModule.instance)
        }
    }
}
