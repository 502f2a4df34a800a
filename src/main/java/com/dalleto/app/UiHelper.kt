/*
 * Reuses a container's row views. Surplus children are removed from the end and missing ones are
 * inflated from item_row. Each row's label and value text is then rewritten in place; for example,
 * 5 children and 3 rows removes the last two.
 */
package com.dalleto.app

import android.widget.LinearLayout
import android.widget.TextView

/** Render a list of (label → value) pairs as reusable item rows. */
fun fillRows(container: LinearLayout, rows: List<Pair<String, String>>) {
    val inflater = android.view.LayoutInflater.from(container.context)
    while (container.childCount > rows.size) container.removeViewAt(container.childCount - 1)
    while (container.childCount < rows.size) container.addView(inflater.inflate(R.layout.item_row, container, false))
    for (i in rows.indices) {
        val (label, value) = rows[i]
        val v = container.getChildAt(i)
        v.findViewById<TextView>(R.id.label).text = label
        v.findViewById<TextView>(R.id.value).text = value
    }
}
