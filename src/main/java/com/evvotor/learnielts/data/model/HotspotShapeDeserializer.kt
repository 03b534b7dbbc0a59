/*
 * Gson deserializer that reads the object's "type" string and hands the same JSON object back to
 * the context to build the matching HotspotShape subclass (rectangle, circle or triangle).
 */
package com.evvotor.learnielts.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class HotspotShapeDeserializer : JsonDeserializer<HotspotShape> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): HotspotShape {
        // A null element fails here with the message below, and Gson's asJsonObject throws for any
        // non-object element.
        val jsonObject = json?.asJsonObject ?: throw IllegalArgumentException("Invalid JSON for HotspotShape")
        val type = jsonObject.get("type")?.asString

        // The match is case-sensitive; a missing, null or unrecognised "type" reaches else and
        // throws.
        return when (type) {
            "rectangle" -> context!!.deserialize(jsonObject, HotspotRectangle::class.java)
            "circle" -> context!!.deserialize(jsonObject, HotspotCircle::class.java)
            "triangle" -> context!!.deserialize(jsonObject, HotspotTriangle::class.java)
            else -> throw IllegalArgumentException("Unknown HotspotShape type: $type")
        }
    }
}
