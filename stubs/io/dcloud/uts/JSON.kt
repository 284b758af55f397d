// Stand-in for the app runtime that loads the plug-in (io.dcloud.uts): JSON.parse and
// JSON.stringify over UTSJSONObject, Map and lists, handing the work to org.json.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    fun stringify(value: Any?): String {
        val json = toJson(value)
        return if (json is String) JSONObject.quote(json) else json.toString()
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { obj ->
            value.keys().forEach { key -> obj.set(key, fromJson(value.get(key))) }
        }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): Any? = when (value) {
        is UTSJSONObject -> toJson(value.toMap())
        is Map<*, *> -> JSONObject().also { obj ->
            value.forEach { item, key -> obj.put(key.toString(), toJson(item)) }
        }
        is List<*> -> JSONArray().also { array -> value.forEach { array.put(toJson(it)) } }
        null -> JSONObject.NULL
        else -> JSONObject.wrap(value)
    }
}
