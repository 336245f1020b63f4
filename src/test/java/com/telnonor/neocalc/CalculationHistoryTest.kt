/*
 * Checks the two stored history lists kept by CalculationHistory: adding, capping and ordering
 * entries, deleting them and reading back damaged data. Each test runs under Robolectric against
 * the application context and writes through CalculationHistory's add methods, then reads back
 * through its getters. The last test writes raw strings into the "neocalc_history" preferences
 * itself, so it exercises how stored JSON is parsed.
 */
package com.telnonor.neocalc

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalculationHistoryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun newestFirstAndCappedAtAHundred() {
        // Results "1" to "105" are added in order; expecting 100 entries with "105" first and "6"
        // last means the newest goes to the front and the five oldest (1 to 5) are dropped.
        for (i in 1..105) CalculationHistory.addCalculation(context, "$i+0", "$i")
        val history = CalculationHistory.getHistory(context)
        assertEquals(100, history.size)
        assertEquals("105", history.first().result)
        assertEquals("6", history.last().result)
        // Calculations must not spill into the separate currency list.
        assertEquals(0, CalculationHistory.getCurrencyHistory(context).size)
    }

    @Test
    fun deletesByTimestampInItsOwnListOnly() {
        CalculationHistory.addCalculation(context, "1+1", "2")
        CalculationHistory.addCurrencyConversion(context, "10", "USD", "9", "EUR")
        val calc = CalculationHistory.getHistory(context).first()
        val conversion = CalculationHistory.getCurrencyHistory(context).first()
        // A conversion is stored as expression "amount source" and result "amount target".
        assertEquals("10 USD" to "9 EUR", conversion.expression to conversion.result)
        // Deletion is by timestamp, and the conversion must survive, so deleteItem may touch only
        // the calculation list.
        CalculationHistory.deleteItem(context, calc.timestamp)
        assertEquals(0, CalculationHistory.getHistory(context).size)
        assertEquals(1, CalculationHistory.getCurrencyHistory(context).size)
        CalculationHistory.deleteCurrencyItem(context, conversion.timestamp)
        assertEquals(0, CalculationHistory.getCurrencyHistory(context).size)
    }

    @Test
    fun aMalformedStoredListReadsAsEmpty() {
        val prefs = context.getSharedPreferences("neocalc_history", Context.MODE_PRIVATE)
        // Neither entry has a timestamp and the second also lacks an expression; the whole list,
        // not just the bad entry, is expected to read as empty.
        prefs.edit().putString("calculation_history", """[{"expression":"1+1","result":"2"},{"result":"3"}]""").commit()
        assertEquals(0, CalculationHistory.getHistory(context).size)
        // Text that is not JSON at all also reads as an empty list rather than throwing.
        prefs.edit().putString("calculation_history", "not json").commit()
        assertEquals(0, CalculationHistory.getHistory(context).size)
        // A complete entry written by hand keeps its stored timestamp, here 7.
        prefs.edit().putString("calculation_history", """[{"expression":"1+1","result":"2","timestamp":7}]""").commit()
        assertEquals(7L, CalculationHistory.getHistory(context).single().timestamp)
    }
}
