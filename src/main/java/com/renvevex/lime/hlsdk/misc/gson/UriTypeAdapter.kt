/*
 * Gson adapter that stores a Uri as its string form and rebuilds it with Uri.parse.
 */
package com.renvevex.lime.hlsdk.misc.gson

import android.net.Uri
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

object UriTypeAdapter : JsonDeserializer<Uri?>, JsonSerializer<Uri?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Uri? =
            json?.asString?.let { jsonString ->
                Uri.parse(jsonString)
            }

    /**
     * A null src is written as the text "null", because Kotlin's toString on a null receiver
     * returns that.
     */
    override fun serialize(src: Uri?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(src.toString())
}
