/*
 * Draws a transparent overlay in three layers on each draw pass: an animated scanning grid with a
 * sweeping band, the outline of a detected dish with a label chip, and then the tap markers with
 * their connecting line and measurement pill. Callers supply each layer through updateGrid,
 * updateDish and update, and each of these stores its data and calls invalidate. The fade-in and
 * motion timings are measured from an uptime stamp, which is set when a non-empty list first
 * arrives and cleared when an empty one arrives. onDraw never schedules another frame itself, so
 * the animations only advance while something keeps invalidating the view.
 */
package expo.modules.platemeasure

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class MarkerOverlay(context: Context) : View(context) {

    companion object {
        private val cmFmt = DecimalFormat("#.#")

        /**
         * Example: 12.26 becomes 24.52, which rounds to 25 and gives "12.5"; 12.1 becomes 24.2,
         * which rounds to 24 and gives 12.0, printed as "12". DecimalFormat uses the default
         * locale, so the decimal separator may be a comma.
         */
        fun formatCm(v: Float): String {
            // Round to nearest 0.5 then drop a trailing ".0".
            val r = Math.round(v * 2f) / 2.0
            return cmFmt.format(r)
        }
    }

    /**
     * Converts dp to pixels; every stroke width, padding and margin below is multiplied by it.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * The setter invalidates so that a pill already on screen redraws with the new unit.
     */
    var unitLabel: String = "cm"
        set(value) { field = value; invalidate() }

    private var points: List<FloatArray> = emptyList()
    private var diameter: Double? = null
    /**
     * Formats the pill value to one decimal without snapping to halves, unlike formatCm, so 12.26
     * shows as "12.3".
     */
    private val fmt = DecimalFormat("#.#")

    // Scanning-grid state.
    private var grid: List<FloatArray> = emptyList()
    /**
     * Zero means the grid is hidden. Any other value is the uptime of the first non-empty grid in
     * the current run, and elapsed animation time is measured from it.
     */
    private var gridShownAt = 0L

    // Detected-dish state — the outlined dish and its label.
    private var dish: List<FloatArray> = emptyList()
    private var dishLabel: String? = null
    private var dishShownAt = 0L

    // Theme accent — mint, shared with the tap markers.
    private fun accentColor() = Color.rgb(0, 229, 160)

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); strokeWidth = 1f * density; style = Paint.Style.STROKE
    }
    private val gridHot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); strokeWidth = 1.2f * density; style = Paint.Style.STROKE
    }
    private val sweepLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); strokeWidth = 1.5f * density
    }
    /**
     * Has no colour of its own; drawGrid assigns it a fresh gradient shader every frame.
     */
    private val sweepBand = Paint(Paint.ANTI_ALIAS_FLAG)

    // Detected dish ring — soft glow stroke under a crisp one, both accent-colored.
    private val dishGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); style = Paint.Style.STROKE
        // The wide translucent stroke is drawn first, so the thin dishLine sits on top of it as a
        // glow.
        strokeWidth = 10f * density; strokeJoin = Paint.Join.ROUND
    }
    private val dishLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); style = Paint.Style.STROKE
        strokeWidth = 2.5f * density; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused across frames and reset before each rebuild, so drawing the outline allocates no new
     * Path.
     */
    private val dishPath = Path()

    /**
     * The start stamp is kept while non-empty outlines keep arriving, so the fade-in does not
     * restart on every update. An empty outline clears it, so the next dish fades in from zero.
     */
    fun updateDish(outline: List<FloatArray>, label: String?) {
        if (outline.isEmpty()) {
            dishShownAt = 0L
        } else if (dishShownAt == 0L) {
            dishShownAt = SystemClock.uptimeMillis()
        }
        dish = outline
        dishLabel = label
        invalidate()
    }

    private fun drawDish(canvas: Canvas) {
        val d = dish
        // Outlines with fewer than 8 vertices draw nothing, not even the label.
        if (d.size < 8 || dishShownAt == 0L) return

        val e = (SystemClock.uptimeMillis() - dishShownAt) / 1000f
        // Ramps from 0 to 1 over 0.35 s; for example, at 0.175 s it is 0.5.
        val appear = (e / 0.35f).coerceIn(0f, 1f)
        // Oscillates between 0.5 and 1.0 with a 1.6 s period, and only the glow uses it.
        val pulse = 0.75f + 0.25f * sin(2f * PI.toFloat() * (e / 1.6f)) // calm breathing

        dishPath.reset()
        dishPath.moveTo(d[0][0], d[0][1])
        for (i in 1 until d.size) dishPath.lineTo(d[i][0], d[i][1])
        dishPath.close()

        // At full strength the glow's alpha peaks near 56 of 255, while the crisp line reaches
        // 242.
        dishGlow.alpha = (56.1f * appear * pulse).toInt()
        canvas.drawPath(dishPath, dishGlow)
        dishLine.alpha = (242.25f * appear).toInt()
        canvas.drawPath(dishPath, dishLine)

        // Label chip — always screen-fixed (same font size as the measurement
        // pill), anchored above the dish's top-most point and clamped on-screen.
        val label = dishLabel ?: return
        val textWidth = text.measureText(label)
        val textHeight = text.textSize
        val padX = 12f * density
        val padY = 6f * density
        val anchor = d.minByOrNull { it[1] } ?: d[0]
        val bubbleW = textWidth + padX * 2
        val bubbleH = textHeight + padY * 2
        // The inner coerceAtLeast keeps the upper bound from dropping below the lower one, which
        // would make coerceIn throw. With width 300, a 320 px chip and density 1, the upper bound
        // is -24, it is raised to 4, and left becomes 4.
        val left = (anchor[0] - bubbleW / 2f).coerceIn(
            4f * density,
            (width - bubbleW - 4f * density).coerceAtLeast(4f * density),
        )
        val top = anchor[1] - bubbleH - 10f * density
        // The top is clamped to a 4 dp margin, so a dish near the top edge pushes the chip down
        // onto it rather than off screen.
        val r = RectF(left, top.coerceAtLeast(4f * density), left + bubbleW, top.coerceAtLeast(4f * density) + bubbleH)
        // The bubble paint is shared with drawPill, so its alpha is scaled here for the fade and
        // restored to 184 below. The pill, drawn later in the same pass, therefore stays fully
        // opaque.
        bubble.alpha = (184 * appear).toInt()
        val radius = bubbleH / 2f
        canvas.drawRoundRect(r, radius, radius, bubble)
        canvas.drawRoundRect(r, radius, radius, bubbleStroke)
        canvas.drawText(
            label,
            r.left + padX,
            r.top + padY + textHeight - text.descent(),
            text,
        )
        bubble.alpha = 184
    }

    /** Grid line segments [x1, y1, x2, y2] to animate; empty hides the grid. */
    fun updateGrid(lines: List<FloatArray>) {
        if (lines.isEmpty()) {
            gridShownAt = 0L
        } else if (gridShownAt == 0L) {
            gridShownAt = SystemClock.uptimeMillis()
        }
        grid = lines
        invalidate()
    }

    private fun drawGrid(canvas: Canvas) {
        val g = grid
        if (g.isEmpty() || gridShownAt == 0L) return

        val e = (SystemClock.uptimeMillis() - gridShownAt) / 1000f
        // The grid fades in over 0.6 s.
        val appear = (e / 0.6f).coerceIn(0f, 1f)   // quick fade-in

        gridPaint.alpha = (0.30f * 255f * appear).toInt()
        for (l in g) canvas.drawLine(l[0], l[1], l[2], l[3], gridPaint)

        // A sweep band scans top → bottom; grid lines under it glow brightest.
        val period = 2.4f
        // The sweep line cycles from 0 to the full height every 2.4 s; for example, at e = 3.6 it
        // is at half the height.
        val sy = height * ((e % period) / period)
        val bandH = 110f * density
        // The band spans the 110 dp above the sweep line, so it trails behind the line as it moves
        // down.
        val top = sy - bandH

        // The gradient is rebuilt each frame because its position and alpha change. Its colours
        // run from transparent to the accent at alpha 0.22 × 255 × appear, placed at 85 % of the
        // band, and back to transparent at the line. The middle colour is built by masking off the
        // accent's alpha byte and ORing in the new one.
        sweepBand.shader = LinearGradient(
            0f, top, 0f, sy,
            intArrayOf(0, accentColor() and 0x00FFFFFF or ((0.22f * 255f * appear).toInt() shl 24), 0),
            floatArrayOf(0f, 0.85f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, top, width.toFloat(), sy, sweepBand)

        sweepLine.alpha = (0.85f * 255f * appear).toInt()
        canvas.drawLine(0f, sy, width.toFloat(), sy, sweepLine)

        // Brighten grid lines the sweep is passing over.
        val glowBand = 140f * density
        for (l in g) {
            val midY = (l[1] + l[3]) / 2f
            val d = abs(midY - sy)
            if (d < glowBand) {
                // The glow falls off linearly with the distance of a line's midpoint from the
                // sweep. For example, at 70 dp k is 0.5, giving an alpha of about 57 once the grid
                // is fully shown.
                val k = 1f - (d / glowBand)
                gridHot.alpha = (0.45f * 255f * k * appear).toInt()
                canvas.drawLine(l[0], l[1], l[2], l[3], gridHot)
            }
        }
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2.5f * density
    }
    private val lineShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(90, 0, 0, 0); strokeWidth = 5f * density; strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor(); strokeWidth = 3f * density; strokeCap = Paint.Cap.ROUND
    }
    private val bubble = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(184, 0, 0, 0); style = Paint.Style.FILL
    }
    private val bubbleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 0, 229, 160); style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 18f * density; isFakeBoldText = true
    }

    /** [cx, cy] pairs in view pixels. */
    fun update(points: List<FloatArray>, diameter: Double?) {
        this.points = points
        this.diameter = diameter
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawGrid(canvas)   // under any markers
        drawDish(canvas)
        val pts = points
        // Returning here still leaves the grid and dish drawn, since they come first.
        if (pts.isEmpty()) return

        // A connecting line appears only for exactly two points; its shadow is drawn first so it
        // sits beneath the line.
        if (pts.size == 2) {
            canvas.drawLine(pts[0][0], pts[0][1], pts[1][0], pts[1][1], lineShadow)
            canvas.drawLine(pts[0][0], pts[0][1], pts[1][0], pts[1][1], line)
        }

        // The markers are drawn after the line, so the circles cover its ends.
        val r = 9f * density
        for (p in pts) {
            canvas.drawCircle(p[0], p[1], r, fill)
            canvas.drawCircle(p[0], p[1], r, ring)
        }

        val d = diameter
        // The pill needs both exactly two points and a diameter, and it is centred on the midpoint
        // between the two points.
        if (pts.size == 2 && d != null) {
            drawPill(canvas, "${fmt.format(d)} $unitLabel", (pts[0][0] + pts[1][0]) / 2f, (pts[0][1] + pts[1][1]) / 2f)
        }
    }

    private fun drawPill(canvas: Canvas, label: String, cx: Float, cy: Float) {
        val tw = text.measureText(label)
        val th = text.textSize
        val padX = 12f * density
        val padY = 7f * density
        val bw = tw + padX * 2
        val bh = th + padY * 2
        val left = (cx - bw / 2f).coerceIn(4f * density, (width - bw - 4f * density).coerceAtLeast(4f * density))
        // The pill sits 18 dp above the midpoint. It uses the same horizontal clamp as the dish
        // chip and the same 4 dp top margin.
        val top = (cy - bh - 18f * density).coerceAtLeast(4f * density)
        val rect = RectF(left, top, left + bw, top + bh)
        val radius = bh / 2f
        canvas.drawRoundRect(rect, radius, radius, bubble)
        canvas.drawRoundRect(rect, radius, radius, bubbleStroke)
        // The baseline is placed at top + padY + textSize − descent, which roughly centres the
        // text vertically inside the pill.
        canvas.drawText(label, left + padX, top + padY + th - text.descent(), text)
    }
}
