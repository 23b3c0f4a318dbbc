package expo.modules.platemeasure

import kotlin.math.sqrt

/**
 * Chooses which rim-height hypothesis to trust. Each hypothesis keeps a buffer
 * of recent per-frame dish fits together with the camera position. Once the
 * camera has moved far enough, the hypothesis whose fit centers stay most
 * coherent wins if it clearly beats the first one; otherwise the first
 * hypothesis is kept as "assumed".
 */
class RimHeightSelector {

    companion object {
        // Candidate rim heights; index 0 is the default assumption.
        val HYPOTHESES = floatArrayOf(1.5f, 4.0f, 7.0f)
        // Samples kept per hypothesis.
        const val BUFFER = 6
        const val MIN_SAMPLES = 4
        // An alternative must have a center spread below this fraction of the
        // default's spread to be chosen.
        const val ADVANTAGE = 0.70f
        // Spread is only a valid test once the camera has moved at least this
        // far between samples.
        const val MIN_CAMERA_SPAN = 4.0f
        fun cameraSpan(b: List<Pair<DishFit, FloatArray>>): Float {
            var d = 0f
            // There are at most 15 pairs, since a buffer holds up to 6 samples.
            for (i in b.indices) for (j in i + 1 until b.size)
                d = maxOf(d, DishDetector.dist(b[i].second[0], b[i].second[1], b[j].second[0], b[j].second[1]))
            return d
        }
        fun spread(b: List<Pair<DishFit, FloatArray>>): Float {
            // Fewer than two samples give Float.MAX_VALUE, so that buffer can never win.
            if (b.size < 2) return Float.MAX_VALUE
            var cx = 0f; var cz = 0f; var a = 0f
            for ((f, _) in b) { cx += f.cx; cz += f.cz; a += f.a }
            cx /= b.size; cz /= b.size; a /= b.size
            var d = 0f; var va = 0f
            for ((f, _) in b) {
                d += DishDetector.dist(f.cx, f.cz, cx, cz)
                va += (f.a - a) * (f.a - a)
            }
            // This is the mean distance of centers from their average plus the standard deviation
            // of a; a values of 10 and 12 add 1.
            return d / b.size + sqrt(va / b.size)
        }
    }

    private val buffers = Array(HYPOTHESES.size) { ArrayList<Pair<DishFit, FloatArray>>() }

    fun reset() { for (b in buffers) b.clear() }

    /** Push one fit with its camera position for hypothesis [i]; a miss clears that buffer. */
    fun push(i: Int, fit: DishFit?, cam: FloatArray) {
        // A miss clears the buffer, so MIN_SAMPLES counts consecutive hits, and the window keeps
        // the last BUFFER fits.
        if (fit == null) { buffers[i].clear(); return }
        buffers[i].add(fit to cam)
        if (buffers[i].size > BUFFER) buffers[i].removeAt(0)
    }

    /** Best hypothesis index and how it was picked: "parallax" when an
     *  alternative's center spread beats the default's by [ADVANTAGE] after
     *  enough camera travel, otherwise the default with "assumed". */
    fun choose(): Pair<Int, String> {
        val b0 = buffers[0]
        // Only the default buffer's camera travel is tested.
        if (b0.size < MIN_SAMPLES || cameraSpan(b0) < MIN_CAMERA_SPAN) return 0 to "assumed"
        val base = spread(b0)
        var best = 0; var bestSpread = base
        for (i in 1 until HYPOTHESES.size) {
            // Only hypotheses whose fits share the default's shape compete.
            val b = buffers[i]
            if (b.size < MIN_SAMPLES) continue
            if (b[0].first.shape != b0[0].first.shape) continue
            val s = spread(b)
            if (s < bestSpread) { bestSpread = s; best = i }
        }
        // With a base spread of 10, an alternative needs a spread below 7.0 to win. Ties keep the
        // lower index.
        if (best != 0 && bestSpread < base * ADVANTAGE) return best to "parallax"
        return 0 to "assumed"
    }
}
