package com.se.module.setermsofuse.helpers

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.se.module.semodulemanager.bus.message.log.SEBusLog
import com.se.module.setermsofuse.SETermsOfUseModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ShareHelper {

    private const val tag = "ShareHelper"

    private const val providerSuffix = ".setermsofuse.provider"

    /**
     * Creates a file to copy the asset
     *
     * @param filename Name of the file
     * @param context Application context
     */
    @Throws(IOException::class)
    internal fun createFileInFilesDir(filename: String, context: Context): File {
        val dir = File(context.filesDir, "")

        // Only the last path segment is kept, so "docs/tou.pdf" becomes filesDir/tou.pdf. Assets
        // with the same file name in different folders share one target.
        val file = File(dir, filename.split("/").last())

        // Any earlier copy is removed so createNewFile can succeed. A failed delete or create
        // aborts with IOException.
        if (file.exists() && !file.delete()) {
            throw IOException()
        }

        if (!file.createNewFile()) {
            throw IOException()
        }

        return file
    }

    /**
     * Copies an asset given its file path to a file
     *
     * @param assetName path to asset
     * @param file Target file
     * @param context Application context
     */
    @Throws(IOException::class)
    internal fun copyAssetToFile(assetName: String, file: File, context: Context) {
        val buffer = ByteArray(1024)
        // use closes both streams, also when a read or write fails.
        context.assets.open(assetName).use { input: InputStream ->
            FileOutputStream(file).use { output: OutputStream ->
                var length = input.read(buffer)
                // Copies 1024-byte chunks until read returns -1 at end of stream.
                while (length > 0) {
                    output.write(buffer, 0, length)
                    length = input.read(buffer)
                }
            }
        }
    }

    /**
     * Creates an intent for a file to be shared
     *
     * @param file File to be shared
     * @param intentAction Action for the intent
     * @param context Application context
     */
    internal fun createIntentForFile(file: File, intentAction: String, context: Context): Intent {
        // Must match a FileProvider authority declared as "<package>.setermsofuse.provider",
        // otherwise getUriForFile throws IllegalArgumentException.
        val fileProviderAuthority = context.applicationContext.packageName + providerSuffix

        val uri = FileProvider.getUriForFile(context, fileProviderAuthority, file)

        val intent = Intent(intentAction)
        // Lets the chosen app read the content URI without holding a storage permission.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.setDataAndType(uri, context.contentResolver.getType(uri))

        return intent
    }

    /**
     * Given an asset as an input, starts an activity to share this
     * file using an implicit intent
     *
     * @param assetName asset file path to be copied and shared
     * @param intentAction Action for the intent
     * @param context Application context
     */
    internal fun shareTermsOfUseAsset(assetName: String, intentAction: String, context: Context) {
        // Only IOException is logged here. Other exceptions from the provider or startActivity
        // reach the caller.
        try {
            val file = createFileInFilesDir(assetName, context)

            copyAssetToFile(assetName, file, context)

            val intent = createIntentForFile(file, intentAction, context)

            context.startActivity(Intent.createChooser(intent, null))

        } catch (exception : IOException) {
            SEBusLog.logError(tag, "Share Failed $exception", SETermsOfUseModule.getInstance())
        }
    }
}
