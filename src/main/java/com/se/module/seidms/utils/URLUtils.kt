package com.se.module.seidms.utils

import java.net.URI

object URLUtils {
    fun getDomainName(url: String): String {
        var domain: String = URI(url).host ?: url.substringBefore("/")
        return if (domain.startsWith("www.")) domain.substring(4) else domain
    }
}
