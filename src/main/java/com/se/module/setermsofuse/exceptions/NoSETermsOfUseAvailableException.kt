/*
 * Plain Exception subclass carrying only a caller-supplied message.
 */
package com.se.module.setermsofuse.exceptions

class NoSETermsOfUseAvailableException(message: String) : Exception(message)
