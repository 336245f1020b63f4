/*
 * Drives MainActivity's keypad under Robolectric and checks what its two LED lines hold and what
 * gets saved to history or copied. It also covers the menu, the saved theme and the expandable
 * keypad. Keys are pressed by id through click and type, each followed by a looper pass, and LED
 * contents are read from the view's private text field. AppCompat's static set of live delegates
 * is emptied before and after each test, since a night-mode change would otherwise also recreate
 * activities left from earlier tests.
 */
package com.telnonor.neocalc

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before @After
    fun forgetScreens() = forgetEarlierScreens()

    /**
     * Characters typed by type, mapped to key ids; '=' presses equals.
     */
    private val digits = mapOf('0' to R.id.btn_0, '1' to R.id.btn_1, '2' to R.id.btn_2, '3' to R.id.btn_3,
        '4' to R.id.btn_4, '5' to R.id.btn_5, '6' to R.id.btn_6, '7' to R.id.btn_7, '8' to R.id.btn_8,
        '9' to R.id.btn_9, '+' to R.id.btn_add, '-' to R.id.btn_sub, '×' to R.id.btn_mul, '÷' to R.id.btn_div,
        '.' to R.id.btn_dot, '=' to R.id.btn_equals)

    private fun MainActivity.type(keys: String) = keys.forEach { click(digits.getValue(it)) }

    @Test
    fun keysBuildTheExpressionAndPreviewTheResult() {
        val a = launch(MainActivity::class.java)
        a.type("12+3")
        assertEquals("12+3", a.led(R.id.ledTop))
        // The bottom line previews the running result as keys are typed.
        assertEquals("15", a.led(R.id.ledBottom))
        a.type("+")
        assertEquals("12+3+", a.led(R.id.ledTop))
        // With a trailing operator the preview keeps the last complete value, 15.
        assertEquals("15", a.led(R.id.ledBottom))
        a.click(R.id.btn_ac)
        a.type("1234567")
        // Indian grouping: the last three digits, then pairs, so 1234567 shows as 12,34,567.
        assertEquals("12,34,567", a.led(R.id.ledTop))
        assertEquals("12,34,567", a.led(R.id.ledBottom))
    }

    @Test
    fun equalsShowsTheResultOnBothLinesAndSavesIt() {
        val a = launch(MainActivity::class.java)
        a.type("12+3=")
        assertEquals("15", a.led(R.id.ledTop))
        assertEquals("15", a.led(R.id.ledBottom))
        val saved = CalculationHistory.getHistory(a).first()
        // Equals stores the expression and its result in history.
        assertEquals("12+3" to "15", saved.expression to saved.result)
        a.type("+2")
        // An operator after a result continues from that result.
        assertEquals("15+2", a.led(R.id.ledTop))
    }

    @Test
    fun divisionByZeroAndMalformedInputShowTheirStateAndTheNextKeyStartsAfresh() {
        val a = launch(MainActivity::class.java)
        a.type("5÷0=")
        // Division by zero shows Infinity, while 0 ÷ 0 and a lone dot below show Error.
        assertEquals("Infinity", a.led(R.id.ledBottom))
        // The next digit after such a state starts a new expression instead of appending to it.
        a.type("7")
        assertEquals("7", a.led(R.id.ledTop))
        a.click(R.id.btn_ac)
        a.type("0÷0=")
        assertEquals("Error", a.led(R.id.ledBottom))
        a.click(R.id.btn_ac)
        a.type(".=")
        assertEquals("Error", a.led(R.id.ledBottom))
        a.type("8")
        assertEquals("8", a.led(R.id.ledTop))
        // Neither the infinite result nor the errors were saved.
        assertEquals(0, CalculationHistory.getHistory(a).size)
    }

    @Test
    fun backspaceRemovesOneCharacterOrAFunctionAndAcOrLongPressClears() {
        val a = launch(MainActivity::class.java)
        a.type("12")
        a.click(R.id.btn_sin)
        assertEquals("12sin(", a.led(R.id.ledTop))
        // Backspace removes the whole "sin(" at once, then one character at a time.
        a.click(R.id.btn_back)
        assertEquals("12", a.led(R.id.ledTop))
        a.click(R.id.btn_back)
        assertEquals("1", a.led(R.id.ledTop))
        a.click(R.id.btn_ac)
        assertEquals("0", a.led(R.id.ledTop))
        a.type("45")
        // A long press on backspace clears both lines, like AC.
        a.longClick(R.id.btn_back)
        assertEquals("0", a.led(R.id.ledTop))
        assertEquals("0", a.led(R.id.ledBottom))
    }

    @Test
    fun longPressOnEqualsOrATapOnTheResultCopies() {
        val a = launch(MainActivity::class.java)
        a.type("12+3")
        a.longClick(R.id.btn_equals)
        // A long press on equals copies the expression, not the result, and shows a toast.
        assertEquals("12+3", a.clipboardText())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        a.type("+1234=")
        // A tap on the bottom line copies the result: 12 + 3 + 1234 = 1249.
        a.click(R.id.ledBottom)
        assertEquals("1249", a.clipboardText())
    }

    @Test
    fun expandKeyShowsTheAdvancedKeysAndTheStateSurvivesRecreation() {
        // The controller is kept so the activity can be recreated.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val advanced = listOf(R.id.btn_sin, R.id.btn_cos, R.id.btn_tan, R.id.btn_sqrt,
            R.id.btn_log, R.id.btn_power, R.id.btn_pi, R.id.btn_factorial)
        fun shown() = advanced.map { controller.get().findViewById<View>(it).visibility == View.VISIBLE }.distinct()
        assertEquals(listOf(false), shown())
        controller.get().click(R.id.expandBtn)
        assertEquals(listOf(true), shown())
        // The expanded keypad is still shown after recreation.
        controller.recreate()
        assertEquals(listOf(true), shown())
        controller.get().click(R.id.expandBtn)
        // Collapsing is animated; running the looper for 400 ms lets it finish before visibility
        // is read.
        idle(400)
        assertEquals(listOf(false), shown())
    }

    @Test
    fun playKeyScrollsAWideResultAndAnyKeyStopsIt() {
        val a = launch(MainActivity::class.java)
        val led = a.findViewById<com.telnonor.neocalc.led.LEDMatrixView>(R.id.ledBottom)
        fun scrolling() = ledField(led, "isScrolling") as Boolean
        // 123456 + 1 gives a result wide enough to scroll.
        a.type("123456+1")
        a.click(R.id.playNumbersBtn)
        assertTrue(scrolling())
        a.click(R.id.playNumbersBtn)
        assertFalse(scrolling())
        a.click(R.id.playNumbersBtn)
        // Any key press stops the scroll and deselects the play button.
        a.type("2")
        assertFalse(scrolling())
        assertFalse(a.findViewById<View>(R.id.playNumbersBtn).isSelected)
    }

    @Test
    fun menuOpensHistorySettingsAndTheConverter() {
        val a = launch(MainActivity::class.java)
        assertEquals(HistoryActivity::class.java.name, a.pickMenu(R.id.menu_history).component!!.className)
        assertEquals(SettingsActivity::class.java.name, a.pickMenu(R.id.menu_settings).component!!.className)
        assertEquals(CurrencyConverterActivity::class.java.name, a.pickMenu(R.id.menu_converter).component!!.className)
    }

    @Test
    fun savedThemeAppliesOnEveryScreen() {
        // Night mode is saved first, so every screen starts with it.
        settings().edit().putInt("theme_mode", AppCompatDelegate.MODE_NIGHT_YES).commit()
        // Points the converter's rates fetch at the local machine, so opening it reaches no
        // outside server.
        System.setProperty("neocalc.rates.url", "http://127.0.0.1:9/usd.json")
        for (cls in listOf(MainActivity::class.java, HistoryActivity::class.java,
                SettingsActivity::class.java, CurrencyConverterActivity::class.java)) {
            val a = launch(cls)
            val night = a.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            assertEquals(cls.simpleName, android.content.res.Configuration.UI_MODE_NIGHT_YES, night)
            // In night mode calc_background resolves to opaque black.
            assertEquals(0xFF000000.toInt(), a.getColor(R.color.calc_background))
        }
    }

    @Test
    fun resultsAreGroupedTheIndianWayOrShownInScientificForm() {
        val a = launch(MainActivity::class.java)
        a.type("12345678")
        // Eight digits group as 1,23,45,678.
        assertEquals("1,23,45,678", a.led(R.id.ledTop))
        a.click(R.id.btn_ac)
        a.type("-1234.5")
        // Only the integer part is grouped, and the minus sign stays in front.
        assertEquals("-1,234.5", a.led(R.id.ledBottom))
        a.click(R.id.btn_ac)
        a.type("3000000×5000000=")
        // 3,000,000 × 5,000,000 = 1.5 × 10^13, shown in E form with four decimals.
        assertEquals("1.5000E+13", a.led(R.id.ledBottom))
        a.click(R.id.btn_ac)
        a.type("1÷3000000000000")
        // 1 ÷ 3,000,000,000,000 ≈ 3.3333 × 10^-13, also in E form.
        assertEquals("3.3333E-13", a.led(R.id.ledBottom))
        a.click(R.id.btn_ac)
        a.type("999")
        // Three digits need no comma.
        assertEquals("999", a.led(R.id.ledTop))
    }
}
