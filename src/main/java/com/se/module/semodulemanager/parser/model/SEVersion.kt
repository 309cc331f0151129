package com.se.module.semodulemanager.parser.model

/**
 * A class representation of smart module's version. Used in the module's "module_info.json" file
 *
 * @property major The module's major version
 * @property minor The module's minor version
 * @property patch The module's patch number
 * @property prerelease The module's prerelease tag
 * @property build The module's build number
 */
class SEVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val prerelease: String?,
    val build: String?
) {
    /**
     * Appends the prerelease after "-" and the build after "+" only when non-empty; 1, 2, 3,
     * "beta", "7" gives 1.2.3-beta+7.
     */
    override fun toString(): String {
        var result: String = "$major.$minor.$patch"

        if (prerelease != null && prerelease != "") result += "-$prerelease"
        if (build != null && build.isNotEmpty()) result += "+$build"

        return result
    }
}
