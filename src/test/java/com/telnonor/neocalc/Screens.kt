package com.telnonor.neocalc

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.telnonor.neocalc.led.LEDMatrixView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Test helpers: start a screen as the app does, click its keys, read what an LED line shows. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
    (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent))
        .setup().get()

/**
 * Runs the paused main looper's tasks due within millis; 0 runs only what is due now.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Lets work from other threads and animations land: real time passes, and the main looper runs. */
fun settle(rounds: Int) = repeat(rounds) { Thread.sleep(20); idle(20) }

/**
 * Idling after every click lets posted work land before the next key.
 */
fun Activity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick(); idle() }

fun Activity.longClick(id: Int) { findViewById<View>(id).performLongClick(); idle() }

/** The text an LED line holds ("top|bottom" in split mode). */
fun Activity.led(id: Int): String = ledField(findViewById(id), "textToRender") as String

/**
 * This reads a private field by name, so renaming the field in LEDMatrixView breaks these tests.
 */
fun ledField(view: LEDMatrixView, name: String): Any? =
    LEDMatrixView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)

fun Activity.clipboardText(): String =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

/** Opens MainActivity's popup menu and picks an item; returns the intent it started. */
fun MainActivity.pickMenu(itemId: Int): Intent {
    click(R.id.menuBtn)
    val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    return shadowOf(this).nextStartedActivity
}

/**
 * The file name must match the one the app reads its settings from.
 */
fun settings() = RuntimeEnvironment.getApplication().getSharedPreferences("neocalc_settings", Context.MODE_PRIVATE)

/**
 * AppCompat keeps each live activity's delegate in a static set and recreates them all when the
 * night mode changes; activities left over from earlier tests must not be among them.
 */
fun forgetEarlierScreens() =
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
        .get(null) as MutableCollection<*>).clear()

/** Lays a list out at a fixed size, so that its rows exist. */
fun RecyclerView.layOut(height: Int) {
    // The width is fixed at 480 px, and both dimensions are exact so the list cannot wrap its
    // content.
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, height)
}
