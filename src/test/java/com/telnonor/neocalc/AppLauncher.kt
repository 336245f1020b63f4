package com.telnonor.neocalc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (outside the default test run): starts MainActivity under Robolectric, lets it settle
 * and writes a PNG of its screen under target/, printing its path; then opens the currency converter
 * from the menu, with the rates from -Dneocalc.rates.url, and writes a PNG of that screen too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppLauncher {

    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(60)
        screenshot(main, "neocalc-main.png")
        // The converter is started with the intent the menu click produced, so it opens the way a
        // user reaches it.
        val converter = Robolectric.buildActivity(CurrencyConverterActivity::class.java,
            main.pickMenu(R.id.menu_converter)).setup().get()
        // The amount 100 gives a converted value to show once the rates from the property have
        // arrived.
        converter.click(R.id.btn_1, R.id.btn_0, R.id.btn_0)
        settle(60)
        screenshot(converter, "neocalc-converter.png")
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // The decor view takes its size from the qualifiers: 360dp at xhdpi (2x) gives 720 px wide
        // and 760dp gives 1520 px high.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target", name).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
