/*
 * Renders LEDMatrixView into a 400 × 160 bitmap and checks its pixels against the theme's led_on
 * colour. The context is wrapped in the app theme so the view's colours resolve. render sets the
 * pixel style and the text before layout and drawing. Grid geometry is read from private fields by
 * reflection, so a test can find where the first lit dot lies and tell the two pixel styles apart
 * by shape.
 */
package com.telnonor.neocalc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ContextThemeWrapper
import com.telnonor.neocalc.led.LEDMatrixView
import com.telnonor.neocalc.led.PixelStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LEDMatrixViewTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_NeoCalc)
    /**
     * A pixel counts as lit only when it equals this colour exactly, so blended edge pixels do not
     * count.
     */
    private val on = context.getColor(R.color.led_on)

    private fun render(style: PixelStyle, fill: (LEDMatrixView) -> Unit): Pair<LEDMatrixView, Bitmap> {
        val view = LEDMatrixView(context)
        view.pixelStyle = style
        fill(view)
        view.layout(0, 0, 400, 160)
        val bitmap = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return view to bitmap
    }

    /**
     * Rows holding at least one exactly lit pixel.
     */
    private fun litRows(bitmap: Bitmap) = (0 until bitmap.height).filter { y ->
        (0 until bitmap.width).any { x -> bitmap.getPixel(x, y) == on }
    }

    /** The pixel just inside the corner of the first lit dot: inside an NP3 square, outside a round dot. */
    private fun cornerOfFirstLitDot(view: LEDMatrixView, bitmap: Bitmap): Int {
        val lit = ledField(view, "currentLit") as Array<BooleanArray>
        val r = ledField(view, "dotRadius") as Float
        // Step is a dot's diameter plus the spacing, the distance from one dot centre to the next.
        val step = 2 * r + ledField(view, "dotSpacing") as Float
        val cols = ledField(view, "colsTotal") as Int
        val rows = ledField(view, "gridRows") as Int
        // The grid spans cols × step less the trailing gap (step − 2r), and centring splits what
        // is left; for example 10 columns with r 4 and spacing 2 give step 10, width 100 − 2 = 98
        // and startX (400 − 98) / 2 = 151.
        val startX = (view.width - (cols * step - (step - 2 * r))) / 2f
        val startY = (view.height - (rows * step - (step - 2 * r))) / 2f
        val row = lit.indexOfFirst { it.any { c -> c } }
        val col = lit[row].indexOfFirst { it }
        // Adding r reaches the dot's centre, and 0.8r more on both axes puts the point about 1.13r
        // from it (0.8 × √2), outside a round dot of radius r but inside a square of side 2r.
        return bitmap.getPixel((startX + col * step + r + 0.8f * r).toInt(), (startY + row * step + r + 0.8f * r).toInt())
    }

    @Test
    fun drawsTextInTheDottedAndNp3Styles() {
        val (dotted, dottedBitmap) = render(PixelStyle.DOTTED) { it.setText("8") }
        val (np3, np3Bitmap) = render(PixelStyle.NP3) { it.setText("8") }
        assertTrue(litRows(dottedBitmap).isNotEmpty())
        // NP3 fills the corner, so its dots are square; the dotted style leaves it dark, so its
        // dots are round.
        assertEquals(on, cornerOfFirstLitDot(np3, np3Bitmap))
        assertNotEquals(on, cornerOfFirstLitDot(dotted, dottedBitmap))
    }

    @Test
    fun drawsSplitTextOnATopAndABottomLine() {
        val (_, single) = render(PixelStyle.DOTTED) { it.setText("1") }
        val (_, split) = render(PixelStyle.DOTTED) { it.setSplitText("1", "2") }
        val rows = litRows(split)
        // Split text lights rows in both the upper and lower halves of the 160-pixel height.
        assertTrue(rows.any { it < 80 } && rows.any { it >= 80 })
        // Two lines span more rows than one.
        assertTrue(litRows(single).let { it.last() - it.first() } < rows.last() - rows.first())
    }
}
