package com.telnonor.neocalc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun keysBuildTheExpressionAndPreviewTheResult() {
        val a = launch(MainActivity::class.java)
        a.click(R.id.btn_1, R.id.btn_2, R.id.btn_add, R.id.btn_3)
        assertEquals("12+3", a.led(R.id.ledTop))
        assertEquals("15", a.led(R.id.ledBottom))
    }
}
