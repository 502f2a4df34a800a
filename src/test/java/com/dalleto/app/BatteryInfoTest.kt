/*
 * The rules the screens, notification and widget rest on: BatteryInfo's unit normalisation when it
 * reads the system's battery state, and its labels and bands.
 */
package com.dalleto.app

import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/**
 * A charging reading at 50% drawing 2,000 mA at 4.0 V, so 8 W, with each optional field at -1 or
 * 0; the tests change one field with copy, so every expected text traces back to these numbers.
 */
val sample = BatteryInfo(
    level = 50, plugged = 1, charging = true, full = false, currentMa = 2000, voltageV = 4.0,
    tempC = 30.0, health = "Good", cycles = -1, technology = "Li-ion", etaMin = -1, nowMah = -1,
    fullMah = -1, designMah = -1, sohPercent = -1, maxW = 0.0, maxIsEstimate = false,
    sessionStartMs = 0, sessionStartLevel = 50, sessionStartMah = -1, sessionPeakW = 0.0
)

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalleto.app"])
class BatteryInfoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(app.getSystemService(BatteryManager::class.java))
    // Reads again on each call, which the tests rely on to see properties and broadcasts changed
    // in between.
    private fun read() = BatteryInfo.read(app)

    @Test fun readsDefaultsWithoutStickyBroadcastOrProperties() {
        // No sticky broadcast is sent in this test, and Int.MIN_VALUE as the current is expected
        // to read as 0 mA, not as a huge magnitude.
        manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, Int.MIN_VALUE)
        val info = read()
        assertEquals(listOf(0, 0, 0), listOf(info.level, info.plugged, info.currentMa))
        assertEquals(listOf("Unknown", "—", "N/A"), listOf(info.health, info.technology, info.capacityHealthText))
        assertEquals("1,000 mAh", info.capacityText)  // Robolectric's design capacity
    }

    @Test fun normalisesCurrentVoltageTemperatureAndLevel() {
        // Expected conversions: -1,500,000 µA becomes 1,500 mA with the sign dropped, 4,200 mV
        // becomes 4.2 V, and 315 tenths of a degree becomes 31.5°C.
        setBattery(level = 45, current = -1_500_000, voltage = 4200, temp = 315)
        assertEquals(listOf(45, 1500), read().let { listOf(it.level, it.currentMa) })
        assertEquals(listOf(4.2, 31.5), read().let { listOf(it.voltageV, it.tempC) })
        // Small magnitudes are taken as already in the final unit: 19,999 stays 19,999 mA and 4
        // stays 4.0 V, so the unit is judged by size.
        setBattery(current = 19_999, voltage = 4)
        assertEquals(19_999, read().currentMa)
        assertEquals(4.0, read().voltageV, 0.0)
        // The level is scaled by EXTRA_SCALE, so 45 of 50 reads as 90%.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals(90, read().level)
    }

    @Test fun normalisesChargeCounterAgainstDesignCapacity() {
        setBattery(level = 80)
        // 3,200,000 µAh gives 3,200 mAh now; divided by the 80% level, that is 4,000 mAh full,
        // while the design capacity stays at Robolectric's 1,000.
        manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_200_000)
        assertEquals(listOf(3200, 4000, 1000), read().let { listOf(it.nowMah, it.fullMah, it.designMah) })
        // 900 is small enough to be read as mAh already; 900 / 0.80 gives the 1,125 shown after
        // the slash.
        manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 900)
        assertEquals("900 / 1,125 mAh", read().capacityText)
        // setBattery resets only the current, so the counter stays 900; at level 4 no full
        // estimate is made, and fullMah is -1.
        setBattery(level = 4)
        assertEquals(-1, read().fullMah)
    }

    @Test fun readsHealthEtaAndChargerMaximum() {
        // The value set under property 10 is expected back as sohPercent; later, 150 is rejected
        // as -1.
        manager.setIntProperty(10, 87)
        // 135 minutes in milliseconds comes back as etaMin 135.
        manager.setChargeTimeRemaining(135 * 60_000L)
        setBattery(level = 50, current = 1_000_000, voltage = 4000)
        assertEquals(listOf(87L, 135L), read().let { listOf(it.sohPercent.toLong(), it.etaMin) })
        manager.setIntProperty(10, 150)
        assertEquals(-1, read().sohPercent)
        // The charger's maximum (µA × µV) counts only when it is not below the observed 4 W.
        assertEquals(listOf("4 W / 27 W", "4 W / ~4 W"), listOf(3_000_000 to 9_000_000, 500_000 to 5_000_000).map {
            // This broadcast replaces the sticky extras, but the current property stays at
            // 1,000,000 µA, so the observed power is 1,000 mA × 4.0 V = 4 W; 3 A × 9 V = 27 W is
            // kept as the maximum, while 0.5 A × 5 V = 2.5 W falls below 4 W, so the maximum
            // becomes the estimated ~4 W.
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                .putExtra("max_charging_current", it.first).putExtra("max_charging_voltage", it.second))
            read().powerRatioText
        })
    }

    // Plugged codes map to names; 16 matches none and reads Unknown.
    @Test fun plugAndStatusNames() {
        assertEquals(listOf("Not plugged", "Wall Charger", "USB", "Wireless", "Dock", "Unknown"),
            listOf(0, 3, 2, 4, 8, 16).map { sample.copy(plugged = it).plugName })
        // Unplugged outranks full, full outranks charging, and plugged but not charging reads Not
        // charging.
        assertEquals(listOf("Discharging", "Full", "Charging", "Not charging"), listOf(
            sample.copy(plugged = 0, full = true), sample.copy(full = true), sample, sample.copy(charging = false)
        ).map { it.statusName })
    }

    @Test fun speedProtocolAndEtaBands() {
        // At 4.0 V: 1,249 mA is just under 5 W, 1,250 mA is 5 W, 3,750 mA 15 W, 6,250 mA 25 W.
        assertEquals(listOf("Slow", "Normal", "Fast", "Super Fast"),
            listOf(1249, 1250, 3750, 6250).map { sample.copy(currentMa = it).speedLabel })
        // The protocol switches at the same 15 W point as Fast: 3,749 mA × 4.0 V is just under it,
        // and 3,750 mA is exactly 15 W.
        assertEquals(listOf("Standard Charging", "Fast Charging"),
            listOf(3749, 3750).map { sample.copy(currentMa = it).protocol })
        // Speed, protocol and ETA are all dashes whenever the battery is not charging, whatever
        // the current.
        assertEquals(listOf("—", "—", "—"), sample.copy(charging = false).let { listOf(it.speedLabel, it.protocol, it.etaText) })
        // 125 min shows as ~2h 05m, anything under an hour shows in minutes, and 0 gives a dash,
        // like the -1 default.
        assertEquals(listOf("~2h 05m", "~45 min", "—"), listOf(125L, 45L, 0L).map { sample.copy(etaMin = it).etaText })
    }

    @Test fun powerRatioAndFraction() {
        // Power is 2,000 mA × 4.0 V = 8 W; the ~ marks an estimated maximum, and with maxW 0 only
        // the power is shown.
        assertEquals("8 W / ~10 W", sample.copy(maxW = 10.0, maxIsEstimate = true).powerRatioText)
        assertEquals("8 W / 10 W", sample.copy(maxW = 10.0).powerRatioText)
        assertEquals("8 W", sample.powerRatioText)
        // The fraction is power over maximum: 8 / 10 = 0.8, 8 / 4 is capped at 1, and it is 0 when
        // not charging.
        assertEquals(listOf(0.8f, 1f, 0f), listOf(sample.copy(maxW = 10.0), sample.copy(maxW = 4.0),
            sample.copy(maxW = 10.0, charging = false)).map { it.powerFraction })
        // 2,000 mA / 3,600 s = 0.556 mAh/s, and 2,000 / 60 = 33.3 mAh/min, both rounded.
        assertEquals("0.56 mAh/s  (33 mAh/min)", sample.chargeRateText)
    }

    @Test fun capacityAndHealth() {
        // With both known it shows now / full, with one known it shows that one alone, design is
        // the fallback, and N/A appears when none is known.
        assertEquals(listOf("3,100 / 5,000 mAh", "3,100 mAh", "5,000 mAh", "4,800 mAh", "N/A"), listOf(
            sample.copy(nowMah = 3100, fullMah = 5000), sample.copy(nowMah = 3100), sample.copy(fullMah = 5000),
            sample.copy(designMah = 4800), sample
        ).map { it.capacityText })
        // A reported sohPercent wins; otherwise it is full over design, 4,200 / 5,000 = 84%,
        // capped at 100% for 5,200; without design it is N/A.
        assertEquals(listOf("90%", "84%", "100%", "N/A"), listOf(
            sample.copy(sohPercent = 90, fullMah = 4200, designMah = 5000), sample.copy(fullMah = 4200, designMah = 5000),
            sample.copy(fullMah = 5200, designMah = 5000), sample.copy(fullMah = 4200)
        ).map { it.capacityHealthText })
        // The cycles row shows N/A for -1 and the count otherwise.
        assertEquals(listOf("N/A", "312"), listOf(-1, 312).map { c -> sample.copy(cycles = c).batteryRows().toMap()["Charge cycles"] })
    }

    @Test fun sessionRows() {
        // Moves the clock two hours on, so now minus up to 3,725,000 ms below is still after time
        // 0.
        later(Duration.ofHours(2))
        val now = ShadowSystem.currentTimeMillis()
        // The session began 15 minutes ago at 41%; at level 50 the gain is +9%.
        val session = sample.copy(sessionStartMs = now - 900_000, sessionStartLevel = 41, sessionPeakW = 12.34)
        assertEquals("+9%", session.sessionGainText)
        // The counters are used when both are known: 3,100 - 2,500 = 600; otherwise it is 9% of
        // fullMah 5,000 = 450, and at 39% it is -2% of 5,000 = -100.
        assertEquals("+9%  •  +600 mAh", session.copy(nowMah = 3100, sessionStartMah = 2500).sessionGainText)
        assertEquals("+9%  •  +450 mAh", session.copy(fullMah = 5000).sessionGainText)
        assertEquals("-2%  •  -100 mAh", session.copy(level = 39, fullMah = 5000).sessionGainText)
        // 900,000 ms is 15m 00s; 3,725,000 ms is 62 min 5 s, shown in hours and minutes as 1h 02m.
        assertEquals("15m 00s  (41% → 50%)", session.sessionTimeText)
        assertEquals("1h 02m  (41% → 50%)", session.copy(sessionStartMs = now - 3_725_000).sessionTimeText)
        // 9% over 15 minutes is 0.60 %/min and 36 %/h; under a minute, here 59 s, no rate is
        // given.
        assertEquals("+0.60 %/min  (+36 %/h)", session.measuredSpeedText)
        assertEquals("measuring…", session.copy(sessionStartMs = now - 59_000).measuredSpeedText)
        // The peak of 12.34 W is shown to one decimal.
        assertEquals("12.3 W", session.sessionPeakText)
        // When unplugged, every session row is a dash even with the session fields set.
        assertEquals(listOf("—", "—", "—", "—"), session.copy(plugged = 0).let {
            listOf(it.sessionGainText, it.sessionTimeText, it.measuredSpeedText, it.sessionPeakText) })
    }
}
