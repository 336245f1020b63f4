/*
 * Exercises HistoryActivity under Robolectric as it is reached from MainActivity's menu: the
 * calculations and currency tabs, tapping, swiping and clearing entries, and the empty state.
 * Entries are written through CalculationHistory before the screen opens. Results are checked both
 * in the list's laid-out rows and back in storage. openHistory also returns the MainActivity that
 * started History, so a result History sets can be delivered back to it.
 */
package com.telnonor.neocalc

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Opens History from MainActivity's menu, as a user does. */
    private fun openHistory(): Pair<MainActivity, HistoryActivity> {
        val main = launch(MainActivity::class.java)
        main.pickMenu(R.id.menu_history)
        // History is started for a result; peeking leaves that request queued, so a test can later
        // take it and hand the result back to MainActivity.
        val intent = shadowOf(main).peekNextStartedActivityForResult().intent
        return main to launch(HistoryActivity::class.java, intent)
    }

    private fun HistoryActivity.list() = findViewById<RecyclerView>(R.id.historyRecyclerView)

    private fun HistoryActivity.row(position: Int): View {
        // Lays the list out first, so a holder for the position exists before it is looked up.
        list().layOut(800)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listsCalculationsNewestFirstOrShowsTheEmptyState() {
        val (_, empty) = openHistory()
        // With nothing stored, the empty state shows and the clear button is dimmed to 0.3.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyStateLayout).visibility)
        assertEquals(0.3f, empty.findViewById<View>(R.id.clearHistoryBtn).alpha)
        CalculationHistory.addCalculation(context, "1+1", "2")
        CalculationHistory.addCalculation(context, "2×3", "6")
        val (_, history) = openHistory()
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyStateLayout).visibility)
        assertEquals(1.0f, history.findViewById<View>(R.id.clearHistoryBtn).alpha)
        assertEquals(2, history.list().adapter!!.itemCount)
        val first = history.row(0)
        // Newest first: the later "2×3" entry is row 0.
        assertEquals("2×3" to "6", first.text(R.id.expressionText) to first.text(R.id.resultText))
        // The timestamp reads as a word, a two-digit day, a comma, a four-digit year, a bullet,
        // then hours and minutes.
        assertTrue(first.text(R.id.timestampText).matches(Regex("\\w+ \\d\\d, \\d{4} • \\d\\d:\\d\\d")))
    }

    @Test
    fun tappingACalculationReturnsItsResultToTheCalculator() {
        CalculationHistory.addCalculation(context, "40+2", "42")
        val (main, history) = openHistory()
        // Tapping a calculation row finishes History with RESULT_OK.
        history.row(0).performClick()
        assertTrue(history.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(history).resultCode)
        val request = shadowOf(main).nextStartedActivityForResult
        // Robolectric does not deliver the result by itself, so the request is taken from
        // MainActivity and History's result fed back to it.
        shadowOf(main).receiveResult(request.intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        idle()
        // The returned result becomes the calculator's expression on the top line.
        assertEquals("42", main.led(R.id.ledTop))
    }

    @Test
    fun tappingAConversionOpensTheConverterWithItsValues() {
        CalculationHistory.addCurrencyConversion(context, "25", "GBP", "30", "EUR")
        val (_, history) = openHistory()
        // Switches to the currency tab first, since conversions are listed there.
        history.click(R.id.currencyBtn)
        history.row(0).performClick()
        val intent = shadowOf(history).nextStartedActivity
        assertEquals(CurrencyConverterActivity::class.java.name, intent.component!!.className)
        // The amount and source come from the expression "25 GBP" and the target from the result
        // "30 EUR".
        assertEquals(listOf("25", "GBP", "EUR"), listOf("extra_source_amount", "extra_source_currency",
            "extra_target_currency").map { intent.getStringExtra(it) })
        assertTrue(history.isFinishing)
    }

    @Test
    fun aMalformedConversionOpensTheConverterWithFallbacks() {
        // Written by hand: neither expression nor result carries a currency code.
        context.getSharedPreferences("neocalc_history", Context.MODE_PRIVATE).edit()
            .putString("currency_history", """[{"expression":"5","result":"7","timestamp":1}]""").commit()
        val (_, history) = openHistory()
        history.click(R.id.currencyBtn)
        history.row(0).performClick()
        val intent = shadowOf(history).nextStartedActivity
        // The converter still opens with amount 5 and the fallback pair USD to EUR.
        assertEquals(listOf("5", "USD", "EUR"), listOf("extra_source_amount", "extra_source_currency",
            "extra_target_currency").map { intent.getStringExtra(it) })
    }

    @Test
    fun swipingLeftDeletesAnEntryFromTheListAndStorage() {
        CalculationHistory.addCalculation(context, "1+1", "2")
        CalculationHistory.addCalculation(context, "2+2", "4")
        val (_, history) = openHistory()
        val holder = history.list().getChildViewHolder(history.row(0))
        // The ItemTouchHelper is the list's first item decoration; its callback sits in the
        // private mCallback field, read by reflection and called directly in place of a drag
        // gesture.
        val helper = history.list().getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(holder, ItemTouchHelper.LEFT)
        assertEquals(1, history.list().adapter!!.itemCount)
        // Row 0 was the newer "2+2", so only the entry with result "2" is left in storage.
        assertEquals(listOf("2"), CalculationHistory.getHistory(context).map { it.result })
    }

    @Test
    fun clearAllEmptiesOnlyTheShownTabAndBackCloses() {
        CalculationHistory.addCalculation(context, "1+1", "2")
        CalculationHistory.addCurrencyConversion(context, "10", "USD", "9", "EUR")
        val (_, history) = openHistory()
        // Clear is pressed on the currency tab and then confirmed in the dialog.
        history.click(R.id.currencyBtn, R.id.clearHistoryBtn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, CalculationHistory.getCurrencyHistory(context).size)
        // The calculation list is left untouched.
        assertEquals(1, CalculationHistory.getHistory(context).size)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.emptyStateLayout).visibility)
        history.click(R.id.calculationsBtn)
        // Switching tabs reloads the list, which shows the one remaining calculation.
        assertEquals(1, history.list().adapter!!.itemCount)
        history.click(R.id.backBtn)
        assertTrue(history.isFinishing)
    }
}
