package com.telnonor.neocalc

import android.app.Activity
import android.os.Looper
import android.view.View
import com.telnonor.neocalc.led.LEDMatrixView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helpers: start a screen as the app does, click its keys, read what an LED line shows. */
fun <T : Activity> launch(cls: Class<T>, intent: android.content.Intent? = null): T =
    (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent))
        .setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick(); idle() }

/** The text an LED line holds ("top|bottom" in split mode). */
fun Activity.led(id: Int): String = ledField(findViewById(id), "textToRender") as String

fun ledField(view: LEDMatrixView, name: String): Any? =
    LEDMatrixView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)
