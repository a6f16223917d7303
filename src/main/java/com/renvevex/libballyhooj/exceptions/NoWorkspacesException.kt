/*
 * Exception with a required non-null message that overrides the nullable inherited one.
 */
package com.renvevex.libballyhooj.exceptions

class NoWorkspacesException(override val message: String) : Exception(message)
