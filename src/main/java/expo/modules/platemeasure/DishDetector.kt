/*
 * Finds one dish outline (circle, oval or rounded rectangle) in a set of edge points and returns
 * it as a DishFit, or null. detect subsamples the points and builds candidates: a circle from
 * centre voting plus random three-point circles refined by Kasa fits, then ovals from a
 * least-squares conic and rectangles from a rotation scan. The ovals and rectangles are seeded at
 * the circle centre and at the point centroid. Every candidate is rescored by how many of 48 angle
 * bins around its centre hold enough inliers, then filtered against the exclusions list and ranked
 * with a shape bonus. The xorshift state in rng persists across calls, so repeated calls on the
 * same input can sample different point triples.
 */
package expo.modules.platemeasure

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 에지 점에서 접시 윤곽(원/타원/둥근 직사각형)을 찾는다.
 * 후보마다 각도 커버리지를 계산해 가장 잘 설명하는 도형을 고른다.
 */
class DishDetector {

    /** 먼저 감지한 접시들(거의 같은 위치·크기면 중복 후보로 제외). */
    val exclusions = ArrayList<DishFit>()

    /**
     * Xorshift state shared by every detect call on this instance; it is never reset.
     */
    private var rng: UInt = 0x9E3779B9u

    /**
     * 32-bit xorshift step with shifts 13, 17 and 5; a non-zero state stays non-zero, so the
     * generator never gets stuck at zero.
     */
    private fun nextRandom(): UInt {
        var x = rng
        x = x xor (x shl 13)
        x = x xor (x shr 17)
        x = x xor (x shl 5)
        rng = x
        return x
    }

    /**
     * Reduces the unsigned value modulo n, widened to Long so the result is never negative; n must
     * be positive, and here it is always at least 60.
     */
    private fun randomIndex(n: Int): Int = (nextRandom().toLong() and 0xFFFFFFFFL).rem(n.toLong()).toInt()

    /**
     * Returns null for fewer than 60 points or when no candidate reaches MIN_COVERAGE after
     * exclusions; circleOnly skips the oval and rectangle fits.
     */
    fun detect(input: List<EdgePoint>, circleOnly: Boolean = false): DishFit? {
        if (input.size < 60) return null
        // Even-stride subsampling caps the cost of the many coverage passes; e.g. 3000 points give
        // step 2 and indices 0, 2, …, 2998, so the index always stays below size.
        val pts = if (input.size > MAX_POINTS) {
            val step = input.size.toFloat() / MAX_POINTS
            ArrayList<EdgePoint>(MAX_POINTS).also { s ->
                for (i in 0 until MAX_POINTS) s.add(input[(i * step).toInt()])
            }
        } else input

        val candidates = mutableListOf<DishFit>()

        // 후보: 원(RANSAC) + 타원(LSQ) + 직사각형(회전 스캔)
        val circle = fitCircle(pts)
        circle?.let { candidates.add(it) }
        // The centroid of the sampled points is a second centre seed, useful when no circle is
        // found; for a partial rim it sits off the true centre.
        var sx = 0f
        var sy = 0f
        for (p in pts) {
            sx += p.px
            sy += p.py
        }
        val center = floatArrayOf(sx / pts.size, sy / pts.size)
        if (!circleOnly) {
            // Up to two centres, each giving at most one oval and one rectangle, so detect weighs
            // at most five candidates.
            for (c in listOfNotNull(circle?.let { floatArrayOf(it.cx, it.cz) }, center)) {
                fitOval(pts, c)?.let { candidates.add(it) }
                fitRect(pts, c)?.let { candidates.add(it) }
            }
        }
        // Coverage is recomputed on the full input with at least 3 hits per bin, replacing the
        // looser single-hit coverage set during fitting, so all shapes are compared on one scale.
        for (res in candidates) {
            res.coverage = when (res.shape) {
                "circle" -> coverage(input, res.cx, res.cz, MIN_BIN_HITS) {
                    circleInlier(it, res.cx, res.cz, res.a)
                }
                "oval" -> coverage(input, res.cx, res.cz, MIN_BIN_HITS) { ovalInlier(it, res) }
                else -> coverage(input, res.cx, res.cz, MIN_BIN_HITS) { rectInlier(it, res) }
            }
        }
        // 85% 커버리지 필터 — 세 도형 중 하나로도 설명 안 되는 윤곽 제외 + 이전 접시 중복 제외
        val valid = candidates.filter { it.coverage >= MIN_COVERAGE && !isExcluded(it) }
        // Ties in coverage go to the simpler shape; e.g. a circle at 0.88 scores 0.94 and beats an
        // oval at 0.90, which scores 0.93.
        var best = valid.maxByOrNull { detectScore(it) }
        // 타원이 곧 원 → 원으로 정리
        best?.let { b ->
            if (isNearCircle(b)) {
                // An oval with axis ratio under 1.1 becomes a circle of the mean size, e.g. 11 and
                // 10.5 give 10.75.
                val d = (b.a + b.b) / 2
                // The replacement circle keeps the oval's centre and coverage, with theta and
                // corner radius reset to 0.
                best = DishFit("circle", b.cx, b.cz, d, d, 0f, 0f, b.coverage)
            }
        }
        return best
    }

    /** 커버리지 + 도형 가산점(원 > 타원 > 직사각형). */
    private fun detectScore(r: DishFit): Float =
        r.coverage + (if (r.shape == "circle") 0.06f else if (r.shape == "oval") 0.03f else 0f)

    /** 꽉 찬 면(내부 채움/한쪽 면 이탈)이면 false — 접시는 림만 있음. */
    private fun isThin(pts: List<EdgePoint>, dist: (Float, Float) -> Float, norm: (Float, Float) -> FloatArray): Boolean {
        // Considers only points within tol+1.2 of the shape whose normals align with the shape
        // gradient. Those within tol are covered; the rest fall in a band just outside it and are
        // counted in pos, and also in neg when on the negative (inside) side. Passes when covered
        // ≥ 0.7·pos and covered ≥ neg; e.g. 20 covered, 25 in the band with 10 inside: 20 ≥ 17.5
        // and 20 ≥ 10, so true.
        var neg = 0
        var pos = 0
        var covered = 0
        for (e in pts) {
            val d = dist(e.px, e.py)
            val ad = abs(d)
            if (ad >= e.tol + 1.2f) continue
            val n = norm(e.px, e.py)
            if (!aligned(e, n[0], n[1])) continue
            if (ad < e.tol) { covered++; continue }
            pos++
            if (d < 0) neg++
        }
        return covered.toFloat() >= pos * 0.7f && covered.toFloat() >= neg * 1.0f
    }

    // MARK: - 커버리지 판정(48칸 각도 히스토그램)

    private fun coverage(
        pts: List<EdgePoint>, cx: Float, cy: Float, minHits: Int = 1,
        inlier: (EdgePoint) -> Boolean
    ): Float {
        // Each bin spans 7.5°, so 41 filled bins give 0.854 and pass MIN_COVERAGE, while 40 give
        // 0.833 and fail.
        val hist = IntArray(BINS)
        for (e in pts) {
            if (!inlier(e)) continue
            val ang = atan2(e.py - cy, e.px - cx)
            // Maps atan2's range of -π..π onto 0..48; an angle of exactly π would give 48 and is
            // clamped into the last bin.
            var bin = (((ang + Math.PI.toFloat()) / (2f * Math.PI.toFloat()) * BINS)).toInt()
            if (bin >= BINS) bin = BINS - 1
            if (bin < 0) bin = 0
            hist[bin]++
        }
        var hit = 0
        for (h in hist) if (h >= minHits) hit++
        return hit.toFloat() / BINS
    }

    // MARK: - 원 (후보 투표 → RANSAC → Kasa 정제)

    private fun voteCircleCandidates(pts: List<EdgePoint>, maxCandidates: Int = 4): List<FloatArray> {
        // Hough-style voting: every point votes for centres one radius away along its edge normal
        // in both directions, for radii 6 to 18 in 0.5 steps (25 radii), on a unit grid.
        if (pts.size < 30) return emptyList()
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (p in pts) {
            minX = min(minX, p.px); maxX = max(maxX, p.px)
            minY = min(minY, p.py); maxY = max(maxY, p.py)
        }
        val rLo = CIRCLE_R.start; val rHi = CIRCLE_R.endInclusive
        val cell = 1f
        // Padding by the largest radius keeps any centre reachable from the points inside the
        // grid.
        val padding = rHi
        val ox = minX - padding; val oy = minY - padding
        val w = ((maxX - minX + 2 * padding) / cell).toInt() + 1
        val h = ((maxY - minY + 2 * padding) / cell).toInt() + 1
        // Bounds accumulator size; e.g. both point spreads of 163 give w = h = 163+36+1 = 200 and
        // 40000 cells, which is rejected.
        if (w <= 2 || h <= 2 || w * h >= 40000) return emptyList()
        val acc = IntArray(w * h)
        var r = rLo
        while (r <= rHi) {
            for (p in pts) {
                for (s in floatArrayOf(1f, -1f)) {
                    val ccx = p.px + p.nx * r * s
                    val ccy = p.py + p.ny * r * s
                    val xi = ((ccx - ox) / cell).toInt()
                    val yi = ((ccy - oy) / cell).toInt()
                    if (xi in 0 until w && yi in 0 until h) acc[yi * w + xi]++
                }
            }
            r += 0.5f
        }
        // 3x3 합산으로 노이즈 셀 억제 후 지역 최대
        val sm = IntArray(w * h)
        for (yy in 1 until h - 1) for (xx in 1 until w - 1) {
            var sum = 0
            for (dy in -1..1) for (dx in -1..1) sum += acc[(yy + dy) * w + (xx + dx)]
            sm[yy * w + xx] = sum
        }
        val peaks = mutableListOf<IntArray>() // score, x, y
        for (yy in 1 until h - 1) for (xx in 1 until w - 1) {
            val s = sm[yy * w + xx]
            // Smoothed cells with fewer than 24 votes are ignored.
            if (s < 24) continue
            var isMax = true
            // Local maximum over a 5×5 window; since equal neighbours are allowed, a flat plateau
            // can yield several adjacent peaks.
            loop@ for (dy in -2..2) for (dx in -2..2) {
                val nxx = xx + dx; val nyy = yy + dy
                if (nxx < 0 || nyy < 0 || nxx >= w || nyy >= h) continue
                // 더 큰 이웃이 있으면 지역 최대 아님(같은 값은 허용)
                if ((dx != 0 || dy != 0) && sm[nyy * w + nxx] > s) { isMax = false; break@loop }
            }
            if (isMax) peaks.add(intArrayOf(s, xx, yy))
        }
        peaks.sortByDescending { it[0] }
        val out = mutableListOf<FloatArray>()
        // Checks up to twice maxCandidates peaks (8 by default) because some fail the
        // ring-evidence test below.
        for (peak in peaks.take(maxCandidates * 2)) {
            val cxv = ox + (peak[1] + 0.5f) * cell
            val cyv = oy + (peak[2] + 0.5f) * cell
            // 24/0.5 + 2 = 26 bins, so a distance of exactly 18 (index 24) still fits.
            val nr = ((rHi - rLo) / 0.5f).toInt() + 2
            val rh = IntArray(nr)
            for (p in pts) {
                if (!aligned(p, p.px - cxv, p.py - cyv)) continue
                val dd = dist(p.px, p.py, cxv, cyv)
                if (dd !in rLo..rHi) continue
                rh[((dd - rLo) / 0.5f).toInt()]++
            }
            // 반경 히스토그램: 0.5mm bin 3개 연속합이 최대인 bin을 링 반경으로 택함
            var bestS = 0; var bestW = 0
            for (i in 0 until nr) {
                // Three-bin window sum; strict > keeps the first, smallest-radius bin on ties.
                val s = rh[i] + (rh.getOrElse(i - 1) { 0 }) + (rh.getOrElse(i + 1) { 0 })
                if (s > bestS) { bestS = s; bestW = i }
            }
            // Besides the window sum, the chosen bin itself must hold at least 5 aligned points.
            if (rh[bestW] < 5) continue  // 실제 링에 대응하는 엣지 증거가 있는 peak만 수락
            // 시드 r = 선택된 bin의 중심
            out.add(floatArrayOf(cxv, cyv, rLo + (bestW + 0.5f) * 0.5f))
            if (out.size >= maxCandidates) break
        }
        return out
    }

    /**
     * Seeds come from centre voting and from the best random circumcircle, each scored with
     * single-hit coverage. Up to three seeds at coverage ≥ 0.30 are refined, filled discs are
     * rejected, and the result prefers a larger concentric rim.
     */
    private fun fitCircle(pts: List<EdgePoint>): DishFit? {
        val cands = mutableListOf<FloatArray>() // [cx,cy,r,score]
        for (v in voteCircleCandidates(pts)) {
            if (!isExcludedCircle(v[0], v[1], v[2])) {
                cands.add(floatArrayOf(v[0], v[1], v[2], coverage(pts, v[0], v[1]) { circleInlier(it, v[0], v[1], v[2]) }))
            }
        }
        val total = pts.size
        // Fewer random trials when voting already found seeds; 300 otherwise.
        val iters = if (cands.isEmpty()) 300 else 120
        var rs: FloatArray? = null
        for (iter in 0 until iters) {
            val a = randomIndex(total); val b = randomIndex(total); val c = randomIndex(total)
            // A repeated index wastes the iteration rather than redrawing, so the real trial count
            // can fall below iters.
            if (a == b || b == c || a == c) continue
            val res = circumcircle(pts[a], pts[b], pts[c]) ?: continue
            if (res[2] !in CIRCLE_R) continue
            if (isExcludedCircle(res[0], res[1], res[2])) continue
            val sc = coverage(pts, res[0], res[1]) { circleInlier(it, res[0], res[1], res[2]) }
            // Only the single best random circle is kept; strict > keeps the earliest among
            // equals.
            if (sc > (rs?.get(3) ?: 0f)) rs = floatArrayOf(res[0], res[1], res[2], sc)
        }
        rs?.let { cands.add(it) }
        val top = cands.filter { it[3] >= 0.30f }.sortedByDescending { it[3] }
        if (top.isEmpty()) return null

        val accepted = mutableListOf<DishFit>()
        for (seed in top.take(3)) {
            var rcx = seed[0]; var rcy = seed[1]; var rr = seed[2]
            // Up to 4 rounds of inlier reselection and Kasa refit. Round 0 uses a band at least
            // 2.5 wide to catch a seed that is off; later rounds use 1.5·tol. It stops early on
            // fewer than 8 inliers, a failed solve, an out-of-range radius or a move under 0.05,
            // keeping the last accepted values.
            for (round in 0 until 4) {
                val inl = pts.filter { e ->
                    abs(dist(e.px, e.py, rcx, rcy) - rr) < max(e.tol * 1.5f, if (round == 0) 2.5f else 0f) &&
                        aligned(e, e.px - rcx, e.py - rcy)
                }.map { floatArrayOf(it.px, it.py) }
                if (inl.size < 8) break
                val fit = kasaCircle(inl) ?: break
                if (fit[2] !in CIRCLE_R) break
                val move = dist(rcx, rcy, fit[0], fit[1]) + abs(rr - fit[2])
                rcx = fit[0]; rcy = fit[1]; rr = fit[2]
                if (move < 0.05f) break
            }
            // Signed distance is negative inside the circle, so a filled disc's interior edges
            // count toward neg and can make isThin fail.
            if (!isThin(pts, { x, y -> dist(x, y, rcx, rcy) - rr }, { x, y -> floatArrayOf(x - rcx, y - rcy) })) continue
            val cov = coverage(pts, rcx, rcy) { circleInlier(it, rcx, rcy, rr) }
            accepted.add(DishFit("circle", rcx, rcy, rr, rr, 0f, 0f, cov))
        }
        // Highest coverage wins, with the larger radius breaking ties.
        var best = accepted.maxWithOrNull(compareBy({ it.coverage }, { it.a })) ?: return null
        // rim 선호: 거의 같은 위치면서 확실히 큰 후보가 충분한 커버리지를 가지면 그쪽을 택함
        for (q in accepted) {
            if (q.a > best.a + 2.5f &&
                q.coverage >= max(MIN_COVERAGE, best.coverage - 0.25f) &&
                dist(q.cx, q.cz, best.cx, best.cz) < 3.0f) best = q
        }
        return best
    }

    // MARK: - 타원 (LSQ conic)

    private fun fitOval(pts: List<EdgePoint>, center: FloatArray): DishFit? {
        // Initial inliers lie in an annulus 4 to 22 from the centre with normals roughly radial.
        var inl = pts.filter { e ->
            val d = dist(e.px, e.py, center[0], center[1])
            d > 4f && d < 22f && aligned(e, e.px - center[0], e.py - center[1])
        }.map { floatArrayOf(it.px, it.py) }
        if (inl.size < 30) return null
        var last: DishFit? = null
        // Two fit-and-reselect passes; return inside repeat leaves fitOval itself, because repeat
        // is inline. Each pass requires both axes in 6..20 and an axis ratio no more than 2.2, and
        // reselects inliers at 1.5× tolerance.
        repeat(2) {
            val oval = conicFit(inl) ?: return null
            if (oval.a !in OVAL_AXIS || oval.b !in OVAL_AXIS) return null
            if (max(oval.a, oval.b) / min(oval.a, oval.b) > MAX_ASPECT) return null
            last = oval
            inl = pts.filter { ovalInlier(it, oval, 1.5f) }.map { floatArrayOf(it.px, it.py) }
            if (inl.size < 30) return null
        }
        // last holds the second pass's fit; the inliers reselected after it only serve the size
        // check.
        val fit = last ?: return null
        if (!isThin(pts, { x, y -> ovalSignedDistance(x, y, fit) }, { x, y -> ovalNormal(x, y, fit) })) return null
        fit.coverage = coverage(pts, fit.cx, fit.cz) { ovalInlier(it, fit) }
        return fit
    }

    // MARK: - 둥근 직사각형 (회전하며 양쪽 변 위치 탐색)

    private fun fitRect(pts: List<EdgePoint>, center: FloatArray): DishFit? {
        // Uses points within 27 of the centre whose normals align with the radial direction.
        val inl = pts.filter { e ->
            dist(e.px, e.py, center[0], center[1]) < 27f && aligned(e, e.px - center[0], e.py - center[1])
        }.map { floatArrayOf(it.px, it.py) }
        if (inl.size < 40) return null
        var best: DishFit? = null
        var deg = 0f
        // 0°부터 3° 간격으로 회전해 각 축의 양쪽 변 peak를 찾음
        while (deg < 90f) {
            val ang = PI.toFloat() * deg / 180f
            val c = cos(ang); val s = sin(ang)
            val rot = inl.map { p ->
                val dx = p[0] - center[0]; val dy = p[1] - center[1]
                floatArrayOf(dx * c + dy * s, -dx * s + dy * c)
            }
            // In the rotated frame, sidePeaks finds the two opposite edges along each axis.
            val xs = sidePeaks(rot.map { it[0] })
            val ys = sidePeaks(rot.map { it[1] })
            if (xs != null && ys != null) {
                val hx = (xs[1] - xs[0]) / 2
                val hy = (ys[1] - ys[0]) / 2
                val w = hx * 2; val h = hy * 2
                if (w in RECT_SIDE && h in RECT_SIDE && !(max(w, h) / min(w, h) > MAX_ASPECT)) {
                    val mx = (xs[0] + xs[1]) / 2; val my = (ys[0] + ys[1]) / 2
                    // The midpoint between the edges is rotated back to world coordinates to give
                    // the rectangle centre.
                    val rcx = center[0] + mx * c - my * s
                    val rcy = center[1] + mx * s + my * c
                    // Tries three corner radii, skipping any not smaller than the shorter half
                    // side; across all angles and radii, the one with the highest single-hit
                    // coverage is kept.
                    for (rc in floatArrayOf(1.5f, 3.0f, 4.5f)) {
                        if (rc >= min(hx, hy)) continue
                        val cand = DishFit("rect", rcx, rcy, hx, hy, ang, rc, 0f)
                        if (!isThin(pts, { x, y -> rectDistance(x, y, cand) }, { x, y -> rectNormal(x, y, cand) })) continue
                        if (!allSidesPresent(pts, cand)) continue
                        cand.coverage = coverage(pts, rcx, rcy) { rectInlier(it, cand) }
                        if (cand.coverage > (best?.coverage ?: 0f)) best = cand
                    }
                }
            }
            deg += 3f
        }
        return best
    }

    /**
     * Used by detect's final filter and, through isExcludedCircle, during circle seeding, so an
     * already found dish is skipped before refinement.
     */
    fun isExcluded(f: DishFit): Boolean {
        for (e in exclusions) {
            // Requires the same shape (an oval that detect turns into a circle counts as one),
            // centers within 3, and each axis within max(1, 15%) of the excluded one; e.g. a = 12
            // allows a difference under 1.8.
            val near = (e.shape == f.shape || e.shape == "circle" && isNearCircle(f)) &&
                dist(e.cx, e.cz, f.cx, f.cz) < 3f &&
                abs(e.a - f.a) < max(1.0f, e.a * 0.15f) &&
                abs(e.b - f.b) < max(1.0f, e.b * 0.15f)
            if (near) return true
        }
        return false
    }

    /** An oval with axis ratio under 1.1, which detect turns into a circle. */
    private fun isNearCircle(f: DishFit): Boolean = f.shape == "oval" && max(f.a, f.b) / min(f.a, f.b) < 1.1f

    /**
     * Because the probe's shape is "circle", it matches only circle exclusions.
     */
    private fun isExcludedCircle(cx: Float, cy: Float, r: Float): Boolean =
        isExcluded(DishFit("circle", cx, cy, r, r, 0f, 0f, 0f))

    /**
     * Lengths share the units of the edge point coordinates; the Korean comments above call them
     * mm.
     */
    companion object {
        const val BINS = 48
        const val MIN_BIN_HITS = 3
        const val MIN_COVERAGE = 0.85f
        const val TOL = 0.6f
        const val MAX_POINTS = 1500
        const val MAX_ASPECT = 2.2f
        // A cosine of 0.82 allows about 35° between the edge normal and the shape gradient.
        const val MIN_NORMAL_DOT = 0.82f
        val CIRCLE_R: ClosedFloatingPointRange<Float> = 6f..18f
        val OVAL_AXIS: ClosedFloatingPointRange<Float> = 6f..20f
        val RECT_SIDE: ClosedFloatingPointRange<Float> = 12f..35f

        // MARK: - 기하 SDF

        /** 둥근 직사각형 SDF. (hx,hy)=반크기, rc=모서리 반경. */
        fun roundedRectSDF(qx: Float, qy: Float, hx: Float, hy: Float, rc: Float): Float {
            // Negative inside, zero on the outline. E.g. hx = 10, hy = 5, rc = 2 at (12, 0): dx =
            // 4, dy = -3, so 4 + 0 - 2 = 2, which is 2 outside the right side.
            val dx = abs(qx) - (hx - rc)
            val dy = abs(qy) - (hy - rc)
            val ox = max(dx, 0f)
            val oy = max(dy, 0f)
            return sqrt(ox * ox + oy * oy) + min(max(dx, dy), 0f) - rc
        }

        /** 에지 법선이 주어진 기울기와 정렬되는가(|cos| ≥ MIN_NORMAL_DOT). */
        fun aligned(e: EdgePoint, nx: Float, ny: Float): Boolean {
            // A zero gradient, e.g. at the shape's centre, never aligns. The absolute value
            // accepts either normal orientation; e.nx and e.ny are used as given, so the test
            // equals |cos| only when they have unit length.
            val l = sqrt(nx * nx + ny * ny)
            if (l < 1e-6f) return false
            return abs(e.nx * nx + e.ny * ny) / l >= MIN_NORMAL_DOT
        }

        // MARK: - 타원

        /** ∇F 근사 기울기(법선 대용). */
        fun ovalNormal(px: Float, py: Float, f: DishFit): FloatArray {
            // Half the gradient of u²/a²+v²/b², rotated back to world axes; only its direction
            // matters to aligned.
            val c = cos(f.theta); val s = sin(f.theta)
            val dx = px - f.cx; val dy = py - f.cz
            val u = dx * c + dy * s; val v = -dx * s + dy * c
            val gu = u / (f.a * f.a); val gv = v / (f.b * f.b)
            return floatArrayOf(gu * c - gv * s, gu * s + gv * c)
        }
        fun ovalInlier(e: EdgePoint, f: DishFit, tolScale: Float = 1.0f): Boolean {
            val d = ovalDistance(e.px, e.py, f)
            if (d >= e.tol * tolScale) return false
            val n = ovalNormal(e.px, e.py, f)
            return aligned(e, n[0], n[1])
        }

        /** 타원까지의 거리 근사 |√F(p)-1|·min(a,b). */
        fun ovalDistance(px: Float, py: Float, f: DishFit): Float {
            val c = cos(f.theta); val s = sin(f.theta)
            val dx = px - f.cx; val dy = py - f.cz
            val u = dx * c + dy * s; val v = -dx * s + dy * c
            val q = sqrt(u / f.a * (u / f.a) + v / f.b * (v / f.b)) - 1f
            return abs(q) * min(f.a, f.b)
        }
        // Same value with its sign kept: negative inside, which isThin uses to count interior
        // edges.
        fun ovalSignedDistance(px: Float, py: Float, f: DishFit): Float {
            val c = cos(f.theta); val s = sin(f.theta)
            val dx = px - f.cx; val dy = py - f.cz
            val u = dx * c + dy * s; val v = -dx * s + dy * c
            val q = sqrt(u / f.a * (u / f.a) + v / f.b * (v / f.b)) - 1f
            return q * min(f.a, f.b)
        }

        // MARK: - 둥근 직사각형

        fun rectDistance(px: Float, py: Float, f: DishFit): Float {
            // Rotates the point into the rectangle frame, where a and b serve as half sizes.
            val c = cos(f.theta); val s = sin(f.theta)
            val dx = px - f.cx; val dy = py - f.cz
            return roundedRectSDF(dx * c + dy * s, -dx * s + dy * c, f.a, f.b, f.rc)
        }
        fun rectNormal(px: Float, py: Float, f: DishFit): FloatArray {
            // Central difference with step 0.05; the result is not normalised, since aligned
            // divides by its length.
            val h = 0.05f
            return floatArrayOf(
                rectDistance(px + h, py, f) - rectDistance(px - h, py, f),
                rectDistance(px, py + h, f) - rectDistance(px, py - h, f)
            )
        }
        fun rectInlier(e: EdgePoint, f: DishFit): Boolean {
            val d = rectDistance(e.px, e.py, f)
            if (abs(d) >= e.tol) return false
            val n = rectNormal(e.px, e.py, f)
            return aligned(e, n[0], n[1])
        }

        // Histograms values over -26..26 in 104 bins of 0.5 and applies 3-bin smoothing. It takes
        // the strongest smoothed peak (at least 6) in bins 0..41 and in bins 62..103, leaving 10
        // bins each side of zero, and returns bin centres; e.g. l = 10 gives -20.75.
        fun sidePeaks(xs: List<Float>): FloatArray? {
            val binW = 0.5f
            val w = 26f
            val n = (2f * w / binW).toInt()
            val h = IntArray(n)
            for (v in xs) {
                if (v <= -w || v >= w) continue
                h[minOf(n - 1, ((v + w) / binW).toInt())]++
            }
            val s = IntArray(n) { i -> h[i] + (h.getOrElse(i - 1) { 0 }) + (h.getOrElse(i + 1) { 0 }) }
            fun peak(a: Int, b: Int): Int {
                var best = 0; var bi = -1
                for (i in a until b) if (s[i] > best) { best = s[i]; bi = i }
                return if (bi >= 0 && best >= 6) bi else -1
            }
            val mid = n / 2
            val gap = (5f / binW).toInt()
            val l = peak(0, mid - gap)
            val r = peak(mid + gap, n)
            if (l < 0 || r < 0) return null
            return floatArrayOf(l * binW - w + binW / 2f, r * binW - w + binW / 2f)
        }

        /** 4면 모두 충분한 커버리지로 존재 + 면간 불균형이 과하지 않아야 직사각형. */
        fun allSidesPresent(pts: List<EdgePoint>, f: DishFit): Boolean {
            // Each inlier is assigned to a straight side when within tol of a half extent and
            // inside that side's straight span; corner-arc points match neither test and are not
            // counted. Every side must fill at least 5 of its 8 segments.
            val c = cos(f.theta); val s = sin(f.theta)
            val bins = 8
            val hit = Array(4) { BooleanArray(bins) }
            val count = IntArray(4)
            for (e in pts) {
                if (!rectInlier(e, f)) continue
                val dx = e.px - f.cx; val dy = e.py - f.cz
                val u = dx * c + dy * s; val v = -dx * s + dy * c
                val yh = f.b - f.rc; val xh = f.a - f.rc
                fun put(side: Int, param: Float, half: Float) {
                    hit[side][minOf(bins - 1, ((param + half) / (2 * half) * bins).toInt())] = true
                    count[side]++
                }
                if (abs(abs(u) - f.a) < e.tol && abs(v) < yh) { put(if (u > 0) 0 else 1, v, yh); continue }
                if (abs(abs(v) - f.b) < e.tol && abs(u) < xh) { put(if (v > 0) 2 else 3, u, xh) }
            }
            for (side in hit) {
                var segments = 0; for (k in side) if (k) segments++
                if (segments < bins * 5 / 8) return false
            }
            // Counts are divided by half the side length so long and short sides compare fairly;
            // e.g. normalised 4, 4, 3, 1.2 fails, because 1.2 < 0.35·4 = 1.4.
            val norm = floatArrayOf(count[0] / f.b, count[1] / f.b, count[2] / f.a, count[3] / f.a)
            val mn = norm.minOrNull() ?: return false
            val mxv = norm.maxOrNull() ?: return false
            return mxv > 0 && mn >= mxv * 0.35f
        }

        // MARK: - 기하 / 분해 / 솔버

        fun dist(ax: Float, ay: Float, bx: Float, by: Float): Float {
            val dx = ax - bx; val dy = ay - by
            return sqrt(dx * dx + dy * dy)
        }

        // Requires the point to lie within tol of the radius and its normal to be roughly radial.
        fun circleInlier(e: EdgePoint, cx: Float, cy: Float, r: Float): Boolean =
            abs(dist(e.px, e.py, cx, cy) - r) < e.tol && aligned(e, e.px - cx, e.py - cy)
        fun circumcircle(p1: EdgePoint, p2: EdgePoint, p3: EdgePoint): FloatArray? {
            // d is zero for collinear points, which have no circumcircle; near-collinear triples
            // with |d| ≤ 1e-3 return null.
            val d = 2 * (p1.px * (p2.py - p3.py) + p2.px * (p3.py - p1.py) + p3.px * (p1.py - p2.py))
            if (abs(d) <= 1e-3f) return null
            val z1 = p1.px * p1.px + p1.py * p1.py
            val z2 = p2.px * p2.px + p2.py * p2.py
            val z3 = p3.px * p3.px + p3.py * p3.py
            val ux = (z1 * (p2.py - p3.py) + z2 * (p3.py - p1.py) + z3 * (p1.py - p2.py)) / d
            val uy = (z1 * (p3.px - p2.px) + z2 * (p1.px - p3.px) + z3 * (p2.px - p1.px)) / d
            return floatArrayOf(ux, uy, dist(ux, uy, p1.px, p1.py))
        }
        // Least-squares algebraic fit of x²+y²+Dx+Ey+F = 0, built from the augmented normal
        // equations. E.g. D = -20, E = 0, F = 64 gives centre (10, 0) and r² = 100 - 64 = 36, so r
        // = 6; a non-positive r² returns null.
        fun kasaCircle(pts: List<FloatArray>): FloatArray? {
            val m = Array(3) { DoubleArray(4) }
            for (p in pts) {
                val row = doubleArrayOf(p[0].toDouble(), p[1].toDouble(), 1.0)
                val rhs = -(p[0].toDouble() * p[0] + p[1].toDouble() * p[1])
                for (i in 0 until 3) {
                    for (j in 0 until 3) m[i][j] += row[i] * row[j]
                    m[i][3] += row[i] * rhs
                }
            }
            val s = solve(m, 3) ?: return null
            val cx = -s[0] / 2; val cy = -s[1] / 2
            val r2 = cx * cx + cy * cy - s[2]
            if (r2 <= 0) return null
            return floatArrayOf(cx.toFloat(), cy.toFloat(), sqrt(r2).toFloat())
        }
        fun conicFit(pts: List<FloatArray>): DishFit? {
            // Least-squares fit of ax²+bxy+cy²+dx+ey = 1, so the right-hand side sums each row.
            // Fixing f at -1 means the fitted conic cannot pass through the origin.
            val m = Array(5) { DoubleArray(6) }
            for (p in pts) {
                val x = p[0].toDouble(); val y = p[1].toDouble()
                val row = doubleArrayOf(x * x, x * y, y * y, x, y)
                for (i in 0 until 5) {
                    for (j in 0 until 5) m[i][j] += row[i] * row[j]
                    m[i][5] += row[i]
                }
            }
            val v = solve(m, 5) ?: return null
            val a = v[0]; val b = v[1]; val cc = v[2]; val d = v[3]; val e = v[4]; val f = -1.0
            val det = b * b - 4 * a * cc
            // Only b²-4ac < 0 (an ellipse) continues; parabolas and hyperbolas return null.
            if (det >= -1e-9) return null
            val cx = (2 * cc * d - b * e) / det
            val cy = (2 * a * e - b * d) / det
            val up = 2 * (a * e * e + cc * d * d - b * d * e + f * det)
            val q = sqrt((a - cc) * (a - cc) + b * b)
            val s1 = (a + cc + q) * up
            val s2 = (a + cc - q) * up
            if (s1 <= 0 || s2 <= 0) return null
            var A = -sqrt(s1) / det
            var B = -sqrt(s2) / det
            var theta = 0.5 * atan2(-b, cc - a)
            // Swaps so that A is the major semi-axis, turning theta by 90° to match.
            if (A < B) { val t = A; A = B; B = t; theta += PI / 2 }
            if (!A.isFinite() || !B.isFinite() || A <= 0 || B <= 0) return null
            return DishFit("oval", cx.toFloat(), cy.toFloat(), A.toFloat(), B.toFloat(), theta.toFloat(), 0f, 0f)
        }
        // Gauss-Jordan elimination with partial pivoting on a copy of the n×(n+1) augmented
        // matrix; returns null when a pivot's magnitude is at most 1e-12.
        fun solve(input: Array<DoubleArray>, n: Int): DoubleArray? {
            val m = Array(n) { input[it].clone() }
            for (col in 0 until n) {
                var pivot = col
                for (r in col + 1 until n) if (abs(m[r][col]) > abs(m[pivot][col])) pivot = r
                if (abs(m[pivot][col]) <= 1e-12) return null
                if (pivot != col) { val t = m[col]; m[col] = m[pivot]; m[pivot] = t }
                for (r in 0 until n) {
                    if (r == col) continue
                    val factor = m[r][col] / m[col][col]
                    if (factor == 0.0) continue
                    for (k in col..n) m[r][k] -= m[col][k] * factor
                }
            }
            // After elimination each row holds one unknown, so its value is the right-hand side
            // divided by the diagonal.
            return DoubleArray(n) { m[it][n] / m[it][it] }
        }
    }
}
