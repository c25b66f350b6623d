/*
 * Converts the optional "extras" map sent from React Native into an Android Bundle, and converts
 * between Bundles and JSON objects in both directions. parseJson runs parseBundle and then
 * bundleToJsonObject, while jsonToBundle goes the other way through putJsonElement and
 * jsonElementToValue. Nested Bundles and JsonObjects are handled by recursion at each level.
 * attachToMetadataExtras nests a converted Bundle under a single fixed key, so the extras stay
 * apart from the metadata Bundle's own keys.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object MediaItemExtras {
    /**
     * Key under which attachToMetadataExtras stores the extras inside a metadata Bundle.
     */
    const val METADATA_KEY = "rntp.extras"

    fun parseBundle(map: ReadableMap): Bundle? {
        // A missing or null "extras" entry yields null, and parseJson then returns null as well.
        if (!map.hasKey("extras")) return null
        val extrasMap = map.getMap("extras") ?: return null
        return Arguments.toBundle(extrasMap)
    }

    fun parseJson(map: ReadableMap): JsonObject? {
        return parseBundle(map)?.let { bundleToJsonObject(it) }
    }

    fun jsonToBundle(obj: JsonObject): Bundle = jsonObjectToBundle(obj)

    fun attachToMetadataExtras(bundle: Bundle, extras: Bundle?) {
        // A null extras Bundle leaves the target Bundle unchanged.
        extras?.let { bundle.putBundle(METADATA_KEY, it) }
    }

    private fun bundleToJsonObject(bundle: Bundle): JsonObject =
        JsonObject(bundle.keySet().associateWith { bundleValueToJson(bundle.get(it)) })

    /**
     * Float is widened to Double, and any type not matched here becomes its toString text, so a
     * round trip back to a Bundle yields a String.
     */
    private fun bundleValueToJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Int -> JsonPrimitive(value)
        is Long -> JsonPrimitive(value)
        is Double -> JsonPrimitive(value)
        is Float -> JsonPrimitive(value.toDouble())
        is String -> JsonPrimitive(value)
        is Bundle -> bundleToJsonObject(value)
        is ArrayList<*> -> JsonArray(value.map { bundleValueToJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    private fun jsonObjectToBundle(obj: JsonObject): Bundle {
        val bundle = Bundle()
        for ((key, element) in obj) {
            putJsonElement(bundle, key, element)
        }
        return bundle
    }

    private fun putJsonElement(bundle: Bundle, key: String, element: JsonElement) {
        // A JsonNull value adds no key, so the Bundle simply lacks that entry.
        when (element) {
            is JsonNull -> Unit
            is JsonObject -> bundle.putBundle(key, jsonObjectToBundle(element))
            is JsonArray -> bundle.putSerializable(key, ArrayList(element.map { jsonElementToValue(it) }))
            is JsonPrimitive -> when {
                // Order decides the stored type: booleans are checked first, then whole numbers as
                // Long, then decimals as Double. For example, 3 becomes putLong(3L), 2.5 becomes
                // putDouble(2.5) and "abc" becomes putString.
                element.booleanOrNull != null -> bundle.putBoolean(key, element.booleanOrNull!!)
                element.longOrNull != null -> bundle.putLong(key, element.longOrNull!!)
                element.doubleOrNull != null -> bundle.putDouble(key, element.doubleOrNull!!)
                element.intOrNull != null -> bundle.putInt(key, element.intOrNull!!)
                else -> bundle.putString(key, element.content)
            }
        }
    }

    /**
     * Converts elements inside arrays, using the same boolean, Long, Double order as
     * putJsonElement; nested objects become Bundles and nested arrays become lists.
     */
    private fun jsonElementToValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> jsonObjectToBundle(element)
        is JsonArray -> element.map { jsonElementToValue(it) }
        is JsonPrimitive -> element.booleanOrNull
            ?: element.longOrNull
            ?: element.doubleOrNull
            ?: element.intOrNull
            ?: element.content
    }
}
