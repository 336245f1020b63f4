/*
 * Binds a list of HistoryItem into item_history rows, showing the expression, the result and the
 * formatted timestamp, and passes row taps to the given callback. It reads the list it was given
 * on every bind, so whoever owns that list must call a notify method after changing it.
 */
package com.telnonor.neocalc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private val items: List<HistoryItem>,
    private val onItemClick: (HistoryItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    /**
     * Month abbreviation and day in the default locale, then 24-hour time.
     */
    private val dateFormat = SimpleDateFormat("MMM dd, yyyy • HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.expressionText.text = item.expression
        holder.resultText.text = item.result
        holder.timestampText.text = dateFormat.format(Date(item.timestamp))

        // The listener captures the item bound at this moment, so a recycled row reports its
        // current item.
        holder.itemView.setOnClickListener { onItemClick(item) }

        // Simple stagger animation
        holder.itemView.alpha = 0f
        // The row fades in over 100ms, delayed 15ms per position and capped at 150ms: position 4
        // waits 60ms, and position 10 or later waits 150ms. It runs on every bind, including rows
        // rebound while scrolling.
        holder.itemView.animate()
            .alpha(1f)
            .setDuration(100)
            .setStartDelay((position * 15).toLong().coerceAtMost(150))
            .start()
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val expressionText: TextView = view.findViewById(R.id.expressionText)
        val resultText: TextView = view.findViewById(R.id.resultText)
        val timestampText: TextView = view.findViewById(R.id.timestampText)
    }
}
