package com.se.module.semodulemanager.parser

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import com.google.gson.Gson
import com.se.module.exception.SEModuleInfoException
import com.se.module.exception.SEModuleInfoFileNotFoundException
import com.se.module.exception.SEModuleInfoFileParsingException
import com.se.module.semodulemanager.parser.model.SEModuleInfo
import java.io.File
import java.io.InputStream

/**
 * A class responsible for parsing the module_info.json file from a file or a gradle's module name
 */
class SEModuleInfoParser {

    companion object {
        /**
         * A (static) method to parse a json file according to the SEModuleInfo class data structure
         *
         * @param file The json file
         * @throws SEModuleInfoFileParsingException if the file content can't be parsed
         * @throws SEModuleInfoException if the file don't exist or can't be opened
         */
        @JvmStatic
        @Throws(SEModuleInfoFileParsingException::class)
        fun parseSEModuleFromFile(file: File): SEModuleInfo {
            try {
                // use closes the reader even when reading throws.
                val fileString: String = file.bufferedReader().use { it.readText() }

                return parseSEModuleFromJsonString(fileString)
            } catch (error: SEModuleInfoFileParsingException) {
                throw SEModuleInfoFileParsingException(
                    "error during parsing json file",
                    moduleName = "Android Module Manager",
                    fileName = file.name,
                    cause = error
                )
            } catch (anyError: java.lang.Exception) {
                // Anything else, including a missing or unreadable file, surfaces as the generic
                // SEModuleInfoException.
                throw SEModuleInfoException(
                    "unknown issue during file parsing ${anyError.cause}",
                    "Android Module Manager",
                    file.name,
                    anyError
                )
            }
        }

        /**
         * A (static) method to parse a json string according to the SEModuleInfo class data structure
         *
         * @param jsonString The json string
         * @throws SEModuleInfoFileParsingException if the json string can't be parsed
         */
        @JvmStatic
        @Throws(SEModuleInfoFileParsingException::class)
        fun parseSEModuleFromJsonString(jsonString: String): SEModuleInfo {
            try {
                val gson = Gson()

                // Gson fills fields reflectively, so keys absent from the JSON can leave these
                // non-null properties null.
                val result: SEModuleInfo? = gson
                    .fromJson(jsonString, SEModuleInfo::class.java)

                // Gson yields null for empty or whitespace-only input, which becomes the error
                // placeholder instead of an exception.
                return result ?: SEModuleInfo.errorModuleInfo
            } catch (anyError: java.lang.Exception) {
                // No file is involved here, so the name is left empty; file-based callers rethrow
                // with the real name.
                throw SEModuleInfoFileParsingException(
                    "error during parsing json file",
                    moduleName = "Android Module Manager",
                    fileName = "",
                    cause = anyError
                )
            }
        }

        /**
         * A (static) method to parse a json file from the resources of a gradle module according to the
         * SEModuleInfo class data structure
         *
         * @param context    The app/context
         * @param id         The file id
         * @throws SEModuleInfoFileNotFoundException if the file wasn't found
         * @throws SEModuleInfoFileParsingException if the file content can't be parsed
         */
        @JvmStatic
        @Throws(SEModuleInfoFileNotFoundException::class, SEModuleInfoFileParsingException::class)
        fun parseSEModuleFromResourcesFile(
            context: Context,
            id: Int
        ): SEModuleInfo {
            return try {
                // An unknown id throws Resources.NotFoundException, mapped to the not-found
                // exception below.
                val inputStream: InputStream = context.resources.openRawResource(id)
                val fileString: String = inputStream.bufferedReader().use { it.readText() }

                parseSEModuleFromJsonString(fileString)
            } catch (parsingError: SEModuleInfoFileParsingException) {
                // The id already opened successfully, so its name can be resolved for the message.
                throw SEModuleInfoFileParsingException(
                    "error during parsing json file",
                    moduleName = "Android Module Manager",
                    fileName = context.resources.getResourceName(id),
                    cause = parsingError
                )
            } catch (fileNotFound: Resources.NotFoundException) {
                throw SEModuleInfoFileNotFoundException(
                    "file not found as a resource",
                    moduleName = "Android Module Manager",
                    fileName = "file id $id",
                    cause = fileNotFound
                )
            } catch (anyError: java.lang.Exception) {
                throw SEModuleInfoException(
                    "unknown issue during resources parsing",
                    "Android Module Manager",
                    "file id $id",
                    anyError
                )
            }
        }

        /**
         * A (static) method to parse the module_info.json file from the resources of a gradle module name
         * according to the SEModuleInfo class data structure
         *
         * @param context    The app/context
         * @param name       The gradle module's name
         * @throws SEModuleInfoFileNotFoundException if the file wasn't found
         */
        @SuppressLint("DiscouragedApi")
        @JvmStatic
        @Throws(SEModuleInfoFileNotFoundException::class, SEModuleInfoFileParsingException::class)
        fun parseSEModuleFromModuleName(
            context: Context,
            name: String
        ): SEModuleInfo {
            val packageName: String = context.packageName

            // Looks up a raw resource named "<name>_module_info" in the app package; for example,
            // "core" looks for "core_module_info".
            val resourceID: Int = context.resources
                .getIdentifier("${name}_module_info", "raw", packageName)

            // getIdentifier returns 0 when nothing matches, so the failure is reported with the
            // searched name rather than as id 0.
            if (resourceID == 0) {
                throw SEModuleInfoFileNotFoundException(
                    "file not found as a resource",
                    moduleName = "Android Module Manager",
                    fileName = "file id ${name}_module_info in $packageName",
                    cause = null
                )
            }

            return parseSEModuleFromResourcesFile(context, resourceID)
        }

    }

}
