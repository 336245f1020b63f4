/*
 * Draws a calculator display as a grid of LEDs and renders text into it with a built-in 5×7 bitmap
 * font. Size changes and dot-size requests go through recalculateMetrics, which sets colsTotal and
 * gridRows. setText and setSplitText then build a boolean matrix, right-aligned in that grid,
 * through calculateMatrix and renderTextInto, and updateMatrix fades the changed cells from the
 * old matrix to the new one on a main-thread frame loop. When text is wider than the grid, a
 * separate virtual buffer holds the whole line, and onDraw shows a colsTotal-wide window of it at
 * scrollPositionCols. That window is moved by an endless automatic animator, by drags or by
 * flings. Once laid out, onDraw paints the unlit grid first, then lit cells from either the
 * virtual buffer or currentLit, with corner cells masked to give rounded corners.
 */
package com.telnonor.neocalc.led

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import com.telnonor.neocalc.R
import kotlin.random.Random

/**
 * Same strings as the pixel style values stored by SettingsActivity; rendering itself is chosen by
 * the PixelStyle enum in pixelStyle.
 */
const val MATRIX_STYLE_DOTTED = "dotted"
const val MATRIX_STYLE_NP3 = "np3"

class LEDMatrixView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Paints: onPaint will be set from resources so it follows dynamic color / night mode
    private val onPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Both paints get their colors only from updateColors, which the init block calls once these
     * properties exist.
     */
    private val offPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // update colors from resources (call after paints created or on night-mode change)
    private fun updateColors() {
        onPaint.color = ContextCompat.getColor(context, R.color.led_on)
        offPaint.color = ContextCompat.getColor(context, R.color.led_off)
    }

    // Reusable rect for pixel drawing to avoid allocations in onDraw (used for NP3 style)
    private val rectF = RectF()
    
    // Current pixel rendering style
    var pixelStyle: PixelStyle = PixelStyle.DOTTED
        set(value) {
            // Redraws only on an actual change; assigning the same style does nothing.
            if (field != value) {
                field = value
                invalidate()
            }
        }

    // Font glyph size: `charRows` is the glyph height, `colsPerChar` the glyph width.
    private val charRows = 7
    /**
     * Every font row is a 5-bit int read from bit 4 (leftmost column) down to bit 0; colsPerChar +
     * 1 = 6 is the advance of a normal character.
     */
    private val colsPerChar = 5
    // Calculated at runtime from view size & requested pitch
    private var dotRadius = 8f
    /**
     * Placeholders until recalculateMetrics runs; after that dotSpacing is 0.36 × dotRadius, and
     * together they set onDraw's cell step.
     */
    private var dotSpacing = 8f

    // Auto-calculated grid dims
    private var colsTotal = 0
    /**
     * Zero until the first size change; updateMatrix, startScrolling, ensureVirtualLitReady and
     * onDraw return early or defer their work while either is zero.
     */
    private var gridRows = 0

    // Stored line buffer
    private var textToRender: String = "0"
    
    // For split mode: remember top and bottom line contents separately
    private var splitTop: String = ""
    /**
     * In split mode two right-aligned lines are drawn, and textToRender holds "top|bottom", so
     * changing either line alters the comparison key.
     */
    private var splitBottom: String = ""
    private var isSplitMode = false
    
    // Matrix buffer (logical mapping kept simple: renderer will sample this buffer)
    private var currentLit: Array<BooleanArray>? = null // logical LED matrix

    // Animation fields
    private var targetLit: Array<BooleanArray>? = null
    
    // Per-pixel animation state
    private data class PixelAnim(val row: Int, val col: Int, val delay: Long, var alpha: Float = 0f)
    // single expand-phase animator
    private var bitExpansionAnimator: android.animation.ValueAnimator? = null
    /**
     * One entry per changed cell of the running transition. onDraw looks a cell up here to scale
     * its alpha, and the list is emptied when the transition ends.
     */
    private val pixelAnimations = mutableListOf<PixelAnim>()
    // Timing parameters
    private var isExpanding = true
    // Raw milliseconds per column for scroll/auto-start timing
    private var msPerColumnShift = 150L
    /**
     * Each changed cell fades over 120 ms and starts 3 ms after the one before it in shuffled
     * order, so 40 changed cells take 120 + 40 × 3 = 240 ms in total.
     */
    private val BIT_EXPANSION_DURATION = 120L
    private val PIXEL_DELAY_MS = 3L
    // Pixels of drag per column step; recomputed from the dot size in recalculateMetrics.
    private var pixelsPerColumn = 1f
    // Manual scrolling support
    private val scroller = OverScroller(context, DecelerateInterpolator())
    /**
     * Whole-line matrix used while scrolling, at least colsTotal wide. virtualContentWidth is the
     * text's own width in columns, and the scroll range runs from 0 to virtualContentWidth −
     * colsTotal, clamped at 0.
     */
    private var virtualLit: Array<BooleanArray>? = null
    private var virtualContentWidth: Int = 0
    private var accumulatedScrollPixels = 0f
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Stops any fling or automatic pass, so a touch freezes the window where it is.
            // Returning true is what makes the detector deliver the scroll and fling events that
            // follow.
            scroller.forceFinished(true)
            scrollAnimator?.cancel()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Builds the virtual buffer on first use; setting isScrolling makes onDraw switch from
            // currentLit to the scrolled window.
            if (!ensureVirtualLitReady()) return false
            isManualDragging = true
            isScrolling = true
            if (virtualLit == null) return false
            // distanceX is the previous X minus the current X, so subtracting it adds the finger's
            // movement and a rightward drag grows the sum.
            accumulatedScrollPixels -= distanceX
            // Convert accumulated drag pixels into whole column steps
            val deltaCols = (accumulatedScrollPixels / pixelsPerColumn).toInt()
            if (deltaCols != 0) {
                val maxScroll = maxOf(0, virtualContentWidth - colsTotal)
                // A rightward drag lowers the position and shows earlier columns; the clamp stops
                // at the first column and at the right end of the text.
                scrollPositionCols = (scrollPositionCols - deltaCols).coerceIn(0, maxScroll)
                accumulatedScrollPixels -= deltaCols * pixelsPerColumn
                invalidate()
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (!ensureVirtualLitReady()) return false
            if (virtualLit == null) return false
            val maxScroll = maxOf(0, virtualContentWidth - colsTotal)
            accumulatedScrollPixels = 0f
            // The scroller works in column units. It starts at the current column, its velocity is
            // px/s divided by pixelsPerColumn, and its bounds are 0 to maxScroll.
            scroller.fling(scrollPositionCols, 0, (velocityX / pixelsPerColumn).toInt(), 0, 0, maxScroll, 0, 0)
            // The scroller only computes positions; startFlingAnimation polls it on each frame.
            startFlingAnimation(maxScroll)
            return true
        }
    })

    // Automatic scrolling state (from UI to decide and animate)
    private var isScrolling = false
    /**
     * Index of the first virtual column shown at the grid's left edge: maxScroll shows the right
     * end of the text, 0 its start.
     */
    private var scrollPositionCols: Int = 0
    /**
     * Drives either the endless automatic pass or, after a fling, the frame loop that reads the
     * scroller. Each start cancels the previous animator, so only one runs at a time.
     */
    private var scrollAnimator: android.animation.ValueAnimator? = null
    /**
     * Cleared on ACTION_UP or ACTION_CANCEL while isScrolling stays set, so the dragged window
     * stays on screen.
     */
    private var isManualDragging = false // Track if actively dragging
    private var dragStartX = 0f // Track initial touch X position
    private var dragStartScrollPos = 0 // Track scroll position at drag start

    // For target sizing: remember the desired dot radius (in px) and minimum rows
    private var targetDotRadius: Float = 6f // 6.0f = 12px diameter
    /**
     * Lower bound on gridRows, never less than charRows, so one full glyph band always fits
     * vertically.
     */
    private var minRows: Int = charRows

    // Simple bitmap font (rows of 5 bits from left to right)
    private val font: Map<Char, Array<Int>> = mapOf(
        '0' to arrayOf(0b01110, 0b10001, 0b10011, 0b10101, 0b11001, 0b10001, 0b01110),
        '1' to arrayOf(0b00100, 0b01100, 0b00100, 0b00100, 0b00100, 0b00100, 0b01110),
        '2' to arrayOf(0b01110, 0b10001, 0b00001, 0b00010, 0b00100, 0b01000, 0b11111),
        '3' to arrayOf(0b01110, 0b10001, 0b00001, 0b00110, 0b00001, 0b10001, 0b01110),
        '4' to arrayOf(0b00010, 0b00110, 0b01010, 0b10010, 0b11111, 0b00010, 0b00010),
        '5' to arrayOf(0b11111, 0b10000, 0b11110, 0b00001, 0b00001, 0b10001, 0b01110),
        '6' to arrayOf(0b00110, 0b01000, 0b10000, 0b11110, 0b10001, 0b10001, 0b01110),
        '7' to arrayOf(0b11111, 0b00001, 0b00010, 0b00100, 0b01000, 0b01000, 0b01000),
        '8' to arrayOf(0b01110, 0b10001, 0b10001, 0b01110, 0b10001, 0b10001, 0b01110),
        '9' to arrayOf(0b01110, 0b10001, 0b10001, 0b01111, 0b00001, 0b00010, 0b01100),
        '-' to arrayOf(0b00000, 0b00000, 0b00000, 0b11111, 0b00000, 0b00000, 0b00000),
        '.' to arrayOf(0b00000, 0b00000, 0b00000, 0b00000, 0b00000, 0b00000, 0b10000),
        '%' to arrayOf(0b10011, 0b10110, 0b01000, 0b00100, 0b00010, 0b01101, 0b11001),
        '+' to arrayOf(0b00000, 0b00100, 0b00100, 0b11111, 0b00100, 0b00100, 0b00000),
        ' ' to arrayOf(0,0,0,0,0,0,0),
        '(' to arrayOf(0b00010,0b00100,0b01000,0b01000,0b01000,0b00100,0b00010),
        ')' to arrayOf(0b01000,0b00100,0b00010,0b00010,0b00010,0b00100,0b01000),

        // Operators and function glyphs
        '×' to arrayOf(0b00000, 0b10001, 0b01010, 0b00100, 0b01010, 0b10001, 0b00000),
        'x' to arrayOf(0b00000, 0b10001, 0b01010, 0b00100, 0b01010, 0b10001, 0b00000), // Support ASCII x
        'X' to arrayOf(0b00000, 0b10001, 0b01010, 0b00100, 0b01010, 0b10001, 0b00000), // Support ASCII X
        '÷' to arrayOf(0b00000, 0b00100, 0b00000, 0b11111, 0b00000, 0b00100, 0b00000),
        '/' to arrayOf(0b00000, 0b00010, 0b00010, 0b00100, 0b01000, 0b01000, 0b00000),
        '*' to arrayOf(0b00000, 0b10001, 0b01010, 0b00100, 0b01010, 0b10001, 0b00000), // Support ASCII *
        '√' to arrayOf(0b00000, 0b00001, 0b00010, 0b10100, 0b01000, 0b00100, 0b00010),
        'π' to arrayOf(0b00000, 0b11111, 0b01010, 0b01010, 0b01010, 0b01010, 0b00000),
        '^' to arrayOf(0b00100, 0b01010, 0b10001, 0b00000, 0b00000, 0b00000, 0b00000),
        '!' to arrayOf(0b00100, 0b00100, 0b00100, 0b00100, 0b00100, 0b00000, 0b00100),

        // Additional letters
        's' to arrayOf(0,0,0b01110,0b10000,0b01110,0b00001,0b11110),
        'i' to arrayOf(0b00100,0,0b01100,0b00100,0b00100,0b00100,0b01110),
        'n' to arrayOf(0,0,0b10110,0b11001,0b10001,0b10001,0b10001),
        'c' to arrayOf(0,0,0b01110,0b10000,0b10000,0b10000,0b01110),
        'o' to arrayOf(0,0,0b01110,0b10001,0b10001,0b10001,0b01110),
        'r' to arrayOf(0,0,0b10110,0b11001,0b10000,0b10000,0b10000),
        'I' to arrayOf(0b01110,0b00100,0b00100,0b00100,0b00100,0b00100,0b01110),
        't' to arrayOf(0b00100,0b00100,0b01110,0b00100,0b00100,0b00100,0b00011),
        'a' to arrayOf(0,0,0b01110,0b00001,0b01111,0b10001,0b01111),
        'l' to arrayOf(0b01100,0b00100,0b00100,0b00100,0b00100,0b00100,0b01110),
        'g' to arrayOf(0,0,0b01111,0b10001,0b01111,0b00001,0b01110),
        ',' to arrayOf(0,0,0,0,0,0b10000,0b10000), // comma: bottom rows only
        // Additional letters
        'E' to arrayOf(0b11111,0b10000,0b10000,0b11110,0b10000,0b10000,0b11111),
        'e' to arrayOf(0,0b01110,0b10001,0b11111,0b10000,0b01110,0),
        'f' to arrayOf(0b00110,0b01000,0b11110,0b01000,0b01000,0b01000,0b01000),
        'y' to arrayOf(0,0,0b10001,0b10001,0b01110,0b00100,0b01100),
    )

    // Only these characters should vertically fill the entire logical charRows height.
    // Digits are also included; everything else skips the top and bottom glyph rows.
    private val fullHeightChars: Set<Char> = setOf(
        '(', ')', '%', '×', '÷', '+', '-', '*', '/', 'x', 'X', '.', ',',
        '√', 'π', '^', '!',
        's', 'i', 'n', 'c', 'o', 't', 'a', 'l', 'g', 'E', 'e', 'r', 'I', 'f', 'y',
    )

    // ---- public controls ----

    fun setGridSize(cols: Int, rows: Int) {
        // Inverts the geometry of recalculateMetrics: with 8 px padding and gaps of 0.36 × radius,
        // n dots need 2n + 0.36(n − 1) radii. A 1080×300 view asked for 60×16 gets radius
        // min(1064/141.24, 284/37.4) ≈ 7.53, which recalculateMetrics turns back into 60 columns
        // and 16 rows.
        val w = width; val h = height
        // Before layout the call does nothing at all.
        if (w > 0 && h > 0) {
            val availW = (w.toFloat() - 2f * 8f)
            val availH = (h.toFloat() - 2f * 8f)
            val r1 = (availW / (2f * cols + 0.36f * (cols - 1).toFloat()))
            val r2 = (availH / (2f * rows + 0.36f * (rows - 1).toFloat()))
            targetDotRadius = minOf(r1, r2).coerceIn(2f, 40f)
            minRows = rows.coerceAtLeast(charRows)
            recalculateMetrics(w.toFloat(), h.toFloat())
            updateMatrix(textToRender, textToRender)
            invalidate()
        }
    }

    fun setText(s: String) {
        // A split display always switches back to one line even if the string is unchanged;
        // otherwise an equal string is ignored.
        if (isSplitMode || s != textToRender) {
            isSplitMode = false
            val old = textToRender; textToRender = s
            // An active scroll or drag is dropped, so the new text appears still and
            // right-aligned.
            if (isScrolling || isManualDragging) resetScrollPosition()
            updateMatrix(old, s)
        }
    }

    fun setSplitText(top: String, bottom: String) {
        // Joining the lines makes a single comparison key, so a change in either line counts. A
        // top line that itself contains | would be split at that bar when calculateMatrix parses
        // the key.
        val combinedText = "$top|$bottom" // Use special separator for comparison
        if (!isSplitMode || textToRender != combinedText) {
            isSplitMode = true
            splitTop = top
            splitBottom = bottom
            val old = textToRender; textToRender = combinedText
            if (isScrolling || isManualDragging) resetScrollPosition()
            updateMatrix(old, combinedText)
        }
    }

    // Set how large each dot should be (radius in px). This updates matrix metrics
    // immediately when the view is already laid out.
    fun setTargetDotRadius(radius: Float, minimumRows: Int = charRows) {
        // Clamped to 2–40 px and stored even before layout, so onSizeChanged uses it for the first
        // metrics.
        targetDotRadius = radius.coerceIn(2f, 40f)
        minRows = minimumRows.coerceAtLeast(charRows)
        if (width > 0 && height > 0) {
            recalculateMetrics(width.toFloat(), height.toFloat())
            // Update matrix layout immediately when metrics change
            updateMatrix(textToRender, textToRender)
            invalidate()
        }
    }

    private fun updateMatrix(prevText: String, newText: String) {
        // Before layout there is no grid, so only a redraw is requested; onSizeChanged later
        // builds currentLit directly.
        if (colsTotal <= 0 || gridRows <= 0) {
            // Not laid out yet; onSizeChanged computes the matrix once sized.
            invalidate(); if (isScrolling) rebuildVirtualForScroll(); return
        }
        // The displayed matrix is the starting point; only when there is none is the previous text
        // rendered to stand in for it.
        val oldMatrix = currentLit ?: calculateMatrix(prevText, !isSplitMode)
        val newMatrix = calculateMatrix()
        var oldLitCount = 0
        for (row in oldMatrix) {
            for (cell in row) {
                if (cell) oldLitCount++
            }
        }
        
        var newLitCount = 0
        for (row in newMatrix) {
            for (cell in row) {
                if (cell) newLitCount++
            }
        }

        // Sets the direction of the whole transition: if more cells end lit than started, every
        // changed cell ramps its alpha 0→1, otherwise 1→0.
        isExpanding = newLitCount > oldLitCount
        targetLit = newMatrix

        // --- Clear any previous animation state ---
        currentLit = oldMatrix.map { it.clone() }.toTypedArray()
        pixelAnimations.clear()
        val diffs = mutableListOf<Pair<Int, Int>>()
        for (r in 0 until gridRows) {
            for (c in 0 until colsTotal) {
                if (oldMatrix[r][c] != newMatrix[r][c]) diffs.add(r to c)
            }
        }
        if (diffs.isNotEmpty()) {  // Only proceed with animation if there are actual changes
            // Shuffling sets the random order in which cells switch; position i in the list gives
            // a start delay of i × 3 ms.
            diffs.shuffle(Random(System.currentTimeMillis()))
            for (i in diffs.indices) {
                val (r, c) = diffs[i]
                val baseDelay = i * PIXEL_DELAY_MS
                val initialAlpha = if (isExpanding) 0f else 1f
                pixelAnimations.add(PixelAnim(r, c, baseDelay, initialAlpha))
            }
            bitExpansionAnimator?.cancel()
            // Ends when the last cell finishes: 25 changed cells give 120 + 25 × 3 = 195 ms.
            val totalDuration = BIT_EXPANSION_DURATION + diffs.size * PIXEL_DELAY_MS
            val handler = Handler(Looper.getMainLooper())
            val animStartTime = System.currentTimeMillis()
            // Frame loop on the main looper, reposted every 16 ms. Each pass recomputes every
            // cell's alpha from wall-clock time and copies a cell's target value into currentLit
            // once its own fade is complete.
            val animationRunnable = object : Runnable {
                override fun run() {
                    val elapsed = System.currentTimeMillis() - animStartTime
                    val progress = (elapsed.toFloat() / totalDuration).coerceIn(0f, 1f)
                    pixelAnimations.forEach { pixel ->
                        val pixelElapsed = elapsed - pixel.delay
                        if (pixelElapsed >= 0) {
                            val pixelProgress = (pixelElapsed.toFloat() / BIT_EXPANSION_DURATION)
                                .coerceIn(0f, 1f)
                            pixel.alpha = if (isExpanding) pixelProgress else 1f - pixelProgress
                            if (pixelProgress >= 1f) {
                                currentLit?.get(pixel.row)?.set(pixel.col, targetLit?.get(pixel.row)?.get(pixel.col) ?: false)
                            }
                        }
                    }
                    invalidate()
                    if (progress < 1f) {
                        handler.postDelayed(this, 16)
                    } else {
                        // Final frame: the whole target is copied into currentLit, the per-cell
                        // list is cleared and bitExpansionAnimator is nulled, which onDraw checks
                        // before drawing fading cells.
                        currentLit = targetLit?.map { it.clone() }?.toTypedArray()
                        pixelAnimations.clear()
                        bitExpansionAnimator = null
                        invalidate()
                    }
                }
            }
            // This ValueAnimator is not started here; kept in bitExpansionAnimator, it marks that
            // a transition is in progress.
            val animator = android.animation.ValueAnimator()
            animator.addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    handler.removeCallbacks(animationRunnable)
                }
            })
            bitExpansionAnimator = animator
            handler.post(animationRunnable)
        } else {
            // If no diffs at all, set displayed to target instantly
            currentLit = newMatrix
            invalidate()
        }
        // If text content changed while scrolling, rebuild the virtual buffer
        if (isScrolling) rebuildVirtualForScroll()
    }

    /**
     * With no arguments it uses the current mode and text. commonStr and single let updateMatrix
     * render the previous text instead, and single = true forces the one-line layout.
     */
    private fun calculateMatrix(commonStr: String? = null, single: Boolean? = null): Array<BooleanArray> {
        val newMatrix = Array(gridRows) { BooleanArray(colsTotal) }
        // Decide mode
        val splitMode = if (single != null) !single else isSplitMode
        if (!splitMode) {
            val content = commonStr ?: textToRender
            // Centers the 7-row band: with 20 rows it starts at (20 − 7) / 2 = 6 and fills rows 6
            // to 12.
            val startRow = (gridRows - charRows) / 2
            renderTextInto(newMatrix, content, startRow)
        } else {
            // If a combined split string is provided (top|bottom), honor that for animation
            val (t, b) = if (commonStr != null && commonStr.contains("|")) {
                val parts = commonStr.split("|", limit = 2)
                parts[0] to if (parts.size > 1) parts[1] else ""
            } else {
                splitTop to splitBottom
            }
            // Centers each line on a third of the height: with 20 rows the top band starts at 20/3
            // − 3 = 3 and the bottom at 40/3 − 3 = 10, so rows 3–9 and 10–16 touch without
            // overlapping.
            val topStart = (gridRows / 3) - (charRows / 2)
            renderTextInto(newMatrix, t, topStart)
            val bottomStart = ((gridRows * 2) / 3) - (charRows / 2)
            renderTextInto(newMatrix, b, bottomStart)
        }
        return newMatrix
    }

    /**
     * Columns a character takes, including its trailing blank column: '.' and ',' use 2, and every
     * other character, unknown ones included, uses 6.
     */
    private fun getCharAdvance(char: Char): Int {
        return when (char) {
            ',', '.' -> 2  // commas and periods get width 1 + 1 spacing = 2
            else -> colsPerChar + 1  // regular characters get width 5 + 1 spacing = 6
        }
    }

    private fun renderTextInto(matrix: Array<BooleanArray>, text: String, startRow: Int) {
        if (text.isEmpty()) return
        var totalWidth = 0
        for (c in text) totalWidth += getCharAdvance(c)
        // Right-aligns the text: "12.5" needs 6 + 6 + 2 + 6 = 20 columns, so in a 75-column grid
        // it starts at column 55. Text wider than the grid starts at a negative column, and its
        // left part is clipped by the range checks.
        var currentStartCol = colsTotal - totalWidth
        for (char in text) {
            // Characters missing from the font draw as blank space but still advance by their
            // normal width.
            val glyph = font[char] ?: font[' '] ?: arrayOf(0, 0, 0, 0, 0, 0, 0)
            val advance = getCharAdvance(char)
            val glyphWidth = if (char == '.' || char == ',') 1 else colsPerChar
            val renderFullGlyph = char.isDigit() || fullHeightChars.contains(char)
            if (renderFullGlyph) {
                // Render full charRows
                for (r in 0 until charRows) {
                    val bits = if (r < glyph.size) glyph[r] else 0
                    for (cx in 0 until glyphWidth) {
                        // Bit 4 is the leftmost column, so for a row of 0b10001 only the first and
                        // fifth columns light.
                        val bitPos = colsPerChar - 1 - cx
                        val bit = (bits shr bitPos) and 1
                        val col = currentStartCol + cx
                        val row = startRow + r
                        // Both on and off bits are written, so each glyph fully overwrites its
                        // cells instead of merging with what is already there.
                        if (col in 0 until colsTotal && row in 0 until gridRows) matrix[row][col] = (bit == 1)
                    }
                }
            } else {
                // Render rows 1 to charRows-2 (skip top and bottom rows)
                for (r in 0 until charRows-2) {
                    val bits = if (r+1 < glyph.size) glyph[r+1] else 0
                    for (cx in 0 until glyphWidth) {
                        val bitPos = colsPerChar - 1 - cx
                        val bit = (bits shr bitPos) and 1
                        val col = currentStartCol + cx
                        val row = startRow + 1 + r  // Start from row+1
                        if (col in 0 until colsTotal && row in 0 until gridRows) matrix[row][col] = (bit == 1)
                    }
                }
            }
            currentStartCol += advance
        }
    }

    // ------------------------
    // Simple auto-scrolling API
    // ------------------------
    fun startScrolling() {
        // Returns if an automatic pass is already running; a manual scroll state does not block a
        // restart.
        if (isScrolling && !isManualDragging) return
        if (colsTotal <= 0 || gridRows <= 0) return

        // Reset manual drag state
        isManualDragging = false

        // Stop any manual scroll in progress
        scroller.forceFinished(true)

        // Ensure a fresh virtual buffer for the current text
        rebuildVirtualForScroll()
        if (virtualLit == null || virtualContentWidth <= 0) return

        val maxScroll = maxOf(0, virtualContentWidth - colsTotal)
        // Text that fits the grid does not scroll.
        if (maxScroll <= 0) return

        isScrolling = true
        // The pass starts at the right end, showing the last characters, then runs to column 0 and
        // back forever.
        scrollPositionCols = maxScroll

        // Animate a loop using ValueAnimator (ping-pong) that updates one column per tick
        scrollAnimator?.cancel()
        // duration of one pass scales with the content width at msPerColumnShift per column
        val totalDurationMs = virtualContentWidth * msPerColumnShift

        // Each leg lasts virtualContentWidth × 150 ms, not maxScroll × 150 ms: a 100-column line
        // on a 75-column grid moves 25 columns in 15 s.
        scrollAnimator = android.animation.ValueAnimator.ofInt(maxScroll, 0).apply {
            duration = totalDurationMs
            repeatCount = android.animation.ValueAnimator.INFINITE
            repeatMode = android.animation.ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                scrollPositionCols = it.animatedValue as Int
                // Draw virtual window
                invalidate()
            }
            start()
        }
    }

    /**
     * Returns to the still currentLit display and drops the virtual buffer, so the next scroll
     * rebuilds it.
     */
    fun stopScrolling() {
        // Reset both manual and automatic scrolling state
        if (!isScrolling && !isManualDragging) return

        scrollAnimator?.cancel(); scrollAnimator = null
        scroller.forceFinished(true)

        isScrolling = false
        isManualDragging = false
        scrollPositionCols = 0
        accumulatedScrollPixels = 0f
        virtualLit = null
        virtualContentWidth = 0
        invalidate()
    }

    /**
     * True while a finger is dragging, or when scroll mode is on with no animator running, as
     * after a drag or fling has settled.
     */
    fun isManuallyScrolling(): Boolean = isManualDragging || (isScrolling && scrollAnimator == null)

    /**
     * Same reset as stopScrolling but without its early return, so it runs even when nothing is
     * scrolling.
     */
    fun resetScrollPosition() {
        // Reset to initial position
        scroller.forceFinished(true)
        scrollAnimator?.cancel(); scrollAnimator = null
        isManualDragging = false
        isScrolling = false
        scrollPositionCols = 0
        accumulatedScrollPixels = 0f

        // Clear virtual buffer
        virtualLit = null
        virtualContentWidth = 0
        invalidate()
    }

    private fun rebuildVirtualForScroll() {
        if (isSplitMode) {
            rebuildVirtualForSplitScroll()
        } else {
            rebuildVirtualForSingleLineScroll()
        }
    }
    
    /**
     * Lays the whole line into a matrix at least colsTotal wide, right-aligned like
     * renderTextInto, and places the window at its right end.
     */
    private fun rebuildVirtualForSingleLineScroll() {
        val text = textToRender
        if (text.isEmpty()) { virtualLit = null; return }

        var totalCols = 0
        for (c in text) totalCols += getCharAdvance(c)

        // Short text is padded on the left to the grid width, so the window never reads past the
        // buffer.
        val virtCols = maxOf(colsTotal, totalCols)
        val matrix = Array(gridRows) { BooleanArray(virtCols) }

        val startRow = (gridRows - charRows) / 2
        val startColBase = virtCols - totalCols

        var cursor = startColBase
        for (char in text) {
            val advance = getCharAdvance(char)
            placeCharAt(virtCols, matrix, char, cursor, startRow)
            cursor += advance
        }

        virtualLit = matrix
        // The text width can be less than the buffer width when the text fits the grid.
        virtualContentWidth = totalCols

        // IMPORTANT: start from the far-right content (scrollPositionCols = maxScroll)
        scrollPositionCols = maxOf(0, virtCols - colsTotal)
    }
    
    /**
     * Draws one glyph with the same rules as renderTextInto, but clips to the given buffer width
     * instead of colsTotal.
     */
    private fun placeCharAt(width: Int, matrix: Array<BooleanArray>, char: Char, startCol: Int, startRow: Int) {
        val glyph = font[char] ?: font[' '] ?: arrayOf(0, 0, 0, 0, 0, 0, 0)
        val glyphWidth = if (char == '.') 1 else colsPerChar
        val renderFull = char.isDigit() || fullHeightChars.contains(char)
        if (renderFull) {
            for (r in 0 until charRows) {
                val pattern = if (r < glyph.size) glyph[r] else 0
                for (col in 0 until glyphWidth) {
                    val bitPos = colsPerChar - 1 - col
                    val isOn = ((pattern shr bitPos) and 1) == 1
                    val c = startCol + col
                    if (c in 0 until width) {
                        val rr = startRow + r
                        if (rr in 0 until gridRows) {
                            matrix[rr][c] = isOn
                        }
                    }
                }
            }
        } else {
            for (r in 0 until charRows - 2) {
                val pattern = if (r + 1 < glyph.size) glyph[r + 1] else 0
                for (col in 0 until glyphWidth) {
                    val bitPos = colsPerChar - 1 - col
                    val isOn = ((pattern shr bitPos) and 1) == 1
                    val c = startCol + col
                    if (c in 0 until width) {
                        val rr = startRow + 1 + r
                        if (rr in 0 until gridRows) {
                            matrix[rr][c] = isOn
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Two-line version: each line is right-aligned in a buffer as wide as the longer line or the
     * grid, using the same row bands as the split layout in calculateMatrix.
     */
    private fun rebuildVirtualForSplitScroll() {
        if (splitTop.isEmpty() && splitBottom.isEmpty()) { virtualLit = null; return }
        
        var maxTextWidth = 0
        var topWidth = 0
        var bottomWidth = 0
        for (c in splitTop) topWidth += getCharAdvance(c)
        for (c in splitBottom) bottomWidth += getCharAdvance(c)
        maxTextWidth = maxOf(topWidth, bottomWidth)
        val virtCols = maxOf(colsTotal, maxTextWidth)
        val matrix = Array(gridRows) { BooleanArray(virtCols) }
        
        // Top line
        val topStartRow = (gridRows / 3) - (charRows / 2)
        val topStartCol = virtCols - topWidth
        var cursor = topStartCol
        for (char in splitTop) {
            placeSplitCharAt(virtCols, matrix, char, cursor, topStartRow)
            cursor += getCharAdvance(char)
        }
        
        // Bottom line
        val bottomStartRow = ((gridRows * 2) / 3) - (charRows / 2)
        val bottomStartCol = virtCols - bottomWidth
        cursor = bottomStartCol
        for (char in splitBottom) {
            placeSplitCharAt(virtCols, matrix, char, cursor, bottomStartRow)
            cursor += getCharAdvance(char)
        }
        
        virtualLit = matrix
        // The scroll range follows the longer line, and the shorter line moves with it.
        virtualContentWidth = maxTextWidth
        scrollPositionCols = maxOf(0, virtCols - colsTotal)
    }
    
    /**
     * Writes one glyph into the virtual buffer with the same rules as placeCharAt, at a split
     * band's start row.
     */
    private fun placeSplitCharAt(width: Int, matrix: Array<BooleanArray>, char: Char, startCol: Int, startRow: Int) {
        val glyph = font[char] ?: font[' '] ?: arrayOf(0, 0, 0, 0, 0, 0, 0)
        val glyphWidth = if (char == '.') 1 else colsPerChar
        val renderFull = char.isDigit() || fullHeightChars.contains(char)
        if (renderFull) {
            for (r in 0 until charRows) {
                val pattern = if (r < glyph.size) glyph[r] else 0
                for (col in 0 until glyphWidth) {
                    val bitPos = colsPerChar - 1 - col
                    val isOn = ((pattern shr bitPos) and 1) == 1
                    val c = startCol + col
                    if (c in 0 until width) {
                        val rr = startRow + r
                        if (rr in 0 until gridRows) {
                            matrix[rr][c] = isOn
                        }
                    }
                }
            }
        } else {
            for (r in 0 until charRows - 2) {
                val pattern = if (r + 1 < glyph.size) glyph[r + 1] else 0
                for (col in 0 until glyphWidth) {
                    val bitPos = colsPerChar - 1 - col
                    val isOn = ((pattern shr bitPos) and 1) == 1
                    val c = startCol + col
                    if (c in 0 until width) {
                        val rr = startRow + 1 + r
                        if (rr in 0 until gridRows) {
                            matrix[rr][c] = isOn
                        }
                    }
                }
            }
        }
    }

    // ------------------------
    // Size handling / metrics
    // ------------------------

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Recomputes the grid and replaces currentLit without a transition, so the first layout
        // shows the text at once.
        super.onSizeChanged(w, h, oldw, oldh)
        recalculateMetrics(w.toFloat(), h.toFloat())
        // On first layout or when size changes, ensure current matrix matches the new logical size
        if (colsTotal > 0 && gridRows > 0) {
            currentLit = calculateMatrix()
        }
    }

    /**
     * Example at 1080×300 px with radius 6: gap 2.16, unit 14.16, columns (1064 + 2.16) / 14.16 →
     * 75, rows (284 + 2.16) / 14.16 → 20. The radius is then refit to min(1064/176.64, 284/46.84)
     * ≈ 6.02, so the grid fills the width exactly.
     */
    private fun recalculateMetrics(wF: Float, hF: Float) {
        // Derive the grid geometry from targetDotRadius (in px).
        val r = targetDotRadius.coerceIn(2f, 40f) // clamp for sanity
        // Gap between dots as a fraction of the radius; setGridSize uses the same 0.36 and 8 px
        // padding, and the two must stay in step.
        val spacingFactor = 0.36f
        val s = r * spacingFactor

        val horizontalPadding = 8f
        val verticalPadding = 8f

        val availW = (wF - 2f * horizontalPadding)
        val availH = (hF - 2f * verticalPadding)

        // Width unit = diameter + spacing
        val unitW = 2f * r + s
        val unitH = 2f * r + s

        // Compute how many columns/rows can fit the available area with the target sizes.
        val newCols = ((availW + s) / unitW).toInt().coerceAtLeast(10)
        // Adding one gap to the available size allows for n dots having only n − 1 gaps. At least
        // 10 columns and minRows rows are kept, even if the dots must then shrink below the
        // target.
        val newRows = ((availH + s) / unitH).toInt().coerceAtLeast(minRows)

        // (Best-effort) recompute exact geometry (if rounding changed).
        val r1 = (availW / (2f * newCols + spacingFactor * (newCols - 1).toFloat()))
        val r2 = (availH / (2f * newRows + spacingFactor * (newRows - 1).toFloat()))
        // The refit can drop the radius below the target when the minimum counts force extra
        // cells; it is clamped to 1.5–40 px.
        val finalR = minOf(r1, r2).coerceIn(1.5f, 40f)

        dotRadius = finalR
        dotSpacing = spacingFactor * dotRadius
        colsTotal = newCols
        gridRows = newRows

        // One column step in pixels, used to turn drag distance and fling velocity into columns.
        pixelsPerColumn = (2f * dotRadius + dotSpacing)
    }

    /**
     * Returns false before layout or when there is no text to scroll.
     */
    private fun ensureVirtualLitReady(): Boolean {
        if (colsTotal <= 0 || gridRows <= 0) return false
        // Build the virtual buffer on demand
        if (virtualLit == null) {
            rebuildVirtualForScroll()
        }
        return virtualLit != null
    }

    /**
     * The scroller animates nothing itself. This 2 s animator serves as a frame clock: each frame
     * it copies the scroller's column into scrollPositionCols, and it cancels itself once the
     * scroller reports it has finished.
     */
    private fun startFlingAnimation(maxScroll: Int) {
        scrollAnimator?.cancel()
        scrollAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000L
            interpolator = LinearInterpolator()
            addUpdateListener {
                if (scroller.computeScrollOffset()) {
                    scrollPositionCols = scroller.currX.coerceIn(0, maxScroll)
                    invalidate()
                } else {
                    cancel()
                }
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    scrollAnimator = null
                }
            })
            start()
        }
    }

    /**
     * Framework hook called during drawing; while the scroller still moves, it updates the window
     * and invalidates so it is called again.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset() && virtualLit != null) {
            val maxScroll = maxOf(0, virtualContentWidth - colsTotal)
            scrollPositionCols = scroller.currX.coerceIn(0, maxScroll)
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector handles all scrolling; on lift or cancel only the drag flag drops, and the
        // view keeps the dragged window.
        val handled = gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (isManualDragging) {
                isManualDragging = false
            }
        }
        return handled || super.onTouchEvent(event)
    }

    // ------------------------
    // Drawing / animation
    // ------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn before the first layout.
        if (colsTotal <= 0) return

        // Centers the grid: the total width is colsTotal diameters plus colsTotal − 1 gaps, split
        // evenly between both sides.
        val startX = (width - (colsTotal * (2f * dotRadius) + (colsTotal - 1) * dotSpacing)) / 2f
        val startY = (height - (gridRows * (2f * dotRadius) + (gridRows - 1) * dotSpacing)) / 2f

        // Draw all dots (off background) subject to rounded mask
        for (r in 0 until gridRows) {
            for (c in 0 until colsTotal) {
                val cx = startX + c * (2f * dotRadius + dotSpacing) + dotRadius
                val cy = startY + r * (2f * dotRadius + dotSpacing) + dotRadius
                val alpha = cellMaskAlpha(c, r)
                if (alpha <= 0f) continue
                // A copy per cell, so setting its alpha does not change the shared paint.
                val p = Paint(offPaint)
                p.alpha = (alpha * 255).toInt().coerceIn(0, 255)
                drawPixel(canvas, cx, cy, dotRadius, p)
            }
        }

        // While scrolling, draw full virtual rows (ignore timeline)
        if (isScrolling) {
            // Draw from virtual buffer with rounded mask
            virtualLit?.let { vlit ->
                drawVirtualLit(canvas, vlit, startX, startY, 2f * dotRadius + dotSpacing)
                // Returns from onDraw, so while scrolling, currentLit and any running transition
                // are not drawn.
                return
            }
        }

        // Not scrolling: draw from current logical matrix
        val toDraw = currentLit ?: calculateMatrix()
        // Lit cells are drawn at the corner-mask alpha times the cell's animation alpha; a cell
        // with no entry in pixelAnimations is fully on.
        for (r in 0 until gridRows) {
            for (c in 0 until colsTotal) {
                if (toDraw[r][c]) {
                    val alpha = cellMaskAlpha(c, r)
                    if (alpha <= 0f) continue
                    val anim = pixelAnimations.firstOrNull { it.row == r && it.col == c }
                    val aAlpha = anim?.alpha ?: 1f
                    if (aAlpha <= 0f) continue
                    val p = Paint(onPaint)
                    p.alpha = (aAlpha * alpha * 255).toInt().coerceIn(0, 255)
                    val cx = startX + c * (2f * dotRadius + dotSpacing) + dotRadius
                    val cy = startY + r * (2f * dotRadius + dotSpacing) + dotRadius
                    drawPixel(canvas, cx, cy, dotRadius, p)
                }
            }
        }
        // During a shrinking transition, cells lit now but off in the target are drawn again at
        // their fading alpha.
        if (bitExpansionAnimator != null && !isExpanding) {
            // Draw fading pixels through animation alpha
            targetLit?.let { tl ->
                for (r in 0 until gridRows) for (c in 0 until colsTotal) {
                    if (tl[r][c]) continue // already drawn
                    if (currentLit?.get(r)?.get(c) != true) continue
                    val anim = pixelAnimations.firstOrNull { it.row == r && it.col == c } ?: continue
                    if (anim.alpha <= 0f) continue
                    val alpha = cellMaskAlpha(c, r)
                    if (alpha <= 0f) continue
                    val p = Paint(onPaint)
                    p.alpha = (anim.alpha * alpha * 255).toInt().coerceIn(0, 255)
                    val cx = startX + c * (2f * dotRadius + dotSpacing) + dotRadius
                    val cy = startY + r * (2f * dotRadius + dotSpacing) + dotRadius
                    drawPixel(canvas, cx, cy, dotRadius, p)
                }
            }
        }
    }

    /**
     * Shows virtual columns scrollPositionCols through scrollPositionCols + colsTotal − 1; columns
     * past the buffer's end stay dark. One paint is reused because only its alpha changes.
     */
    private fun drawVirtualLit(canvas: Canvas, vlit: Array<BooleanArray>, startX: Float, startY: Float, step: Float) {
        val p = Paint(onPaint)
        val virtSize = if (vlit.isNotEmpty()) vlit[0].size else 0
        if (virtSize <= 0) return
        for (r in 0 until gridRows) {
            for (c in 0 until colsTotal) {
                val v = scrollPositionCols + c
                if (v < virtSize && vlit[r][v]) {
                    val alpha = cellMaskAlpha(c, r)
                    if (alpha <= 0f) continue
                    p.alpha = (alpha * 255).toInt().coerceIn(0, 255)
                    val cx = startX + c * step + dotRadius
                    val cy = startY + r * step + dotRadius
                    drawPixel(canvas, cx, cy, dotRadius, p)
                }
            }
        }
    }

    // Returns alpha mask [0..1] for a cell coordinate to emulate an overlaid rounded rectangle
    private fun cellMaskAlpha(c: Int, r: Int): Float {
        // Derive a circle so approximately 5 corner cells each side get masked
        val radiusCells = 5f
        // A corner cell stays visible when its center lies within 5 cells of a point 5 cells in
        // from both edges: cell (1,1) has distance² 24.5 and shows, while (0,0) at 40.5 and (0,2)
        // at 26.5 are hidden. The result is only ever 0 or 1.
        fun insideCornerCircle(cx: Int, cy: Int, cornerX: Float, cornerY: Float): Boolean {
            val dx = cx + 0.5f - cornerX
            val dy = cy + 0.5f - cornerY
            return dx*dx + dy*dy <= (radiusCells * radiusCells)
        }
        // Top-left
        if (c < radiusCells && r < radiusCells) {
            return if (insideCornerCircle(c, r, radiusCells, radiusCells)) 1f else 0f
        }
        // Top-right
        if (c >= colsTotal - radiusCells && r < radiusCells) {
            return if (insideCornerCircle(c, r, colsTotal - radiusCells, radiusCells)) 1f else 0f
        }
        // Bottom-right
        if (c >= colsTotal - radiusCells && r >= gridRows - radiusCells) {
            return if (insideCornerCircle(c, r, colsTotal - radiusCells, gridRows - radiusCells)) 1f else 0f
        }
        // Bottom-left
        if (c < radiusCells && r >= gridRows - radiusCells) {
            return if (insideCornerCircle(c, r, radiusCells, gridRows - radiusCells)) 1f else 0f
        }
        return 1f
    }

    /**
     * Suffix of s that fits colsTotal, found by adding advances from the end: with 14 columns
     * "1234" keeps "34", since a third six-column character would need 18.
     */
    private fun visibleSubString(s: String): String {
        if (colsTotal <= 0) return s
        var remaining = colsTotal
        var startIdx = s.length
        for (i in s.indices.reversed()) {
            val adv = getCharAdvance(s[i])
            remaining -= adv
            if (remaining < 0) { startIdx = i + 1; break }
            startIdx = i
        }
        return s.substring(startIdx)
    }

    fun visibleCapacity(): Int {
        // Returns how many full characters can be displayed without overflow
        val charWidth = colsPerChar + 1 // 5 + 1 spacing = 6 columns per char
        // Counts every character as six columns, e.g. 75 / 6 = 12, so text containing '.' or ','
        // can hold more characters than this.
        return if (colsTotal > 0) colsTotal / charWidth else 0
    }

    /**
     * Uses the same advances as renderTextInto, so it is true exactly when right-aligned text
     * would be clipped on the left; it returns false before layout.
     */
    fun isOverflowing(text: String): Boolean {
        if (colsTotal <= 0) return false
        var totalWidth = 0
        for (c in text) totalWidth += getCharAdvance(c)
        return totalWidth > colsTotal
    }

    // ------------------------
    // Helpers
    // ------------------------

    private fun drawPixel(canvas: Canvas, cx: Float, cy: Float, radius: Float, paint: Paint) {
        when (pixelStyle) {
            PixelStyle.DOTTED -> {
                canvas.drawCircle(cx, cy, radius, paint)
            }
            PixelStyle.NP3 -> {
                // NP3 draws a square 1.8 × radius wide with corners of 0.15 × radius: a 6 px
                // radius gives a 10.8 px square with 0.9 px corners.
                val squareSize = radius * 0.9f
                val cornerRadius = radius * 0.15f
                rectF.set(cx - squareSize, cy - squareSize, cx + squareSize, cy + squareSize)
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)
            }
        }
    }

    // initialize from resources
    init {
        // Comes after the paint properties, and Kotlin runs initializers in declaration order, so
        // the paints exist when their colors are set.
        updateColors()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the colors so led_on and led_off follow the new configuration, such as a
        // night-mode change.
        updateColors()
        invalidate()
    }

}
