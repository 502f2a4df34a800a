package com.dalleto.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun showsLevel() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("0%", a.findViewById<TextView>(R.id.level).text.toString())
    }
}
