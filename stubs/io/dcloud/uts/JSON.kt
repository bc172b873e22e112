/*
 * Stand-in for the host framework's JSON (the framework is not served): parsing is handed to
 * org.json, objects become UTSJSONObject and arrays UTSArray, as in the framework.
 */
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

object JSON {
    fun parseObject(text: String): UTSJSONObject? = try {
        fromJson(JSONObject(text)) as UTSJSONObject
    } catch (e: Exception) {
        null
    }

    @Suppress("UNCHECKED_CAST")
    fun parseArray(text: String): UTSArray<Any?>? = try {
        fromJson(JSONArray(text)) as UTSArray<Any?>
    } catch (e: Exception) {
        null
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj[it] = fromJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { arr -> for (i in 0 until value.length()) arr.add(fromJson(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }

    fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Number -> if (value is Double && !value.isFinite() || value is Float && !value.isFinite()) "null" else numberText(value)
        is UTSJSONObject -> value.toMap().entries.joinToString(",", "{", "}") { JSONObject.quote(it.key) + ":" + stringify(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
        else -> JSONObject.quote(value.toString())
    }
}

/** A number as JS prints it: whole values without a fraction. */
internal fun numberText(value: Number): String {
    if (value is Float || value is Double) {
        val d = value.toDouble()
        if (d.isFinite() && d == Math.floor(d) && Math.abs(d) < 1e21) return d.toLong().toString()
        return value.toString()
    }
    return value.toString()
}
