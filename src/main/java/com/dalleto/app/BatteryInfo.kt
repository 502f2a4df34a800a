/*
 * Reads a battery snapshot from the sticky battery-changed broadcast, BatteryManager properties
 * and the "session" preferences, and turns it into label/value rows for display. read normalizes
 * current, voltage, charge-counter and temperature units, estimates full capacity from charge and
 * level, and picks a power-bar maximum from charger extras or observed power. readSynced passes
 * the first snapshot to SessionTracker.sync and reads again when that reports a change. Text
 * properties are computed on every access, so session durations use the clock at the moment rows
 * are built.
 */
package com.dalleto.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * An immutable snapshot in which -1 marks an unavailable numeric reading; each derived label tests
 * for it, so a missing value shows "N/A" or "—" rather than a negative number.
 */
data class BatteryInfo(
    val level: Int,
    val plugged: Int,            // 0 none, 1 AC, 2 USB, 4 wireless, 8 dock
    val charging: Boolean,
    val full: Boolean,
    val currentMa: Int,
    val voltageV: Double,
    val tempC: Double,
    val health: String,
    val cycles: Int,             // -1 = unavailable (API 34+)
    val technology: String,
    val etaMin: Long,            // -1 = unavailable
    val nowMah: Int,             // current charge counter, mAh; -1 = unavailable
    val fullMah: Int,            // estimated full capacity from charge counter and level; -1 = unknown
    val designMah: Int,          // factory design capacity, mAh; -1 = unknown
    val sohPercent: Int,         // battery-reported State of Health 1..100; -1 = unavailable
    val maxW: Double,            // denominator for the power bar
    val maxIsEstimate: Boolean,  // true if maxW is a learned estimate (show "~")
    val sessionStartMs: Long,    // 0 = no active session
    val sessionStartLevel: Int,
    val sessionStartMah: Int,    // charge counter at plug-in (mAh); -1 = unknown
    val sessionPeakW: Double     // highest power seen this session
) {
    val isPlugged get() = plugged != 0
    /**
     * Watts are mA × V / 1000, so 2,000 mA at 4.0 V gives 8.0 W; read stores currentMa as an
     * absolute value, so this is never negative.
     */
    val powerW get() = currentMa * voltageV / 1000.0

    /**
     * The bits are tested in this order, so a value with several bits set reports the first match:
     * 3 shows "Wall Charger".
     */
    val plugName: String get() = when {
        plugged == 0 -> "Not plugged"
        plugged and BatteryManager.BATTERY_PLUGGED_AC != 0 -> "Wall Charger"
        plugged and BatteryManager.BATTERY_PLUGGED_USB != 0 -> "USB"
        plugged and BatteryManager.BATTERY_PLUGGED_WIRELESS != 0 -> "Wireless"
        plugged and BatteryManager.BATTERY_PLUGGED_DOCK != 0 -> "Dock"
        else -> "Unknown"
    }

    /**
     * Plug state is checked first, so an unplugged battery that is full reads "Discharging".
     */
    val statusName: String get() = when {
        !isPlugged -> "Discharging"
        full -> "Full"
        charging -> "Charging"
        else -> "Not charging"
    }

    /**
     * The bands are half-open: exactly 5 W is Normal, 15 W is Fast and 25 W is Super Fast.
     */
    val speedLabel: String get() = when {
        !charging -> "—"
        powerW < 5 -> "Slow"
        powerW < 15 -> "Normal"
        powerW < 25 -> "Fast"
        else -> "Super Fast"
    }

    val protocol: String get() = when {
        !charging -> "—"
        powerW >= 15 -> "Fast Charging"
        else -> "Standard Charging"
    }

    /**
     * An hour or more splits into hours and zero-padded minutes, so 135 gives "~2h 15m"; a zero or
     * negative etaMin shows a dash.
     */
    val etaText: String get() = when {
        !charging || etaMin <= 0 -> "—"
        etaMin >= 60 -> "~${etaMin / 60}h ${"%02d".format(etaMin % 60)}m"
        else -> "~${etaMin} min"
    }

    val powerRatioText: String get() = when {
        !charging -> "—"
        // Both sides round to whole watts; the tilde marks a maximum taken from observed power
        // rather than one the charger reported.
        maxW > 0 -> "${powerW.roundToInt()} W / ${if (maxIsEstimate) "~" else ""}${maxW.roundToInt()} W"
        else -> "${powerW.roundToInt()} W"
    }

    val powerFraction: Float get() =
        if (charging && maxW > 0) (powerW / maxW).toFloat().coerceIn(0f, 1f) else 0f

    // ---- Battery rows: capacity (observed + design) + capacity health ----

    val capacityText: String get() = when {
        nowMah > 0 && fullMah > 0 -> "${num(nowMah)} / ${num(fullMah)} mAh"
        nowMah > 0 -> "${num(nowMah)} mAh"
        fullMah > 0 -> "${num(fullMah)} mAh"
        designMah > 0 -> "${num(designMah)} mAh"
        else -> "N/A"
    }

    val designText: String get() =
        if (designMah > 0) "${num(designMah)} mAh" else "N/A"

    /** Prefer the battery's own reported SoH; otherwise estimated full capacity vs
     *  design. 1..100, -1 = unavailable. */
    val capacityHealthValue: Int get() =
        if (sohPercent in 1..100) sohPercent
        else if (fullMah > 0 && designMah > 0)
            (fullMah * 100f / designMah).roundToInt().coerceIn(1, 100) else -1

    /**
     * capacityHealthValue is either -1 or within 1..100, so > 0 separates N/A; with no reported
     * SoH, 4,200 estimated over 5,000 design gives 84%.
     */
    val capacityHealthText: String get() =
        if (capacityHealthValue > 0) "${capacityHealthValue}%" else "N/A"

    // ---- Charging rows ----

    private val sessionActive get() = isPlugged && sessionStartMs > 0
    /**
     * Whole seconds since the stored start, floored at 0, so a start ahead of the device clock
     * never gives a negative duration.
     */
    private val sessionSeconds get() = if (sessionActive)
        ((System.currentTimeMillis() - sessionStartMs) / 1000).coerceAtLeast(0) else 0L
    /**
     * This can be negative if the level drops while plugged in.
     */
    private val sessionGainPct get() = if (sessionActive) level - sessionStartLevel else 0
    /** mAh added this session: exact charge-counter delta when both readings exist,
     *  else derived from % gained × full capacity; -1 when unknown. */
    private val sessionAddedMah get() = when {
        !sessionActive -> -1
        // The exact counter delta, which may be negative: 3,100 now minus 2,500 at plug-in gives
        // 600.
        nowMah > 0 && sessionStartMah > 0 -> nowMah - sessionStartMah
        // The fallback: 12% gained with 5,000 mAh full gives 600 mAh.
        fullMah > 0 -> (sessionGainPct * fullMah / 100f).roundToInt()
        else -> -1
    }

    /** Numeric charge current from the sensor (independent of measured history). */
    val chargeRateText: String get() = if (!charging) "—" else {
        // mA is mAh per hour, so dividing by 3600 gives mAh/s and dividing by 60 gives mAh/min:
        // 1,800 mA reads 0.50 mAh/s and 30 mAh/min.
        val mahPerSec = currentMa / 3600.0
        "${"%.2f".format(Locale.US, mahPerSec)} mAh/s  (${(currentMa / 60.0).roundToInt()} mAh/min)"
    }

    /** Measured average level gain since plugging in. */
    val measuredSpeedText: String get() = when {
        !sessionActive -> "—"
        // One percent gained in the first few seconds would give an extreme rate, so the first
        // minute shows a placeholder.
        sessionSeconds < 60 -> "measuring…"
        else -> {
            // 9% gained in 900 s gives +0.60 %/min and +36 %/h; the forced sign makes a loss
            // visible.
            val perMin = sessionGainPct * 60.0 / sessionSeconds
            "${"%+.2f".format(Locale.US, perMin)} %/min  (${"%+.0f".format(Locale.US, perMin * 60)} %/h)"
        }
    }

    val sessionGainText: String get() = when {
        !sessionActive -> "—"
        else -> {
            // A negative gain already has its minus sign, so the plus is added only for zero or
            // more.
            val base = (if (sessionGainPct >= 0) "+" else "") + "${sessionGainPct}%"
            val mah = sessionAddedMah
            if (mah == -1) base else "$base  •  ${if (mah < 0) "" else "+"}${num(mah)} mAh"
        }
    }

    val sessionTimeText: String get() = when {
        !sessionActive -> "—"
        else -> {
            val s = sessionSeconds
            // An hour or more drops the seconds: 3,725 s gives "1h 02m", while 125 s gives
            // "2m 05s".
            val dur = if (s >= 3600) "${s / 3600}h ${"%02d".format((s % 3600) / 60)}m"
            else "${s / 60}m ${"%02d".format(s % 60)}s"
            "$dur  ($sessionStartLevel% → $level%)"
        }
    }

    val sessionPeakText: String get() =
        if (sessionActive && sessionPeakW > 0) "${"%.1f".format(Locale.US, sessionPeakW)} W" else "—"

    /**
     * Groups thousands with commas under Locale.US whatever the device locale, so 4800 becomes
     * "4,800".
     */
    private fun num(v: Int) = "%,d".format(Locale.US, v)

    /** Rows describing the physical battery. */
    fun batteryRows(): List<Pair<String, String>> = listOf(
        "Battery Capacity" to capacityText,
        "Design Capacity" to designText,
        "Capacity Health" to capacityHealthText,
        "Battery Health" to health,
        "Voltage" to "${"%.2f".format(Locale.US, voltageV)} V",
        "Battery Temperature" to "${"%.1f".format(Locale.US, tempC)}°C",
        "Charge cycles" to if (cycles >= 0) "$cycles" else "N/A",
        "Battery Type" to technology
    )

    /** Rows describing the charging activity. */
    fun chargingRows(): List<Pair<String, String>> = listOf(
        "Charging Status" to statusName,
        "Plug Type" to plugName,
        "Protocol" to protocol,
        "Speed" to speedLabel,
        "Current Flow" to "${num(currentMa)} mA",
        "Charging Power" to powerRatioText,
        "Charge rate" to chargeRateText,
        "Measured speed" to measuredSpeedText,
        "ETA to Full" to etaText,
        "Charged this session" to sessionGainText,
        "Session time" to sessionTimeText,
        "Peak power" to sessionPeakText
    )

    /** Full combined list: charging rows followed by battery rows. */
    fun rows(): List<Pair<String, String>> = chargingRows() + batteryRows()

    companion object {
        // Null means not yet looked up; -1 is cached as well, so a failed lookup is not repeated.
        // Concurrent first calls may each run the lookup before one of them stores the result.
        @Volatile private var cachedDesign: Int? = null

        private const val BATTERY_PROPERTY_STATE_OF_HEALTH = 10 // API 34

        /** Factory design capacity from the hidden PowerProfile. Cached; -1 when
         *  unavailable or outside 500..30000 mAh. */
        private fun designCapacity(ctx: Context): Int {
            cachedDesign?.let { return it }
            var v = -1
            try {
                // Any failure, whether a missing class, a missing method or a non-Double result,
                // reaches the catch and leaves v at -1.
                val pp = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context::class.java).newInstance(ctx)
                v = (pp.javaClass.getMethod("getBatteryCapacity").invoke(pp) as Double).roundToInt()
            } catch (_: Throwable) { /* hidden API unavailable — UI shows N/A */ }
            // A result outside 500..30000 becomes -1 and is cached that way, so 200 becomes -1.
            val ok = if (v in 500..30000) v else -1
            cachedDesign = ok
            return ok
        }

        /** Like [read], re-reading once if [SessionTracker.sync] reports a change. */
        fun readSynced(ctx: Context): BatteryInfo {
            val first = read(ctx)
            return if (SessionTracker.sync(ctx, first)) read(ctx) else first
        }

        fun read(ctx: Context): BatteryInfo {
            // Registering a null receiver returns the last sticky broadcast without subscribing.
            // The result may be null, so every extra below falls back to a default.
            val i: Intent? = ctx.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

            val level = i?.let {
                val lvl = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // Integer division scales the level to a percentage: 45 on a scale of 50 gives 90.
                // A missing level or a zero scale gives 0.
                if (lvl >= 0 && scale > 0) lvl * 100 / scale else 0
            } ?: 0
            val status = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val plugged = i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0

            // Normalize current sign + units (µA vs mA, signed vs not).
            val cur = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            // getIntProperty returns Int.MIN_VALUE for an unsupported property, which maps to 0
            // here; abs drops the sign, whose convention differs between devices.
            var ma = if (cur == Int.MIN_VALUE) 0 else kotlin.math.abs(cur)
            // Magnitudes of 20,000 or more are treated as microamps, so 1,500,000 becomes 1,500
            // mA.
            if (ma >= 20000) ma /= 1000

            val rawV = i?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
            // A value above 100 is treated as millivolts, so 4,200 becomes 4.2 V.
            val volts = if (rawV > 100) rawV / 1000.0 else rawV.toDouble()
            // The extra is in tenths of a degree, so 315 becomes 31.5 °C.
            val temp = (i?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0

            val health = when (i?.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheat"
                BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over voltage"
                BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
                else -> "Unknown"
            }

            val cycles = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                i?.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1) ?: -1 else -1

            val tech = i?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY)?.takeIf { it.isNotBlank() } ?: "—"

            var eta = -1L
            // computeChargeTimeRemaining returns milliseconds and needs API 28; a non-positive
            // result leaves eta at -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val t = bm.computeChargeTimeRemaining()
                if (t > 0) eta = t / 60000
            }

            // Current charge + full capacity in mAh. Charge counter units vary
            // (µAh vs mAh); normalize by magnitude only when no design capacity grounds us.
            val design = designCapacity(ctx)
            val chargeRaw = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            // With a known design capacity, a counter above five times that design is treated as
            // µAh: for a design of 5,000, a raw 3,200,000 becomes 3,200 mAh. Without a design
            // figure, anything above 100,000 is divided by 1,000.
            val nowMah = when {
                chargeRaw <= 0 -> -1
                design > 0 && chargeRaw > design * 5 -> chargeRaw / 1000
                design > 0 -> chargeRaw
                chargeRaw > 100_000 -> chargeRaw / 1000
                else -> chargeRaw
            }
            // 2,400 mAh at 50% gives 4,800. Levels under 5% are skipped because one percent shifts
            // the result greatly: 48 mAh at 1% or 2% gives 4,800 or 2,400.
            val fullMah = if (nowMah > 0 && level >= 5)
                (nowMah * 100f / level).roundToInt() else -1

            // A value outside 1..100, or any exception from the property call, becomes -1.
            val sohPercent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    val v = bm.getIntProperty(BATTERY_PROPERTY_STATE_OF_HEALTH)
                    if (v in 1..100) v else -1
                } catch (_: Exception) { -1 }
            } else -1

            // These keys must match the ones the session writer uses.
            val sp = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
            val peak = sp.getFloat("peakW", 0f).toDouble()

            // Prefer the charger-reported max (real wattage: current × voltage ceiling);
            // fall back to the max power we've actually observed.
            val maxCurUa = i?.getIntExtra("max_charging_current", 0) ?: 0
            val maxVoltUv = i?.getIntExtra("max_charging_voltage", 0) ?: 0
            val reportedW = if (maxCurUa > 0 && maxVoltUv > 0)
                (maxVoltUv / 1e6) * (maxCurUa / 1e6) else 0.0
            val observed = max(peak, ma * volts / 1000.0)
            // Use the charger-reported ceiling only if it isn't below what we actually observed.
            val (maxW, est) = if (reportedW >= observed && reportedW > 0)
                reportedW to false else observed to true

            // charging and full come only from the status extra, independent of plugged.
            // sessionStartLevel defaults to the current level, so with no stored start the gain is
            // zero.
            return BatteryInfo(
                level, plugged,
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING,
                full = status == BatteryManager.BATTERY_STATUS_FULL,
                currentMa = ma, voltageV = volts, tempC = temp,
                health = health, cycles = cycles, technology = tech, etaMin = eta,
                nowMah = nowMah, fullMah = fullMah, designMah = design,
                sohPercent = sohPercent,
                maxW = maxW, maxIsEstimate = est,
                sessionStartMs = sp.getLong("start", 0L),
                sessionStartLevel = sp.getInt("startLevel", level),
                sessionStartMah = sp.getInt("startMah", -1),
                sessionPeakW = peak
            )
        }
    }
}
