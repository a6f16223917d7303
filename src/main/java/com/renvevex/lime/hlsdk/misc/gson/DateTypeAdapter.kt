/*
 * Gson adapter that maps Date to and from its epoch-millisecond count as a JSON number.
 */
package com.renvevex.lime.hlsdk.misc.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date

object DateTypeAdapter : JsonDeserializer<Date?>, JsonSerializer<Date?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): Date? =
            if (json != null) {
                // The number is read as milliseconds since the epoch, so 1500 gives 1.5 seconds
                // past it.
                Date(json.asLong)
            } else {
                null
            }

    /**
     * Writes the same millisecond count.
     */
    override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(src?.time)
}
