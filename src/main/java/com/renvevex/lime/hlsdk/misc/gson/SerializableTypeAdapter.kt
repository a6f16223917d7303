/*
 * Gson deserializer for Serializable fields that keeps only primitive values and logs every
 * rejected element before returning null.
 */
package com.renvevex.lime.hlsdk.misc.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.io.Serializable
import java.lang.reflect.Type
import timber.log.Timber

/**
 * Reads a JSON number as Int or a JSON string as String; anything else yields null.
 */
object SerializableTypeAdapter : JsonDeserializer<Serializable> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Serializable? {
        if (json != null && json.isJsonPrimitive) {
            return with(json.asJsonPrimitive) {
                when {
                    // Numbers are narrowed to Int, so 2.7 reads as 2.
                    isNumber -> json.asInt
                    isString -> json.asString
                    else -> {
                        Timber.e("Unknown serializable JSON(unknown type): $json")
                        null
                    }
                }
            }
        } else {
            // Objects, arrays and JsonNull land here.
            Timber.e("Unknown serializable JSON(not Json primitive): $json")
            return null
        }
    }
}
