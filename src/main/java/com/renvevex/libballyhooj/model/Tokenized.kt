/*
 * Implementers expose one token string as a read-only Kotlin property.
 */
package com.renvevex.libballyhooj.model

interface Tokenized {
    val token: String
}
