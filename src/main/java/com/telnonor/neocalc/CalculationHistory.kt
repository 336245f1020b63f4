/*
 * Persists two newest-first histories, plain calculations and currency conversions, as JSON arrays
 * of HistoryItem under separate keys in one private preferences file. Every change reads the whole
 * list through loadHistory, edits it in memory and writes the complete list back through
 * saveHistory. The calculation and currency methods are paired and differ only in the key they
 * use.
 */
package com.telnonor.neocalc

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object CalculationHistory {
    private const val PREFS_NAME = "neocalc_history"
    private const val KEY_HISTORY = "calculation_history"
    private const val KEY_CURRENCY_HISTORY = "currency_history"
    /**
     * Caps each list, so adding a 101st entry drops the oldest, which sits last.
     */
    private const val MAX_HISTORY_SIZE = 100

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun addCalculation(context: Context, expression: String, result: String) {
        val current = getHistory(context).toMutableList()
        // Inserting at index 0 keeps the list newest-first, so trimming from the end removes the
        // oldest.
        current.add(0, HistoryItem(expression, result))
        while (current.size > MAX_HISTORY_SIZE) {
            current.removeAt(current.size - 1)
        }
        saveHistory(context, current, KEY_HISTORY)
    }

    fun addCurrencyConversion(context: Context, sourceAmount: String, sourceCurrency: String, targetAmount: String, targetCurrency: String) {
        val current = getCurrencyHistory(context).toMutableList()
        // Converting 10 USD to 9.2 EUR is stored as expression "10 USD" and result "9.2 EUR".
        val expression = "$sourceAmount $sourceCurrency"
        val result = "$targetAmount $targetCurrency"
        current.add(0, HistoryItem(expression, result))
        while (current.size > MAX_HISTORY_SIZE) {
            current.removeAt(current.size - 1)
        }
        saveHistory(context, current, KEY_CURRENCY_HISTORY)
    }

    fun getHistory(context: Context): List<HistoryItem> {
        return loadHistory(context, KEY_HISTORY)
    }

    fun getCurrencyHistory(context: Context): List<HistoryItem> {
        return loadHistory(context, KEY_CURRENCY_HISTORY)
    }

    private fun loadHistory(context: Context, key: String): List<HistoryItem> {
        // A missing key reads as an empty array.
        val json = getPrefs(context).getString(key, "[]") ?: "[]"
        return try {
            val array = JSONArray(json)
            val list = mutableListOf<HistoryItem>()
            for (i in 0 until array.length()) {
                list.add(HistoryItem.fromJson(array.getJSONObject(i)))
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clearHistory(context: Context) {
        getPrefs(context).edit().remove(KEY_HISTORY).apply()
    }

    fun clearCurrencyHistory(context: Context) {
        getPrefs(context).edit().remove(KEY_CURRENCY_HISTORY).apply()
    }

    fun deleteItem(context: Context, timestamp: Long) {
        val current = getHistory(context).toMutableList()
        // Removes every entry with that timestamp, so entries sharing one go together. An unknown
        // timestamp rewrites the list unchanged.
        current.removeAll { it.timestamp == timestamp }
        saveHistory(context, current, KEY_HISTORY)
    }

    fun deleteCurrencyItem(context: Context, timestamp: Long) {
        val current = getCurrencyHistory(context).toMutableList()
        current.removeAll { it.timestamp == timestamp }
        saveHistory(context, current, KEY_CURRENCY_HISTORY)
    }

    private fun saveHistory(context: Context, history: List<HistoryItem>, key: String) {
        val array = JSONArray()
        for (item in history) {
            array.put(item.toJson())
        }
        // apply() writes to disk asynchronously, but the in-memory preference value updates at
        // once, so a following load sees the change.
        getPrefs(context).edit().putString(key, array.toString()).apply()
    }
}
