/*
 * Shows one of two stored histories, past calculations or past currency conversions, as a list
 * that supports tap, swipe-to-delete and clear-all. onCreate sets up the views, the adapter, the
 * listeners and the swipe helper before loadHistory fills historyItems. The adapter reads
 * historyItems by reference, so each change here mutates that list in place and then calls a
 * notify method. isShowingCurrency picks which CalculationHistory store is read, deleted from or
 * cleared. It also decides what a tap does: a calculation is returned to the caller as a result,
 * while a currency entry reopens the converter with its values.
 */
package com.telnonor.neocalc

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HistoryActivity : BaseActivity() {

    /**
     * Keys under which a tapped calculation's expression and result are put in the result Intent
     * returned to the caller.
     */
    companion object {
        const val RESULT_EXPRESSION = "result_expression"
        const val RESULT_VALUE = "result_value"
    }

    private lateinit var historyRecyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var clearHistoryBtn: ImageButton
    private lateinit var backBtn: ImageButton
    private lateinit var calculationsBtn: Button
    private lateinit var currencyBtn: Button
    private lateinit var historyTitle: TextView
    private lateinit var adapter: HistoryAdapter

    /**
     * The adapter holds this same list, so it must only be mutated, never reassigned, or the
     * adapter would keep showing the old list.
     */
    private val historyItems = mutableListOf<HistoryItem>()
    private var isShowingCurrency = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // Order matters: the lateinit views must be found first, and the adapter must exist before
        // loadHistory calls notifyDataSetChanged on it.
        initViews()
        setupRecyclerView()
        setupListeners()
        setupSwipeToDelete()
        loadHistory()
    }

    private fun initViews() {
        historyRecyclerView = findViewById(R.id.historyRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        clearHistoryBtn = findViewById(R.id.clearHistoryBtn)
        backBtn = findViewById(R.id.backBtn)
        calculationsBtn = findViewById(R.id.calculationsBtn)
        currencyBtn = findViewById(R.id.currencyBtn)
        historyTitle = findViewById(R.id.historyTitle)
    }

    private fun setupRecyclerView() {
        adapter = HistoryAdapter(historyItems) { item ->
            performHapticFeedback()
            // Calculation mode: the expression and result go back with RESULT_OK and this screen
            // closes, so the caller can restore the calculation.
            if (!isShowingCurrency) {
                val resultIntent = Intent().apply {
                    putExtra(RESULT_EXPRESSION, item.expression)
                    putExtra(RESULT_VALUE, item.result)
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                // For currency history: open the converter with the saved values
                val intent = Intent(this, CurrencyConverterActivity::class.java)
                
                // First two tokens of the expression: amount and source currency
                val parts = item.expression.split(" ")
                // For an expression "100 USD" and a result "92.5 EUR", amount is "100", fromCurr
                // "USD" and toCurr "EUR"; if a second token is missing, the fallback currency code
                // is used instead.
                val amount = parts.getOrNull(0) ?: "0"
                val fromCurr = parts.getOrNull(1) ?: "USD"
                
                // Second token of the result: target currency
                val toCurr = item.result.split(" ").getOrNull(1) ?: "EUR"
                
                // All three values are passed as strings, with the amount left unparsed.
                intent.putExtra("extra_source_amount", amount)
                intent.putExtra("extra_source_currency", fromCurr)
                intent.putExtra("extra_target_currency", toCurr)
                startActivity(intent)
                finish()
            }
        }
        historyRecyclerView.layoutManager = LinearLayoutManager(this)
        historyRecyclerView.adapter = adapter
    }

    private fun setupSwipeToDelete() {
        // A drag-direction mask of 0 disables reordering, and only left swipes are handled.
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            private val deleteIcon = ContextCompat.getDrawable(this@HistoryActivity, R.drawable.ic_delete)
            private val redColor = ContextCompat.getColor(this@HistoryActivity, R.color.nothing_red)
            private val paint = Paint().apply { color = redColor; isAntiAlias = true }
            // 20dp converted to pixels, so the corner rounding looks the same on every screen
            // density.
            private val cornerRadius = 20f * resources.displayMetrics.density

            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The position can be NO_POSITION while the holder is being removed or rebound, so
                // the guard skips such a swipe.
                val position = viewHolder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // The item is read before removal because its timestamp is the key the store
                    // deletes by.
                    val item = historyItems[position]
                    performHapticFeedback()
                    if (isShowingCurrency) {
                        CalculationHistory.deleteCurrencyItem(this@HistoryActivity, item.timestamp)
                    } else {
                        CalculationHistory.deleteItem(this@HistoryActivity, item.timestamp)
                    }
                    // The entry is deleted from storage first, then from the list;
                    // notifyItemRemoved keeps the adapter count in step, and updateEmptyState
                    // switches to the empty view once the last item is gone.
                    historyItems.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    updateEmptyState()
                }
            }

            override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = vh.itemView
                // dX is negative on a left swipe, and the red rounded rect fills the revealed
                // strip: with right = 1080 and dX = -300 it spans x 780 to 1080.
                if (dX < 0) {
                    val rect = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    c.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
                    deleteIcon?.let {
                        // The icon is a 24dp square, 24dp in from the right edge and vertically
                        // centred; at density 2 it is 48px wide and its left edge sits at 1080 -
                        // 48 - 48 = 984.
                        val size = (24 * resources.displayMetrics.density).toInt()
                        val margin = (24 * resources.displayMetrics.density).toInt()
                        val top = itemView.top + (itemView.height - size) / 2
                        val left = itemView.right - margin - size
                        val right = itemView.right - margin
                        val bottom = top + size
                        // The icon is drawn only once the revealed strip reaches past its left
                        // edge; in the example above that means 984 > 1080 + dX, so dX < -96.
                        if (left > itemView.right + dX) {
                            it.setBounds(left, top, right, bottom)
                            it.setTint(android.graphics.Color.WHITE)
                            it.draw(c)
                        }
                    }
                }
                // The super call moves the item view itself over the background drawn above.
                super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive)
            }

            // A swipe must cover 40% of the row width to count as a delete; a shorter swipe
            // springs back.
            override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 0.4f
        }
        ItemTouchHelper(callback).attachToRecyclerView(historyRecyclerView)
    }

    private fun setupListeners() {
        backBtn.setOnClickListener {
            performHapticFeedback()
            finish()
        }

        clearHistoryBtn.setOnClickListener {
            performHapticFeedback()
            // On an empty list the tap still gives haptic feedback but opens no dialog.
            if (historyItems.isNotEmpty()) showClearAllDialog()
        }

        calculationsBtn.setOnClickListener {
            // Each tab button acts only when switching, so tapping the tab already active does not
            // reload the list.
            if (isShowingCurrency) {
                performHapticFeedback()
                isShowingCurrency = false
                updateTabs()
                loadHistory()
            }
        }

        currencyBtn.setOnClickListener {
            if (!isShowingCurrency) {
                performHapticFeedback()
                isShowingCurrency = true
                updateTabs()
                loadHistory()
            }
        }
    }

    /**
     * The active tab gets the led_on background with dark text, and the inactive tab gets gray
     * with led_on text.
     */
    private fun updateTabs() {
        val ledOnColor = ContextCompat.getColor(this, R.color.led_on)
        val grayColor = ContextCompat.getColor(this, R.color.nothing_gray)
        val darkBg = ContextCompat.getColor(this, R.color.calc_background)

        if (!isShowingCurrency) {
            calculationsBtn.backgroundTintList = ColorStateList.valueOf(ledOnColor)
            calculationsBtn.setTextColor(darkBg)
            currencyBtn.backgroundTintList = ColorStateList.valueOf(grayColor)
            currencyBtn.setTextColor(ledOnColor)
        } else {
            calculationsBtn.backgroundTintList = ColorStateList.valueOf(grayColor)
            calculationsBtn.setTextColor(ledOnColor)
            currencyBtn.backgroundTintList = ColorStateList.valueOf(ledOnColor)
            currencyBtn.setTextColor(darkBg)
        }
    }

    private fun loadHistory() {
        // The whole list is replaced from the store of the current mode, which is why
        // notifyDataSetChanged is used instead of item-level notifications.
        historyItems.clear()
        if (isShowingCurrency) {
            historyItems.addAll(CalculationHistory.getCurrencyHistory(this))
        } else {
            historyItems.addAll(CalculationHistory.getHistory(this))
        }
        adapter.notifyDataSetChanged()
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (historyItems.isEmpty()) {
            emptyStateLayout.visibility = View.VISIBLE
            historyRecyclerView.visibility = View.GONE
            // When the list is empty the clear button is only dimmed, not disabled; its listener
            // is what skips the dialog.
            clearHistoryBtn.alpha = 0.3f
        } else {
            emptyStateLayout.visibility = View.GONE
            historyRecyclerView.visibility = View.VISIBLE
            clearHistoryBtn.alpha = 1.0f
        }
    }

    private fun showClearAllDialog() {
        // The texts follow the mode active when the dialog is built.
        val title = if (isShowingCurrency) "Clear Currency History" else "Clear Calculation History"
        val msg = if (isShowingCurrency) "Delete all currency history? This cannot be undone." else "Delete all calculation history? This cannot be undone."
        
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("Clear All") { _, _ ->
                if (isShowingCurrency) CalculationHistory.clearCurrencyHistory(this)
                else CalculationHistory.clearHistory(this)
                // Reloading after the clear empties the list and shows the empty state.
                loadHistory()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun performHapticFeedback() {
        // FLAG_IGNORE_VIEW_SETTING plays the tap even if the view has haptics turned off, and any
        // exception is swallowed so a tap never crashes the screen.
        try {
            window.decorView.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
            )
        } catch (e: Exception) { /* ignore */ }
    }
}
