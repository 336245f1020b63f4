/*
 * One history entry plus its JSON form; toJson and fromJson use the same three keys, so an item
 * survives a round trip, and the timestamp defaults to the time of creation.
 */
package com.telnonor.neocalc

import org.json.JSONException
import org.json.JSONObject

data class HistoryItem(
    val expression: String,
    val result: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("expression", expression)
            put("result", result)
            put("timestamp", timestamp)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): HistoryItem {
            // A missing expression or result throws JSONException, while a missing timestamp falls
            // back to the current time.
            return HistoryItem(
                expression = json.getString("expression"),
                result = json.getString("result"),
                timestamp = json.optLong("timestamp", System.currentTimeMillis())
            )
        }
    }
}
