/*
 * Converts a typed amount between two currencies with USD-based rates fetched from a JSON feed,
 * and shows the amount and the result side by side on an LED matrix. Keypad buttons edit a string
 * buffer, and each change, swap, currency pick or rate arrival calls updateDisplay, which parses
 * the buffer, converts it with the rate map and formats both numbers. The chosen currencies, the
 * favorites and the sync label are kept in shared preferences, and launch extras override the
 * saved currencies. onCreate binds views before anything writes to them, and the rate fetch runs
 * in a coroutine that onDestroy cancels. On pause the current conversion is added to history
 * unless it matches the latest entry.
 */
package com.telnonor.neocalc

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.telnonor.neocalc.led.LEDMatrixView
import com.telnonor.neocalc.led.PixelStyle
import java.net.URL
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CurrencyConverterActivity : BaseActivity() {

    /**
     * Shows the label saved by the last successful fetch, or a placeholder until one succeeds.
     */
    internal lateinit var tvLastSynced: TextView
    
    // UI Components
    private lateinit var led: LEDMatrixView
    private lateinit var backBtn: ImageButton
    
    private lateinit var sourceContainer: View
    private lateinit var targetContainer: View
    private lateinit var tvSource: TextView
    private lateinit var tvTarget: TextView
    private lateinit var swapBtn: ImageButton

    // State
    private var currentInput: String = "0"
    
    /**
     * Only these codes are offered in the selector, even when the fetched rate map holds many
     * more.
     */
    internal var currencies = mutableListOf("USD", "EUR", "GBP", "JPY", "CAD", "AUD", "INR", "CNY", "CHF", "KRW", "BRL", "MXN", "RUB", "ZAR", "SAR", "AED")
    /**
     * Units of each currency per 1 USD, keyed by uppercase code; empty until the first fetch
     * succeeds, and while empty every conversion yields 0.
     */
    internal var rates = mutableMapOf<String, Double>()
    
    /**
     * Shared with the adapter, which toggles entries in place; members sort ahead of other codes
     * in the selector.
     */
    internal val favorites = mutableSetOf<String>()
    /**
     * Supplies the names shown in the selector and searched by the filter; a code with no entry
     * shows the code itself.
     */
    private val currencyNames = mapOf(
        "USD" to "United States Dollar",
        "EUR" to "Euro",
        "GBP" to "British Pound Sterling",
        "JPY" to "Japanese Yen",
        "CAD" to "Canadian Dollar",
        "AUD" to "Australian Dollar",
        "INR" to "Indian Rupee",
        "CNY" to "Chinese Yuan",
        "CHF" to "Swiss Franc",
        "KRW" to "South Korean Won",
        "BRL" to "Brazilian Real",
        "MXN" to "Mexican Peso",
        "RUB" to "Russian Ruble",
        "ZAR" to "South African Rand",
        "SAR" to "Saudi Riyal",
        "AED" to "United Arab Emirates Dirham"
    )
    
    private var sourceCurrency = "USD"
    private var targetCurrency = "EUR"
    
    /**
     * Runs on the main thread by default; fetchRates moves its network work to IO inside it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The EXTRA_ keys let a caller open the screen with a preset amount and currency pair; the
     * others are keys in the currency preference file.
     */
    companion object {
        const val EXTRA_SOURCE_AMOUNT = "extra_source_amount"
        const val EXTRA_SOURCE_CURRENCY = "extra_source_currency"
        const val EXTRA_TARGET_CURRENCY = "extra_target_currency"
        
        private const val PREFS_CURRENCY = "currency_prefs"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_LAST_SYNCED = "last_synced"
        private const val KEY_LAST_SOURCE = "last_source"
        private const val KEY_LAST_TARGET = "last_target"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currency_converter)

        led = findViewById(R.id.ledView)
        backBtn = findViewById(R.id.backBtn)
        
        sourceContainer = findViewById(R.id.sourceContainer)
        targetContainer = findViewById(R.id.targetContainer)
        tvSource = findViewById(R.id.tv_source_currency)
        tvTarget = findViewById(R.id.tv_target_currency)
        swapBtn = findViewById(R.id.swapBtn)
        tvLastSynced = findViewById(R.id.tvLastSynced)

        // Must follow the view lookups, since it writes the sync label and currency labels
        // directly.
        loadPreferences()
        setupButtons()
        applyMatrixStyleFromSettings()
        
        // Runs after loadPreferences so that launch extras win over the saved pair.
        restoreFromIntent()
        
        // Fetch latest rates
        fetchRates()
        
        // The fetch is asynchronous, so this first draw shows the amount with a result of 0 unless
        // rates arrive first.
        updateDisplay()
    }

    private fun loadPreferences() {
        val prefs = getSharedPreferences(PREFS_CURRENCY, Context.MODE_PRIVATE)
        // The four-code default applies only when no set has been saved yet; the values are copied
        // into the existing set rather than replacing it.
        favorites.addAll(prefs.getStringSet(KEY_FAVORITES, setOf("USD", "EUR", "GBP", "INR")) ?: emptySet())
        
        // The stored value is the whole label text written by fetchRates, not a bare date.
        tvLastSynced.text = prefs.getString(KEY_LAST_SYNCED, "Last Synced: --")
        sourceCurrency = prefs.getString(KEY_LAST_SOURCE, "USD") ?: "USD"
        targetCurrency = prefs.getString(KEY_LAST_TARGET, "EUR") ?: "EUR"
        
        tvSource.text = sourceCurrency
        tvTarget.text = targetCurrency
    }

    private fun savePreferences() {
        getSharedPreferences(PREFS_CURRENCY, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_FAVORITES, HashSet(favorites))
            .putString(KEY_LAST_SOURCE, sourceCurrency)
            .putString(KEY_LAST_TARGET, targetCurrency)
            .apply()
    }

    /**
     * The amount extra is taken as-is; a non-numeric string displays as 0 because updateDisplay
     * falls back to 0.0. Currencies from extras are not checked against the list, and they reach
     * preferences only at the next save.
     */
    private fun restoreFromIntent() {
        val amount = intent.getStringExtra(EXTRA_SOURCE_AMOUNT)
        val source = intent.getStringExtra(EXTRA_SOURCE_CURRENCY)
        val target = intent.getStringExtra(EXTRA_TARGET_CURRENCY)
        
        if (amount != null) currentInput = amount
        if (source != null) {
            sourceCurrency = source
            tvSource.text = sourceCurrency
        }
        if (target != null) {
            targetCurrency = target
            tvTarget.text = targetCurrency
        }
    }

    /**
     * The response's "usd" object maps lowercase codes to amounts per 1 USD; codes are uppercased
     * to match the list. Any network or JSON failure is printed and leaves the previous rates and
     * label in place. A "neocalc.rates.url" system property, when set, replaces the default
     * address.
     */
    private fun fetchRates() {
        scope.launch(Dispatchers.IO) {
            try {
                val url = URL(System.getProperty("neocalc.rates.url", "https://cdn.jsdelivr.net/npm/@fawazahmed0/currency-api@latest/v1/currencies/usd.json"))
                val response = url.readText()
                val json = JSONObject(response)
                val usdRates = json.getJSONObject("usd")
                
                // A missing date gives an empty string, so the label would read "Last Synced: "
                // with nothing after it.
                val date = json.optString("date", "")

                val parsedRates = mutableMapOf<String, Double>()
                
                for (key in usdRates.keys()) {
                    val code = key.uppercase()
                    val rate = usdRates.getDouble(key)
                    parsedRates[code] = rate
                }
                
                // Keeps USD at exactly 1 when the feed omits its own base, so a USD side converts
                // without falling back.
                if (!parsedRates.containsKey("USD")) {
                    parsedRates["USD"] = 1.0
                }

                // The map, the label and the display are touched only back on the main thread.
                withContext(Dispatchers.Main) {
                    // The fetched map replaces the old one outright rather than being merged into
                    // it.
                    rates = parsedRates
                    tvLastSynced.text = "Last Synced: $date"
                    getSharedPreferences(PREFS_CURRENCY, Context.MODE_PRIVATE).edit()
                        .putString(KEY_LAST_SYNCED, tvLastSynced.text.toString()).apply()
                    updateDisplay()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupButtons() {
        // btn_00 shares the digit handler; its label "00" is what gets appended.
        val numberButtons = listOf(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_00)
        numberButtons.forEach { id ->
            findViewById<Button>(id).setOnClickListener { 
                performHapticFeedback()
                inputDigit((it as Button).text.toString()) 
            }
            // The touch listener returns false, so the click listener set just above still fires.
            addClickAnimation(findViewById(id))
        }

        findViewById<Button>(R.id.btn_dot).setOnClickListener { 
            performHapticFeedback()
            inputDot() 
        }
        addClickAnimation(findViewById(R.id.btn_dot))
        
        findViewById<Button>(R.id.btn_back).setOnClickListener { 
            performHapticFeedback()
            backspace() 
        }
        addClickAnimation(findViewById(R.id.btn_back))

        findViewById<Button>(R.id.btn_ac).setOnClickListener { 
            performHapticFeedback()
            currentInput = "0"
            updateDisplay() 
        }
        addClickAnimation(findViewById(R.id.btn_ac))

        sourceContainer.setOnClickListener { 
            performHapticFeedback()
            showCurrencySelector(true) 
        }
        addClickAnimation(sourceContainer)
        
        targetContainer.setOnClickListener { 
            performHapticFeedback()
            showCurrencySelector(false) 
        }
        addClickAnimation(targetContainer)
        
        swapBtn.setOnClickListener { 
            performHapticFeedback()
            swapCurrencies() 
        }
        addClickAnimation(swapBtn)
        
        backBtn.setOnClickListener { 
            performHapticFeedback()
            finish() 
        }
        addClickAnimation(backBtn)
    }

    private fun swapCurrencies() {
        val temp = sourceCurrency
        sourceCurrency = targetCurrency
        targetCurrency = temp
        
        tvSource.text = sourceCurrency
        tvTarget.text = targetCurrency
        
        savePreferences()
        updateDisplay()
    }

    /**
     * Builds a new sheet on each call. The list puts favorites first and then sorts
     * alphabetically; a pick sets the chosen side, saves, redraws and closes; typing in the search
     * box narrows the list through the adapter.
     */
    private fun showCurrencySelector(isSource: Boolean) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_currency_selector, null)
        dialog.setContentView(view)
        (view.parent as? View)?.setBackgroundColor(0)

        // Open the sheet fully expanded
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            // Opening expanded and skipping the collapsed state makes a swipe down go straight to
            // hidden rather than stopping halfway.
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
            }
        }

        dialog.window?.let { dialogWindow ->
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Colors the navigation bar under the sheet with the calculator background.
            dialogWindow.navigationBarColor = ContextCompat.getColor(this, R.color.calc_background)
        }

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val etSearch = view.findViewById<EditText>(R.id.etSearch)
        val rv = view.findViewById<RecyclerView>(R.id.rvCurrencies)

        tvTitle.text = if (isSource) "Select Source Currency" else "Select Target Currency"

        rv.layoutManager = LinearLayoutManager(this)
        
        // With favorites USD, EUR, GBP and INR the order starts EUR, GBP, INR, USD, then AED, AUD,
        // BRL and so on.
        val sortedList = currencies.sortedWith(compareByDescending<String> { favorites.contains(it) }.thenBy { it })
        
        val adapter = CurrencyAdapter(sortedList) { selectedCurrency ->
            if (isSource) {
                sourceCurrency = selectedCurrency
                tvSource.text = selectedCurrency
            } else {
                targetCurrency = selectedCurrency
                tvTarget.text = selectedCurrency
            }
            savePreferences()
            updateDisplay()
            dialog.dismiss()
        }
        rv.adapter = adapter

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
             override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
             override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                 adapter.filter(s.toString())
             }
             override fun afterTextChanged(s: android.text.Editable?) {}
        })

        dialog.show()
    }
    
    /**
     * A lone "0" is replaced rather than extended: "0" plus "5" gives "5" and "0" plus "00" stays
     * "0", while "12" plus "00" gives "1200". The 12-character cap is checked before appending, so
     * "00" added at length 11 gives 13 characters.
     */
    private fun inputDigit(char: String) {
        if (currentInput == "0") {
            currentInput = if (char == "00") "0" else char
        } else {
            if (currentInput.length < 12) {
                currentInput += char
            }
        }
        updateDisplay()
    }

    /**
     * At most one dot is allowed; "0" becomes "0.", which still displays as 0 until a digit
     * follows.
     */
    private fun inputDot() {
        if (!currentInput.contains(".")) {
            currentInput += "."
            updateDisplay()
        }
    }

    /**
     * Removing the last character, for example from "7", resets to "0" instead of leaving an empty
     * buffer.
     */
    private fun backspace() {
        if (currentInput.length > 1) {
            currentInput = currentInput.dropLast(1)
        } else {
            currentInput = "0"
        }
        updateDisplay()
    }

    internal fun updateDisplay() {
        // A trailing dot still parses, so "12." converts as 12.0.
        val inputVal = currentInput.toDoubleOrNull() ?: 0.0
        val resultVal = calculateConversion(inputVal)
        
        val inputFormatted = formatValue(inputVal)
        val resultFormatted = formatValue(resultVal)
        
        led.setSplitText(inputFormatted, resultFormatted)
    }

    /**
     * Divides out the source rate and multiplies in the target rate, both per USD. With EUR at 0.9
     * and JPY at 150, 10 EUR gives 10 × (150 / 0.9) ≈ 1666.67 JPY. A code missing from the map is
     * given 1.0, the same rate as USD.
     */
    private fun calculateConversion(amount: Double): Double {
        if (rates.isEmpty()) return 0.0
        val fromRate = rates[sourceCurrency] ?: 1.0
        val toRate = rates[targetCurrency] ?: 1.0
        
        return amount * (toRate / fromRate)
    }

    /**
     * Keeps at most two decimals, with no grouping separators and the default locale's symbols:
     * 1666.666 becomes "1666.67" and 0.004 becomes "0".
     */
    private fun formatValue(v: Double): String {
        if (v == 0.0) return "0"
        val df = DecimalFormat("0.##")
        return df.format(v)
    }

    private fun performHapticFeedback() {
        // Any exception from the haptic call is swallowed so a key press never fails on it.
        try {
            window.decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (e: Exception) {
        }
    }

    /**
     * Shrinks the view to 92% on press and restores it on release or cancel, each over 100 ms.
     */
    private fun addClickAnimation(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                }
            }
            false
        }
    }
    
    private fun applyMatrixStyleFromSettings() {
        val settings = getSharedPreferences("neocalc_settings", Context.MODE_PRIVATE)
        val styleStr = settings.getString("matrix_pixel_style", "dotted") ?: "dotted"
        // Only "np3" selects the NP3 style; any other stored value gives the dotted style.
        val style = if (styleStr == "np3") PixelStyle.NP3 else PixelStyle.DOTTED
        led.pixelStyle = style
    }

    /**
     * Holds a fixed snapshot of the sorted codes and shows a filtered copy of it; the favorites
     * and the name map are read from the enclosing activity.
     */
    inner class CurrencyAdapter(
        private val allCurrencies: List<String>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<CurrencyAdapter.ViewHolder>() {

        /**
         * This is the list the rows are bound from; filter rebuilds it in place.
         */
        private var displayedCurrencies = allCurrencies.toMutableList()

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvCode: TextView = view.findViewById(R.id.tvCurrencyCode)
            val tvName: TextView = view.findViewById(R.id.tvCurrencyName)
            val ivFavorite: ImageView = view.findViewById(R.id.ivFavorite)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_currency, parent, false)
            return ViewHolder(view)
        }

        /**
         * Tapping the star flips the code in the shared favorites set and saves it at once. Only
         * that row is redrawn, so the order does not change until the query is cleared or the
         * sheet is reopened. The position is captured when the row is bound.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val code = displayedCurrencies[position]
            holder.tvCode.text = code
            holder.tvName.text = currencyNames[code] ?: code

            val isFav = favorites.contains(code)
            holder.ivFavorite.setImageResource(if (isFav) R.drawable.ic_star_filled else R.drawable.ic_star_border)

            holder.ivFavorite.setOnClickListener {
                if (favorites.contains(code)) {
                    favorites.remove(code)
                } else {
                    favorites.add(code)
                }
                savePreferences()
                notifyItemChanged(position)
            }

            holder.itemView.setOnClickListener {
                onClick(code)
            }
        }

        override fun getItemCount() = displayedCurrencies.size

        /**
         * An empty query re-sorts the whole list with the current favorites. Any other query
         * matches, ignoring case, a substring of the code or of the full name and keeps snapshot
         * order; for example "dol" matches USD, CAD and AUD through their names.
         */
        fun filter(query: String) {
            displayedCurrencies.clear()
            if (query.isEmpty()) {
                 val sorted = allCurrencies.sortedWith(compareByDescending<String> { favorites.contains(it) }.thenBy { it })
                 displayedCurrencies.addAll(sorted)
            } else {
                 val lower = query.lowercase()
                 displayedCurrencies.addAll(allCurrencies.filter { 
                     it.lowercase().contains(lower) || (currencyNames[it]?.lowercase()?.contains(lower) == true)
                 })
            }
            // Refreshes every row, since the list's size and order may both have changed.
            notifyDataSetChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs before savePreferences; both read the same current state and neither changes it.
        saveToHistory()
        savePreferences()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A fetch still running must not touch the views of a closed screen.
        scope.cancel()
    }

    private fun saveToHistory() {
        val inputVal = currentInput.toDoubleOrNull() ?: 0.0
        // Only positive amounts with rates loaded are recorded, so a cleared or zero input, or one
        // left before rates arrive, leaves history unchanged.
        if (inputVal > 0.0 && rates.isNotEmpty()) {
            val resultVal = calculateConversion(inputVal)
            val inputFormatted = formatValue(inputVal)
            val resultFormatted = formatValue(resultVal)
            // Built from the formatted values, so two amounts that round to the same text count as
            // the same conversion.
            val expression = "$inputFormatted $sourceCurrency"
            val result = "$resultFormatted $targetCurrency"

            // Skip if the most recent entry is the same conversion
            val history = CalculationHistory.getCurrencyHistory(this)
            if (history.isNotEmpty()) {
                val last = history.first()
                if (last.expression == expression && last.result == result) {
                    return
                }
            }
            // Stores the formatted amounts and the two codes separately.
            CalculationHistory.addCurrencyConversion(this, inputFormatted, sourceCurrency, resultFormatted, targetCurrency)
        }
    }
}
