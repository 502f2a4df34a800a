/*
 * The rules the charge history rests on: SessionTracker's open, update, finish, stale and
 * sub-minute rules, ChargeDb's order and clear, and HistoryAdapter's row texts.
 */
package com.dalleto.app

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalleto.app"])
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * SessionTracker keeps the open session in these preferences; the tests read its keys
     * directly.
     */
    private val prefs = app.getSharedPreferences("session", 0)
    private val unplugged = sample.copy(plugged = 0, charging = false)

    /**
     * Returns true when a session is opened or finished, and false when one only updates or none
     * exists, as the tests below check.
     */
    private fun sync(info: BatteryInfo) = SessionTracker.sync(app, info)

    @Test fun opensUpdatesAndFinishesASession() {
        val start = ShadowSystem.currentTimeMillis()
        // Charging with no session open opens one, storing the start time, level 40, 2,000 mAh and
        // a peak of 2,500 mA × 4.0 V = 10 W.
        assertTrue(sync(sample.copy(level = 40, nowMah = 2000, currentMa = 2500)))
        assertEquals(listOf(start, 40L, 2000L), listOf(prefs.getLong("start", 0), prefs.getInt("startLevel", 0).toLong(),
            prefs.getInt("startMah", 0).toLong()))
        later(Duration.ofMinutes(5))
        // An update five minutes on records level 45; its 8 W is below 10 W, so the peak stays.
        assertFalse(sync(sample.copy(level = 45)))
        assertEquals(45, prefs.getInt("lastLevel", 0))
        assertEquals(10f, prefs.getFloat("peakW", 0f))
        later(Duration.ofMinutes(1))
        // Unplugging finishes the session with its last charging update: the end is start +
        // 300,000 ms at level 45, not the sixth minute or 44%, giving 5 minutes.
        assertTrue(sync(unplugged.copy(level = 44)))
        assertEquals(listOf(Session(1, start, start + 300_000, 40, 45, 5)), ChargeDb(app).all())
        // Finishing removes every key, so the next unplugged sync finds nothing and returns false.
        assertTrue(prefs.all.isEmpty())
        assertFalse(sync(unplugged))
    }

    /**
     * The first session's last update comes 60 s after its start, so it is kept; the second's
     * comes at 59 s, so it is dropped, though the sync still reports a finish; plugged = 0 alone
     * ends a session even with charging set.
     */
    @Test fun dropsSubMinuteSessions() {
        sync(sample)
        later(Duration.ofMinutes(1))
        sync(sample)
        later(Duration.ofSeconds(59))
        assertTrue(sync(sample.copy(plugged = 0)))
        assertEquals(1, ChargeDb(app).all().size)
        sync(sample)
        later(Duration.ofSeconds(59))
        sync(sample)
        assertTrue(sync(unplugged))
        assertEquals(1, ChargeDb(app).all().size)
        assertTrue(prefs.all.isEmpty())
    }

    /**
     * After 10 minutes going from 30% to 40%, a 16-minute silence makes the next sync finish the
     * old session with its last values and open a new one at 26 minutes and 60%.
     */
    @Test fun finishesAStaleSessionAndOpensAFreshOne() {
        val start = ShadowSystem.currentTimeMillis()
        sync(sample.copy(level = 30))
        later(Duration.ofMinutes(10))
        sync(sample.copy(level = 40))
        later(Duration.ofMinutes(16))
        assertTrue(sync(sample.copy(level = 60)))
        assertEquals(listOf(30, 40, 10), ChargeDb(app).all().single().let { listOf(it.startLevel, it.endLevel, it.minutes) })
        assertEquals(listOf(start + 26 * 60_000, 60L), listOf(prefs.getLong("start", 0), prefs.getInt("startLevel", 0).toLong()))
    }

    /**
     * all() orders by start time, newest first, whatever the insert order or id.
     */
    @Test fun chargeDbListsNewestFirstAndClears() {
        val db = ChargeDb(app)
        db.insert(Session(0, 5_000, 9_000, 10, 20, 1))
        db.insert(Session(0, 1_000, 4_000, 30, 40, 2))
        db.insert(Session(0, 7_000, 8_000, 50, 60, 3))
        assertEquals(listOf(3L to 7_000L, 1L to 5_000L, 2L to 1_000L), db.all().map { it.id to it.startTime })
        db.clear()
        assertTrue(db.all().isEmpty())
        // clear() empties the table, but ids keep counting, so the next insert gets 4.
        db.insert(Session(0, 1_000, 4_000, 30, 40, 2))
        assertEquals(4L, db.all().single().id)
    }

    @Test fun historyRowTexts() {
        val locale = Locale.getDefault()
        val zone = TimeZone.getDefault()
        // Fixes locale and zone so time 0 formats the same on any host; the finally block restores
        // both for later tests.
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val adapter = HistoryAdapter(listOf(Session(1, 0, 0, 20, 80, 90), Session(2, 0, 0, 50, 45, 45),
                Session(3, 0, 0, 50, 50, 0)))
            val rows = (0 until adapter.itemCount).map { i ->
                adapter.createViewHolder(FrameLayout(app), 0).also { adapter.bindViewHolder(it, i) }.itemView
            }.map { v -> listOf(R.id.date, R.id.levels, R.id.minutes, R.id.rate).map { v.findViewById<TextView>(it).text.toString() } }
            // 20% to 80% over 90 min is +40%/h; 50% to 45% over 45 min is -6.67 %/h, rounded to
            // -7; with 0 minutes the rate is left empty.
            assertEquals(listOf(
                listOf("Thu 1 Jan, 00:00", "20% → 80%  (+60%)", "1h 30m", "+40%/h"),
                listOf("Thu 1 Jan, 00:00", "50% → 45%  (-5%)", "45 min", "-7%/h"),
                listOf("Thu 1 Jan, 00:00", "50% → 50%  (+0%)", "0 min", "")
            ), rows)
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(zone)
        }
    }
}
