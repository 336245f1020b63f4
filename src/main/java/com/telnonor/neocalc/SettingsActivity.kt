/*
 * Shows the calculator's settings screen and keeps its controls in step with one private
 * SharedPreferences file. onCreate binds the views, copies the stored values into them, and only
 * then attaches listeners, so each later change by the user is written back at once with apply().
 * The pixel style, animation, haptics and Indian-comma options are plain stored values. The theme
 * is stored as an AppCompatDelegate night-mode int, applied to the whole app when chosen, and the
 * screen is then recreated.
 */
package com.telnonor.neocalc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatDelegate

import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SettingsActivity : BaseActivity() {

    companion object {
        /**
         * Every read and write in this class opens the preferences under this one name.
         */
        const val PREFS_NAME = "neocalc_settings"

        
        const val KEY_MATRIX_PIXEL_STYLE = "matrix_pixel_style"

        /**
         * These are the values stored under KEY_MATRIX_PIXEL_STYLE, the same strings as
         * MATRIX_STYLE_DOTTED and MATRIX_STYLE_NP3 in the led package.
         */
        const val PIXEL_STYLE_DOTTED = "dotted"
        const val PIXEL_STYLE_NP3 = "np3"

        
        const val KEY_ANIMATIONS_ENABLED = "animations_enabled"
        const val KEY_HAPTICS_ENABLED = "haptics_enabled"
        const val KEY_INDIAN_COMMAS = "indian_commas"
        /**
         * Holds an AppCompatDelegate night-mode int, not a string; a missing key is read as
         * MODE_NIGHT_FOLLOW_SYSTEM.
         */
        const val KEY_THEME_MODE = "theme_mode"
    }

    private lateinit var matrixStyleGroup: RadioGroup
    private lateinit var dottedMatrixOption: RadioButton
    private lateinit var np3MatrixOption: RadioButton

    private lateinit var animationSwitch: Switch
    private lateinit var hapticsSwitch: Switch
    private lateinit var indianCommasSwitch: Switch

    private lateinit var themeLayout: LinearLayout
    private lateinit var tvThemeValue: TextView

    private lateinit var communityLayout: LinearLayout
    private lateinit var comWebsiteLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Order matters: views must be bound before loadSettings touches the lateinit fields.
        // Listeners are attached only after the stored values are applied, so filling in the
        // controls does not fire listeners that would write the same values back.
        initViews()
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        matrixStyleGroup = findViewById(R.id.matrixStyleGroup)
        dottedMatrixOption = findViewById(R.id.dottedMatrixOption)
        np3MatrixOption = findViewById(R.id.np3MatrixOption)

        animationSwitch = findViewById(R.id.animationSwitch)
        hapticsSwitch = findViewById(R.id.hapticsSwitch)
        indianCommasSwitch = findViewById(R.id.indianCommasSwitch)

        themeLayout = findViewById(R.id.themeLayout)
        tvThemeValue = findViewById(R.id.tvThemeValue)

        communityLayout = findViewById(R.id.communityLayout)
        comWebsiteLayout = findViewById(R.id.comWebsiteLayout)

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
            finish()
        }
    }

    private fun loadSettings() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // A missing or unknown value falls to the dotted option, so exactly one radio button ends
        // up checked.
        val savedPixelStyle = prefs.getString(KEY_MATRIX_PIXEL_STYLE, PIXEL_STYLE_DOTTED)

        if (savedPixelStyle == PIXEL_STYLE_NP3) {
            np3MatrixOption.isChecked = true
        } else {
            dottedMatrixOption.isChecked = true
        }

        // Each switch defaults to on when its key has never been saved.
        animationSwitch.isChecked = prefs.getBoolean(KEY_ANIMATIONS_ENABLED, true)
        hapticsSwitch.isChecked = prefs.getBoolean(KEY_HAPTICS_ENABLED, true)
        indianCommasSwitch.isChecked = prefs.getBoolean(KEY_INDIAN_COMMAS, true)

        updateThemeText(prefs.getInt(KEY_THEME_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
    }

    /**
     * Any mode other than YES or NO, MODE_NIGHT_FOLLOW_SYSTEM included, shows as System Default.
     */
    private fun updateThemeText(mode: Int) {
        tvThemeValue.text = when (mode) {
            AppCompatDelegate.MODE_NIGHT_YES -> "Dark"
            AppCompatDelegate.MODE_NIGHT_NO -> "Light"
            else -> "System Default"
        }
    }

    private fun setupListeners() {

        // Any checked id other than the NP3 button, including -1 when the group is cleared, saves
        // the dotted style.
        matrixStyleGroup.setOnCheckedChangeListener { _, checkedId ->
            val style = when (checkedId) {
                R.id.np3MatrixOption -> PIXEL_STYLE_NP3
                else -> PIXEL_STYLE_DOTTED
            }

            saveString(KEY_MATRIX_PIXEL_STYLE, style)
        }

        animationSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveBoolean(KEY_ANIMATIONS_ENABLED, isChecked)
        }

        hapticsSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveBoolean(KEY_HAPTICS_ENABLED, isChecked)
        }

        indianCommasSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveBoolean(KEY_INDIAN_COMMAS, isChecked)
        }

        themeLayout.setOnClickListener {
            showThemeDialog()
        }

        communityLayout.setOnClickListener {
            openUrl("https://discord.gg/example-invite")
        }

        comWebsiteLayout.setOnClickListener {
            openUrl("https://maker-website.example")
        }
    }

    private fun showThemeDialog() {
        val items = arrayOf("System Default", "Light", "Dark")

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        val current = prefs.getInt(
            KEY_THEME_MODE,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )

        // Dialog item index for the stored night mode
        val checked = when (current) {
            AppCompatDelegate.MODE_NIGHT_NO -> 1
            AppCompatDelegate.MODE_NIGHT_YES -> 2
            else -> 0
        }

        // The index mapping in the click handler must mirror the one above and the order of items:
        // 0 is System Default, 1 is Light, 2 is Dark.
        MaterialAlertDialogBuilder(this)
            .setTitle("Choose Theme")
            .setSingleChoiceItems(items, checked) { dialog, which ->
                val mode = when (which) {
                    1 -> AppCompatDelegate.MODE_NIGHT_NO
                    2 -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }

                // Saved before the mode is applied, so the value read back after recreate()
                // matches the choice.
                prefs.edit().putInt(KEY_THEME_MODE, mode).apply()

                // Sets the default night mode for the whole app, not just this screen.
                AppCompatDelegate.setDefaultNightMode(mode)

                updateThemeText(mode)
                dialog.dismiss()
                // Rebuilds this activity so its views load resources for the new mode.
                recreate()
            }
            .show()
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private fun saveBoolean(key: String, value: Boolean) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    private fun saveString(key: String, value: String) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply()
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            // Ignored when no app can open the link
        }
    }
}
