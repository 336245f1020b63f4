/*
 * Robolectric tests check that choices made on the settings screen are saved to shared preferences
 * and picked up by the calculator, converter and history screens. Each test reaches settings
 * through MainActivity's menu, clicks controls, then reads the stored values. It then checks the
 * other screens after a pause and resume or a fresh launch. Earlier screens are forgotten before
 * and after every test, so no test sees another's activities.
 */
package com.telnonor.neocalc

import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.telnonor.neocalc.led.LEDMatrixView
import com.telnonor.neocalc.led.PixelStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Running both before and after each test keeps screens launched by one test out of the next.
     */
    @Before @After
    fun forgetScreens() = forgetEarlierScreens()

    /** Opens Settings from MainActivity's menu, as a user does. */
    private fun openSettings(main: MainActivity) = launch(SettingsActivity::class.java, main.pickMenu(R.id.menu_settings))

    private fun style(activity: android.app.Activity, id: Int) = activity.findViewById<LEDMatrixView>(id).pixelStyle

    @Test
    fun np3StyleIsSavedAndUsedByBothCalculatorLinesAndTheConverter() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The controller's MainActivity stays alive behind settings, so it must be paused and
        // resumed below to see the new style.
        openSettings(controller.get()).click(R.id.np3MatrixOption)
        // The stored value is the lowercase string, not the enum name.
        assertEquals("np3", settings().getString("matrix_pixel_style", null))
        controller.pause().resume()
        assertEquals(PixelStyle.NP3, style(controller.get(), R.id.ledTop))
        assertEquals(PixelStyle.NP3, style(controller.get(), R.id.ledBottom))
        // The converter is launched only after this property is set, pointing its rate URL at a
        // local address.
        System.setProperty("neocalc.rates.url", "http://127.0.0.1:9/usd.json")
        assertEquals(PixelStyle.NP3, style(launch(CurrencyConverterActivity::class.java), R.id.ledView))
    }

    @Test
    fun switchesAreSavedAndTheCalculatorFollowsThemOnResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Settings is opened from a second MainActivity, so the controller's instance learns of
        // the change only on resume.
        openSettings(launch(MainActivity::class.java)).click(R.id.animationSwitch, R.id.hapticsSwitch, R.id.indianCommasSwitch)
        // The default of true means each false proves the key was written, not merely absent.
        assertEquals(listOf(false, false, false), listOf("animations_enabled", "haptics_enabled", "indian_commas")
            .map { settings().getBoolean(it, true) })
        controller.pause().resume()
        main.click(R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7)
        // With Indian commas off, seven digits show as 1234567 rather than the Indian grouping
        // 12,34,567.
        assertEquals("1234567", main.led(R.id.ledTop))
        // The shadow reports -1 when the view has performed no haptic feedback.
        assertEquals(-1, shadowOf(main.window.decorView).lastHapticFeedbackPerformed())
        main.click(R.id.expandBtn)
        // With animations off, visibility is checked at once, with no idling between the click and
        // the assert.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_sin).visibility)
        main.click(R.id.expandBtn)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_sin).visibility)
    }

    @Test
    fun hapticsOnGivesFeedbackOnAKey() {
        val main = launch(MainActivity::class.java)
        main.click(R.id.btn_1)
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(main.window.decorView).lastHapticFeedbackPerformed())
    }

    @Test
    fun aChosenThemeIsSavedAppliedAndShownAndLaterScreensUseIt() {
        val settingsScreen = openSettings(launch(MainActivity::class.java))
        assertEquals("System Default", settingsScreen.findViewById<TextView>(R.id.tvThemeValue).text.toString())
        settingsScreen.click(R.id.themeLayout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Choose Theme", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Position 2 is the third item, which later shows as Dark and is saved as MODE_NIGHT_YES.
        dialog.listView.performItemClick(null, 2, 2)
        idle()
        // The -5 default is not MODE_NIGHT_YES, so this passes only if the key was written.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, settings().getInt("theme_mode", -5))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("Dark", launch(SettingsActivity::class.java).findViewById<TextView>(R.id.tvThemeValue).text.toString())
        // Screens launched after the change get the dark background colour.
        assertEquals(0xFF000000.toInt(), launch(HistoryActivity::class.java).getColor(R.color.calc_background))
    }

    @Test
    fun communityAndWebsiteRowsOpenAViewerAndBackCloses() {
        val settingsScreen = openSettings(launch(MainActivity::class.java))
        for (row in listOf(R.id.communityLayout, R.id.comWebsiteLayout)) {
            settingsScreen.click(row)
            val intent = shadowOf(settingsScreen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Only the scheme is checked, not the exact address.
            assertTrue(intent.data.toString().startsWith("https://"))
        }
        // Opening both rows starts viewers without finishing settings; only the back button does.
        assertFalse(settingsScreen.isFinishing)
        settingsScreen.click(R.id.backBtn)
        assertTrue(settingsScreen.isFinishing)
    }
}
