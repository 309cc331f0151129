/*
 * Exception subclass that carries nothing beyond a caller-supplied message.
 */
package com.se.module.setermsofuse.exceptions

class SEUnknownKeyException(message: String) : Exception(message)
