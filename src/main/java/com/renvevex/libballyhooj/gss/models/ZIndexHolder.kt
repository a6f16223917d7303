/*
 * Declares a mutable integer zIndex property that implementers must provide.
 */
package com.renvevex.libballyhooj.gss.models

interface ZIndexHolder {
    var zIndex: Int
}
