/*
 * Runs a keypad calculator screen that builds an infix expression string from button taps and
 * shows it on one LED matrix view while a live preview of its value appears on the other. Every
 * edit goes through updateDisplay, which asks ExpressionParser for a value and routes it through
 * processResult; equals does the same in final mode, replacing the expression with the formatted
 * result and recording it in CalculationHistory. inputExpression, isErrorState and the play
 * button's selected flag are the shared state that the key handlers read and reset. onCreate must
 * run initViews before applySettings and setupButtons, because those touch the lateinit views and
 * addClickAnimation reads the animation preference.
 */
package com.telnonor.neocalc

import android.animation.LayoutTransition
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.telnonor.neocalc.led.LEDMatrixView
import com.telnonor.neocalc.led.PixelStyle
import io.avolux.alter.iosdark.dialog
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * Holds the raw expression, the error flag and the advanced-panel flag; only the expression and
 * panel flag survive recreation through the saved-state bundle.
 */
class MainActivity : BaseActivity() {

    private var inputExpression = ""
    /**
     * Set when a final evaluation throws, yields NaN or yields an infinity; the next key other
     * than backspace or AC then wipes the expression before acting.
     */
    private var isErrorState = false

    private lateinit var ledInput: LEDMatrixView
    private lateinit var ledResult: LEDMatrixView
    private lateinit var playBtn: ImageButton
    private lateinit var expandBtn: ImageButton
    private lateinit var buttonGrid: GridLayout
    private lateinit var menuBtn: ImageButton
    private lateinit var historyLauncher: ActivityResultLauncher<Intent>

    private var isAdvancedExpanded = false
    /**
     * True while the expand button's rotation is running; the expand click is ignored until the
     * animation's end action clears it.
     */
    private var isAnimating = false
    private var animationsEnabled = true
    private var showIndianCommas = true
    private var hapticsEnabled = true

    /**
     * Shared by the grid's layout transition and the expand button rotation so both finish
     * together.
     */
    private val ANIMATION_DURATION = 300L

    override fun onCreate(savedInstanceState: Bundle?) {
        dialog.show(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Register launcher for HistoryActivity to receive selection
        historyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val selectedVal = data?.getStringExtra("result_value")
                if (selectedVal != null) {
                    // Put the selected value into expression input and show it
                    inputExpression = selectedVal
                    updateDisplay()
                }
            }
        }

        initViews()
        applySettings()
        setupButtons()

        // The restore runs after setupButtons and before applyAdvancedVisibility/updateDisplay, so
        // the restored panel state and expression are what gets drawn.
        if (savedInstanceState != null) {
            // Error state is not persisted
            inputExpression = savedInstanceState.getString("inputExpression", "")
            isAdvancedExpanded = savedInstanceState.getBoolean("isAdvancedExpanded", false)
        }

        applyAdvancedVisibility()
        updateDisplay()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("inputExpression", inputExpression)
        outState.putBoolean("isAdvancedExpanded", isAdvancedExpanded)
    }

    /**
     * Re-reading preferences here picks up changes made in SettingsActivity when the user returns,
     * though click animations already attached in setupButtons are not added or removed.
     */
    override fun onResume() {
        super.onResume()
        applySettings()
    }

    private fun applySettings() {
        val prefs = getSharedPreferences("neocalc_settings", Context.MODE_PRIVATE)
        // Any stored value other than "np3", including a missing one, falls back to the dotted
        // style.
        val style = if (prefs.getString("matrix_pixel_style", "dotted") == "np3") PixelStyle.NP3 else PixelStyle.DOTTED
        ledInput.pixelStyle = style
        ledResult.pixelStyle = style
        animationsEnabled = prefs.getBoolean("animations_enabled", true)
        showIndianCommas = prefs.getBoolean("indian_commas", true)
        hapticsEnabled = prefs.getBoolean("haptics_enabled", true)
    }

    private fun initViews() {
        ledInput = findViewById(R.id.ledTop)
        ledResult = findViewById(R.id.ledBottom)

        ledInput.setTargetDotRadius(7f, 14)
        ledResult.setTargetDotRadius(5f, 9)

        playBtn = findViewById(R.id.playNumbersBtn)
        expandBtn = findViewById(R.id.expandBtn)
        buttonGrid = findViewById(R.id.buttonGrid)
        menuBtn = findViewById(R.id.menuBtn)

        // With CHANGING enabled, toggling the advanced buttons between VISIBLE and GONE animates
        // the remaining buttons into their new grid positions.
        val layoutTransition = LayoutTransition()
        layoutTransition.setDuration(ANIMATION_DURATION)
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        buttonGrid.layoutTransition = layoutTransition
    }

    private fun setupButtons() {
        val buttonIds = intArrayOf(
            R.id.btn_ac, R.id.btn_paren, R.id.btn_percent, R.id.btn_div,
            R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_mul,
            R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_sub,
            R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_add,
            R.id.btn_0, R.id.btn_dot, R.id.btn_back, R.id.btn_equals,
            R.id.btn_sin, R.id.btn_cos, R.id.btn_tan, R.id.btn_sqrt,
            R.id.btn_log, R.id.btn_power, R.id.btn_pi, R.id.btn_factorial
        )

        for (id in buttonIds) {
            // IDs absent from the current layout are skipped, so layouts that omit some keys still
            // work.
            val view = findViewById<View>(id) ?: continue
            view.setOnClickListener(buttonClick)

            // addClickAnimation only installs a touch listener if animations were enabled when
            // this runs.
            if (view is Button || view is ImageButton) addClickAnimation(view)

            if (id == R.id.btn_back) {
                view.setOnLongClickListener {
                    performHaptic()
                    clearAll()
                    true
                }
            }
            // backspace long == AC

            if (id == R.id.btn_equals) {
                view.setOnLongClickListener {
                    performHaptic()
                    copyResultToClipboard()
                    true
                }
            }
            // = long == copy
        }

        expandBtn.setOnClickListener {
            if (!isAnimating) toggleAdvancedOptions()
        }
        addClickAnimation(expandBtn)

        playBtn.setOnClickListener {
            performHaptic()
            togglePlayScrolling()
        }
        addClickAnimation(playBtn)

        menuBtn.setOnClickListener { view -> showPopupMenu(view) }
        addClickAnimation(menuBtn)

        // Tap results to copy
        ledResult.setOnClickListener {
            copyResultToClipboard()
        }
    }

    /**
     * playBtn.isSelected doubles as the "result is scrolling" flag that buttonClick and clearAll
     * check.
     */
    private fun togglePlayScrolling() {
        if (playBtn.isSelected) {
            ledResult.stopScrolling()
            playBtn.isSelected = false
            playBtn.setImageResource(R.drawable.ic_play_button)
        } else {
            ledResult.startScrolling()
            playBtn.isSelected = true
            playBtn.setImageResource(R.drawable.ic_pause_button)
        }
    }

    /**
     * Every key press first handles error recovery and stops scrolling, then dispatches by view
     * ID; digit keys have no branch and are handled by the text check at the end.
     */
    private val buttonClick = View.OnClickListener { view ->

        performHaptic()


        if (isErrorState) {
            if (view.id != R.id.btn_back &&
                view.id != R.id.btn_ac) {
                clearAll()
            }
            isErrorState = false
        }


        // Any key stops an active scroll so the result view shows the fresh value.
        if (playBtn.isSelected) {
            togglePlayScrolling()
        }

        when (view.id) {
            R.id.btn_ac -> {clearAll(); return@OnClickListener}
            R.id.btn_back -> {backspace(); return@OnClickListener}

            R.id.btn_dot -> {appendToken("."); return@OnClickListener}
            R.id.btn_percent -> { appendToken("%"); return@OnClickListener}

            R.id.btn_div -> {appendOperator("÷"); return@OnClickListener}
            R.id.btn_mul -> {appendOperator("×"); return@OnClickListener}
            R.id.btn_add -> {appendOperator("+");  return@OnClickListener}
            R.id.btn_sub -> {appendOperator("-"); return@OnClickListener}
            R.id.btn_equals -> {calculateFinal(); return@OnClickListener}
            R.id.btn_paren -> {handleParen(); return@OnClickListener}
            R.id.btn_sin -> {appendFunction("sin"); return@OnClickListener}
            R.id.btn_cos -> {appendFunction("cos"); return@OnClickListener}
            R.id.btn_tan -> {appendFunction("tan"); return@OnClickListener}
            R.id.btn_sqrt -> {appendFunction("√"); return@OnClickListener}
            R.id.btn_log -> {appendFunction("log"); return@OnClickListener}
            R.id.btn_power -> {appendOperator("^"); return@OnClickListener}
            R.id.btn_pi -> {appendToken("π"); return@OnClickListener}
            R.id.btn_factorial -> {appendToken("!"); return@OnClickListener}
        }

        (view as? Button)?.text?.let {
            // Only a single-digit label passes the regex, so a multi-character button text is
            // ignored here.
            val c = it.toString()
            if (c.matches(Regex("\\d"))) appendToken(c)
        }
    }

    private fun appendToken(token: String) {
        inputExpression += token
        updateDisplay()
    }

    /**
     * A trailing operator is replaced rather than stacked, so "5+" followed by × becomes "5×", and
     * "5×" followed by - becomes "5-"; on empty input only "-" is accepted, as a leading sign.
     */
    private fun appendOperator(op: String) {
        if (inputExpression.isNotEmpty()) {
            if (isOperator(inputExpression.last())) {
                inputExpression = inputExpression.dropLast(1) + op
            } else {
                inputExpression += op
            }
        } else if (op == "-") {
            inputExpression += op
        }
        updateDisplay()
    }

    private fun appendFunction(func: String) {
        inputExpression += "$func("
        updateDisplay()
    }

    /**
     * Closes a group only when an opening paren is still unmatched and the last char can end an
     * operand, e.g. "(5+3" gets ")" but "(5+" gets another "("; with none unmatched, including
     * empty input, it always opens.
     */
    private fun handleParen() {
        val openCount = inputExpression.count { it == '(' }
        val closeCount = inputExpression.count { it == ')' }

        if (openCount > closeCount) {
            if (inputExpression.isNotEmpty() && (isOperator(inputExpression.last()) || inputExpression.last() == '(')) {
                inputExpression += "("
            } else {
                inputExpression += ")"
            }
        } else {
            inputExpression += "("
        }
        updateDisplay()
    }

    /**
     * Function tokens of three letters plus "(" are removed as one unit, while "√(" takes two
     * presses since each is one character.
     */
    private fun backspace() {
        if (inputExpression.isNotEmpty()) {
            if (inputExpression.endsWith("sin(") || inputExpression.endsWith("cos(") ||
                inputExpression.endsWith("tan(") || inputExpression.endsWith("log(")) {
                inputExpression = inputExpression.dropLast(4)
            } else if (inputExpression.endsWith("ln(")) {
                inputExpression = inputExpression.dropLast(3)
            } else {
                inputExpression = inputExpression.dropLast(1)
            }
            updateDisplay()
        }
    }

    /**
     * Repeats the stop branch of togglePlayScrolling inline so the play button always ends up
     * unselected.
     */
    private fun clearAll() {
        inputExpression = ""
        isErrorState = false

        if (playBtn.isSelected) {
            ledResult.stopScrolling()
            playBtn.isSelected = false
            playBtn.setImageResource(R.drawable.ic_play_button)
        }

        updateDisplay()
    }

    private fun calculateFinal() {
        // Empty input does nothing, leaving the displays and error state untouched.
        if (inputExpression.isEmpty()) return

        try {
            val result = ExpressionParser.evaluate(inputExpression)
            processResult(result, true)
        } catch (e: Exception) {
            // The expression is kept on a parse failure, so backspace can edit it after the error
            // is cleared.
            ledResult.setText("Error")
            isErrorState = true
        }
    }

    /**
     * Live preview: the input view gets the comma-formatted expression while the result view gets
     * a non-final evaluation.
     */
    private fun updateDisplay() {
        val displayText = if (inputExpression.isEmpty()) "0" else formatExpressionForDisplay(inputExpression)
        ledInput.setText(displayText)

        // Previewing is skipped when the expression ends in an operator, so the result view keeps
        // the last preview, e.g. "12+" still shows 12.
        if (inputExpression.isNotEmpty() && !isOperator(inputExpression.last())) {
            try {
                val result = ExpressionParser.evaluate(inputExpression)
                // NaN and parse failures in the preview show "0" instead of an error, since the
                // expression is usually just incomplete.
                if (!result.isNaN()) processResult(result, false) else ledResult.setText("0")
            } catch (e: Exception) {
                ledResult.setText("0")
            }
        } else {
            if (inputExpression.isEmpty()) ledResult.setText("0")
        }
    }

    /**
     * isFinal distinguishes equals from live preview: only the final path clears the expression,
     * sets the error state or writes history.
     */
    private fun processResult(result: Double, isFinal: Boolean) {
        when {
            result.isInfinite() -> {
                val msg = if (result > 0) "Infinity" else "-Infinity"
                if (isFinal) {
                    inputExpression = ""
                    isErrorState = true
                }
                ledResult.setText(msg)
            }

            // A non-final NaN changes nothing here; updateDisplay already filters NaN before
            // calling in preview mode.
            result.isNaN() -> {
                if (isFinal) {
                    inputExpression = ""
                    ledResult.setText("Error")
                    isErrorState = true
                }
            }

            else -> {
                val resultText = formatResultNumber(result)

                if (!isFinal) {
                    // Show formatted preview in result box (don't update input)
                    ledResult.setText(resultText)
                } else {
                    // Capture the formatted expression before it is replaced by the result
                    val historyExpression = formattedExpressionForHistory()
                    // Final state: show the result in both displays
                    ledInput.setText(resultText)
                    ledResult.setText(resultText)
                    // replace inputExpression so future backspace operations work from result
                    inputExpression = resultText.replace(",", "")
                    // Save to history
                    try {
                        // A history failure is swallowed so the calculation still completes on
                        // screen.
                        CalculationHistory.addCalculation(this, historyExpression, resultText)
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }
        }
    }

    private fun formattedExpressionForHistory(): String {
        // produce formatted expression similar to display formatting
        return formatExpressionForDisplay(inputExpression)
    }

    /**
     * Values above 1e12 in magnitude or nonzero below 1e-9 use four-decimal scientific notation,
     * e.g. 2.5e-10 gives "2.5000E-10"; others keep up to eight decimals, e.g. 1234.5 gives
     * "1234.5" and then "1,234.5" with Indian grouping on.
     */
    private fun formatResultNumber(valNum: Double): String {
        if (abs(valNum) > 1e12 || (abs(valNum) > 0.0 && abs(valNum) < 1e-9)) {
            return String.format(Locale.US, "%.4E", valNum)
        }
        // A fixed US symbol set keeps '.' as the decimal point, which formatIndianStyle and the
        // parser rely on.
        val regularFormatter = DecimalFormat("0.########", DecimalFormatSymbols(Locale.US))
        val regularFormatted = regularFormatter.format(valNum)
        return if (showIndianCommas) formatIndianStyle(regularFormatted) else regularFormatted
    }

    /**
     * Groups each run of digits, '.' and 'E' as one number and formats it, copying every other
     * char as is, e.g. "12345+6789" becomes "12,345+6,789".
     */
    private fun formatExpressionForDisplay(expr: String): String {
        if (!showIndianCommas) return expr
        val sb = StringBuilder()
        val currentNum = StringBuilder()
        for (char in expr) {
            if (char.isDigit() || char == '.' || char == 'E') {
                currentNum.append(char)
            } else {
                if (currentNum.isNotEmpty()) {
                    sb.append(formatIndianStyle(currentNum.toString()))
                    currentNum.clear()
                }
                sb.append(char)
            }
        }
        if (currentNum.isNotEmpty()) sb.append(formatIndianStyle(currentNum.toString()))
        return sb.toString()
    }

    /**
     * Groups the last three integer digits, then pairs to the left, keeping the sign and any
     * decimal part, e.g. "-1234567.5" becomes "-12,34,567.5"; scientific strings are returned
     * unchanged.
     */
    private fun formatIndianStyle(numStr: String): String {
        if (numStr.contains("E") || numStr.contains("e")) return numStr
        if (numStr.isEmpty()) return ""

        val parts = numStr.split(".")
        if (parts.isEmpty()) return numStr
        var integerPart = parts[0]
        val decimalPart = if (parts.size > 1) numStr.substring(numStr.indexOf('.')) else ""

        var sign = ""
        if (integerPart.startsWith("-")) {
            sign = "-"
            integerPart = integerPart.substring(1)
        }

        if (integerPart.length <= 3) return sign + integerPart + decimalPart

        val lastThree = integerPart.takeLast(3)
        val otherNumbers = integerPart.dropLast(3)
        // Reversing, chunking by two and reversing back pairs digits from the right: "1234"
        // becomes "4321", then "43,21", then "12,34".
        val reversed = otherNumbers.reversed().chunked(2).joinToString(",").reversed()

        return sign + "$reversed,$lastThree" + decimalPart
    }

    private fun showPopupMenu(view: View) {
        val themeWrapper = ContextThemeWrapper(this, R.style.PopupMenuThemeOverlay)
        val popup = PopupMenu(themeWrapper, view, Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_popup, popup.menu)

        // Force icons to show in the popup menu
        try {
            // Uses reflection to find PopupMenu's private "mPopup" helper and call its
            // setForceShowIcon(true); any failure is swallowed and the menu just shows without
            // icons.
            for (field in popup.javaClass.declaredFields) {
                if (field.name == "mPopup") {
                    field.isAccessible = true
                    val menuPopupHelper = field.get(popup)
                    val classPopupHelper = menuPopupHelper.javaClass
                    val setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                    setForceIcons.invoke(menuPopupHelper, true)
                }
            }
        } catch (_: Exception) {}

        popup.setOnMenuItemClickListener { item ->
            performHaptic()
            when (item.itemId) {
                R.id.menu_history -> {
                    // Use activity result launcher so we get the selection back
                    historyLauncher.launch(Intent(this, HistoryActivity::class.java))
                    true
                }
                R.id.menu_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                    true
                }
                R.id.menu_converter -> {
                    startActivity(Intent(this, CurrencyConverterActivity::class.java))
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * The animated path flips the state, switches visibility and rotates the button; the grid's
     * layout transition animates the reflow, and the rotation's end action clears isAnimating.
     */
    private fun toggleAdvancedOptions() {
        val isLand = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val advancedIds = listOf(R.id.btn_sqrt, R.id.btn_pi, R.id.btn_power, R.id.btn_factorial,
            R.id.btn_sin, R.id.btn_cos, R.id.btn_tan, R.id.btn_log)
        // mapNotNull drops advanced buttons missing from the current orientation's layout.
        val advButtons = advancedIds.mapNotNull { findViewById<Button>(it) }

        if (animationsEnabled) {
            isAnimating = true
            isAdvancedExpanded = !isAdvancedExpanded

            if(isAdvancedExpanded) {
                for (btn in advButtons) { btn.visibility = View.VISIBLE }

                // Landscape angles are offset by 90 degrees from portrait, giving 270 when
                // expanded and 90 when collapsed.
                val target = if (isLand) 270f else 180f
                expandBtn.animate()
                    .rotation(target)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction { isAnimating = false }
                    .start()

                expandBtn.setImageResource(R.drawable.minimize_icon)

            } else {
                for (btn in advButtons) { btn.visibility = View.GONE }

                val target = if (isLand) 90f else 0f
                expandBtn.animate()
                    .rotation(target)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction { isAnimating = false }
                    .start()

                expandBtn.setImageResource(R.drawable.expand_icon)
            }
        } else {
            isAdvancedExpanded = !isAdvancedExpanded
            // Without animations the shared helper sets visibility and rotation at once and
            // isAnimating is never raised.
            applyAdvancedVisibility()
        }
    }

    /**
     * Applies isAdvancedExpanded without animation, using the same angles and icons as the
     * animated path; used after restore and when animations are off.
     */
    private fun applyAdvancedVisibility() {
        val isLand = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val advancedIds = listOf(R.id.btn_sqrt, R.id.btn_pi, R.id.btn_power, R.id.btn_factorial,
            R.id.btn_sin, R.id.btn_cos, R.id.btn_tan, R.id.btn_log)
        val advButtons = advancedIds.mapNotNull { findViewById<Button>(it) }

        if (isAdvancedExpanded) {
            for (btn in advButtons) { btn.visibility = View.VISIBLE }
            expandBtn.rotation = if (isLand) 270f else 180f
            expandBtn.setImageResource(R.drawable.minimize_icon)
        } else {
            for (btn in advButtons) { btn.visibility = View.GONE }
            expandBtn.rotation = if (isLand) 90f else 0f
            expandBtn.setImageResource(R.drawable.expand_icon)
        }
    }

    /**
     * Only these five chars count as trailing operators, so '(', '%', '!' and '.' at the end still
     * allow a preview.
     */
    private fun isOperator(c: Char) = (c == '+' || c == '-' || c == '×' || c == '÷' || c == '^')

    private fun addClickAnimation(view: View) {
        if (!animationsEnabled) return
        // Returning false lets click and long-click listeners still receive the touch.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
            }
            false
        }
    }

    private fun performHaptic() {
        if (!hapticsEnabled) return
        // Haptics go through the decor view so one call serves every button.
        window.decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    private fun copyResultToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // After equals this is the comma-free result; before equals it is the raw expression, and
        // in error state an empty string is copied.
        val data = if (isErrorState) "" else inputExpression
        val clip = ClipData.newPlainText("Calculation", data)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }
}
