/*
 * Holds a short link, long link and signature; toString prints each on its own line.
 */
package com.renvevex.libballyhooj.client.models

class HLLink(val shortLink: String, val longLink: String, val signature: String) {

    override fun toString(): String {
        return "HLLink\nshortLink: $shortLink\nlongLink: $longLink\nsignature: $signature"
    }
}
