/*
 * Applies the saved night-mode preference before the activity is created, then sets the status and
 * navigation bar icon contrast to match the resulting light or dark look, and repeats that
 * contrast update on every resume so subclasses start and return with matching bars.
 */
package com.telnonor.neocalc

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the activity is created under the stored mode.
        loadTheme()
        super.onCreate(savedInstanceState)
        updateStatusBar()
    }

    override fun onResume() {
        super.onResume()
        updateStatusBar()
    }

    private fun loadTheme() {
        val prefs = getSharedPreferences("neocalc_settings", Context.MODE_PRIVATE)
        // Falls back to following the system when no mode has been stored.
        val mode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    protected fun updateStatusBar() {
        val view = window.decorView
        val controller = WindowInsetsControllerCompat(window, view)
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        // Dark when the mode is forced on, or when it is not forced off and the current
        // configuration reports night, as under follow-system.
        val isDark = nightMode != AppCompatDelegate.MODE_NIGHT_NO &&
                     (nightMode == AppCompatDelegate.MODE_NIGHT_YES ||
                      (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        
        // Icons should be light (white) in Dark Mode, and dark (black) in Light Mode
        controller.isAppearanceLightStatusBars = !isDark
        controller.isAppearanceLightNavigationBars = !isDark
    }
}
