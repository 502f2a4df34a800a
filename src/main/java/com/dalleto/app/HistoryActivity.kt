/*
 * Lists the stored charging sessions with a summary line and an empty-state label, and lets the
 * user wipe the history after confirming. load reads everything from ChargeDb and rebuilds the
 * list, so it runs once at creation and again after each clear.
 */
package com.dalleto.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        title = getString(R.string.history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.clearBtn).setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.confirm_clear)
                .setPositiveButton(R.string.delete) { _, _ ->
                    ChargeDb(this).apply { clear(); close() }; load()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        load()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun load() {
        val sessions = ChargeDb(this).run { all().also { close() } }
        // A new adapter is installed on each load instead of notifying the old one, because
        // HistoryAdapter's list is fixed when it is created.
        findViewById<RecyclerView>(R.id.list).adapter = HistoryAdapter(sessions)
        findViewById<TextView>(R.id.empty).visibility =
            if (sessions.isEmpty()) View.VISIBLE else View.GONE
        // Total minutes become hours and minutes, so 135 shows as "2h 15m".
        val total = sessions.sumOf { it.minutes }
        findViewById<TextView>(R.id.summary).text = if (sessions.isEmpty()) "" else
            "${sessions.size} sessions  •  ${total / 60}h ${total % 60}m charged in total"
    }
}
