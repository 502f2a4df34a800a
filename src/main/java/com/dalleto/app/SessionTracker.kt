/*
 * Turns battery readings into charge sessions, keeping the open session's state in a "session"
 * preferences file. On unplug or after a long gap, finish saves a Session to ChargeDb and clears
 * the file.
 */
package com.dalleto.app

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max

/**
 * Detects charge sessions from battery readings and persists a summary when
 * each session ends. State is kept in SharedPreferences so it survives
 * process restarts.
 */
object SessionTracker {

    // A charging reading that follows a long gap since the last one is
    // treated as a fresh session.
    private const val STALE_MS = 15 * 60 * 1000L

    /**
     * Serialised on the object, so two callers cannot both see start as 0 and open a session
     * twice. Returns true only when a session was opened or closed, not for plain updates.
     */
    @Synchronized
    fun sync(ctx: Context, info: BatteryInfo): Boolean {
        val p = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        var changed = false

        if (info.isPlugged) {
            var start = p.getLong("start", 0L)

            // Detect a stale/interrupted session — finish it, start fresh.
            if (start != 0L && now - p.getLong("lastSeen", 0L) > STALE_MS) {
                finish(ctx, p, start, info.level, now)
                changed = true
                start = 0L
            }

            val e = p.edit()
            if (start == 0L) {
                e.putLong("start", now)
                    .putInt("startLevel", info.level)
                    .putInt("startMah", info.nowMah)
                changed = true
            }
            e.putInt("lastLevel", info.level)
                .putLong("lastSeen", now)
                .putFloat("peakW", max(p.getFloat("peakW", 0f), info.powerW.toFloat()))
                .apply()
        } else {
            val start = p.getLong("start", 0L)
            if (start != 0L) {
                finish(ctx, p, start, info.level, now)
                changed = true
            }
        }
        return changed
    }

    private fun finish(
        ctx: Context,
        p: SharedPreferences,
        start: Long,
        fallbackLevel: Int,
        now: Long
    ) {
        val end = p.getLong("lastSeen", now).coerceAtLeast(start)
        // Whole minutes come from integer division: 59,999 ms gives 0 and is dropped, while
        // 125,000 ms gives 2.
        val minutes = ((end - start) / 60000).toInt()
        if (minutes >= 1) {   // ignore sub-minute blips
            ChargeDb(ctx).insert(
                Session(
                    id = 0, startTime = start, endTime = end,
                    startLevel = p.getInt("startLevel", 0),
                    endLevel = p.getInt("lastLevel", fallbackLevel),
                    minutes = minutes
                )
            )
        }
        p.edit().clear().apply()
    }
}
