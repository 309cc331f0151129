/*
 * A checked exception type that carries only a message string.
 */
package com.se.module.seprivacynotice.exceptions

class UnknownCountryException(message: String) : Exception(message)
