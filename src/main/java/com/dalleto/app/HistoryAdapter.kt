/*
 * Binds each Session to a list row showing the start date, level change, duration and charge rate.
 * The list of items is fixed at construction, so showing new data needs a new adapter.
 */
package com.dalleto.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(private val items: List<Session>) : RecyclerView.Adapter<HistoryAdapter.VH>() {
    /**
     * The date pattern is laid out in the device's locale, and one formatter is reused for every
     * row.
     */
    private val fmt = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault())

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val date: TextView = v.findViewById(R.id.date)
        val levels: TextView = v.findViewById(R.id.levels)
        val minutes: TextView = v.findViewById(R.id.minutes)
        val rate: TextView = v.findViewById(R.id.rate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val s = items[position]
        val gained = s.endLevel - s.startLevel
        h.date.text = fmt.format(Date(s.startTime))
        // The gain can be negative; a "+" is added for zero or above, so 20 to 80 shows "(+60%)".
        h.levels.text = "${s.startLevel}% → ${s.endLevel}%  (${if (gained >= 0) "+" else ""}$gained%)"
        // Durations of an hour or more are split up: 135 shows "2h 15m", while 45 shows "45 min".
        h.minutes.text = if (s.minutes >= 60) "${s.minutes / 60}h ${s.minutes % 60}m" else "${s.minutes} min"
        // Rate is percentage points per hour: a gain of 60 over 90 minutes gives 40.0, shown as
        // "+40%/h". A zero duration leaves the field blank rather than dividing by zero.
        h.rate.text = if (s.minutes > 0)
            "%+.0f%%/h".format(Locale.US, gained * 60.0 / s.minutes) else ""
    }
}
