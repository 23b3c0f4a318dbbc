package expo.modules.posecamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Size
import android.view.Surface
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.Executors

// Camera preview that runs in-process ML Kit pose detection on its
// frames and reports 13 keypoints to JS.
class PoseCameraView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext) {

    private val onPose by MapEventDispatcher()
    private val onStatus by MapEventDispatcher()

    private var wantActive = false
    private var wantFacing = "front"
    // The front/back bit CameraX physically bound (vs wantFacing, which
    // may have changed since) — read on the analyzer thread so the
    // landmark mirror always matches the pixel orientation it analyzed.
    @Volatile private var boundFacing = "front"
    @Volatile private var fps = 15.0
    @Volatile private var rotation = 0

    private val previewView = PreviewView(context).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    private var executor = Executors.newSingleThreadExecutor()
    private var detector: PoseDetector? = null
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null

    @Volatile private var lastProcessed = -1.0
    @Volatile private var firstT = -1.0

    override val shouldUseAndroidLayout = true

    init {
        setBackgroundColor(Color.BLACK)
        addView(previewView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        // Every child is sized exactly to this view on each layout pass.
        for (i in 0 until childCount) {
            getChildAt(i).apply {
                measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
                )
                layout(0, 0, w, h)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Covers setActive(true) arriving before attachment.
        if (wantActive) bind()
    }

    override fun onDetachedFromWindow() {
        // Camera is released before the view leaves the window, then the analysis thread and the
        // detector; the next bind makes new ones.
        unbind()
        executor.shutdown()
        detector?.close()
        detector = null
        super.onDetachedFromWindow()
    }

    // Props may arrive before or after the view is attached.
    fun setActive(v: Boolean) {
        if (v == wantActive) return
        wantActive = v
        // The screen stays on only while the camera is wanted active.
        keepScreenOn = v
        // Active but not yet attached: binding waits for onAttachedToWindow.
        if (v && isAttachedToWindow) bind()
        else if (!v) unbind()
    }

    fun setFacing(f: String) {
        // Any value other than "back" selects the front camera.
        val next = if (f == "back") "back" else "front"
        if (next == wantFacing) return
        wantFacing = next
        if (wantActive && isAttachedToWindow) bind() // rebind with new selector
    }

    fun setFps(v: Double) {
        // Out-of-range values clamp, e.g. 60 → 30, 0 → 5.
        fps = v.coerceIn(5.0, 30.0)
    }

    fun setRotation(r: Int) {
        rotation = PoseMapping.normalizedRotation(r)
    }

    private fun status(state: String, code: String? = null, message: String? = null) {
        val m = mutableMapOf<String, Any>("state" to state)
        code?.let { m["code"] = it }
        message?.let { m["message"] = it }
        // Dispatch the event on the main thread.
        post { onStatus(m) }
    }

    /**
     * The CAMERA permission is checked below before any binding.
     */
    @SuppressLint("MissingPermission")
    private fun bind() {
        val owner = appContext.currentActivity as? LifecycleOwner ?: run {
            status("error", "no_camera", "no lifecycle owner"); return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            status("error", "no_permission"); return
        }
        status("starting")

        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so provider and use-case fields are touched only
        // on the main thread.
        future.addListener({
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                // Old use cases are released before the new ones are bound, which also covers a
                // facing change.
                unbindUseCases()
                // Activity may have been switched off while the provider future was pending; stop
                // after unbinding.
                if (!wantActive) return@addListener

                val selector = if (wantFacing == "back")
                    CameraSelector.DEFAULT_BACK_CAMERA
                else
                    CameraSelector.DEFAULT_FRONT_CAMERA

                val prev = Preview.Builder().build()
                prev.setSurfaceProvider(previewView.surfaceProvider)

                // ~480p analysis stream.
                val resolution = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(640, 480),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    )
                    .build()
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolution)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()

                // One detector is created and reused across every rebind while the view stays attached.
                if (detector == null) {
                    detector = PoseDetection.getClient(
                        PoseDetectorOptions.Builder()
                            .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
                            .build()
                    )
                }
                if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
                analysis.setAnalyzer(executor) { frame -> analyze(frame) }

                cameraProvider.bindToLifecycle(owner, selector, prev, analysis)
                preview = prev
                this.analysis = analysis
                // Written only after a successful bind, so the analyzer mirrors by the camera
                // actually in use.
                boundFacing = wantFacing
                // t is measured from the first frame after each bind.
                firstT = -1.0
                lastProcessed = -1.0
                status("running")
            } catch (e: Exception) {
                status("error", "no_camera", e.message)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun unbindUseCases() {
        val cameraProvider = provider ?: return
        // Cleared before unbinding so no further frames reach analyze().
        analysis?.clearAnalyzer()
        val bound = listOfNotNull(preview, analysis)
        if (bound.isNotEmpty()) cameraProvider.unbind(*bound.toTypedArray())
        preview = null
        analysis = null
    }

    private fun unbind() {
        // "stopped" is sent only when use cases were actually bound.
        if (preview == null && analysis == null) return
        unbindUseCases()
        status("stopped")
    }

    private fun analyze(proxy: ImageProxy) {
        val t = proxy.imageInfo.timestamp / 1_000_000.0 // ns → ms
        if (firstT < 0) firstT = t
        val tRel = t - firstT
        val sensorDeg = proxy.imageInfo.rotationDegrees
        // The mirror follows the camera actually bound, not the one requested.
        val isBoundFacingFront = boundFacing == "front"
        // Frame-rate gate BEFORE the (pricey) detection so excess frames
        // cost only the timestamp read.
        if (lastProcessed >= 0 && tRel - lastProcessed < (1000.0 / fps) - 5) {
            // Every path must close the proxy, otherwise CameraX stops delivering new frames to
            // the analyzer.
            proxy.close()
            return
        }
        // Set before the image and detector checks, so a frame dropped below still uses up its
        // slot.
        lastProcessed = tRel

        val mediaImage = proxy.image
        val det = detector
        if (mediaImage == null || det == null) {
            proxy.close()
            return
        }

        // Reported frame size: buffer dimensions, transposed at 90/270.
        val sensorHalfTurn = sensorDeg % 180
        // A 640×480 buffer with sensorDeg 90 is reported as w=480, h=640.
        val w = if (sensorHalfTurn == 0) proxy.width else proxy.height
        val h = if (sensorHalfTurn == 0) proxy.height else proxy.width

        // The extra rotation runs the other way on the front camera.
        // A requested 90 becomes a turn of 270 on the front camera; 0 stays 0.
        val turn = if (isBoundFacingFront) (360 - rotation) % 360 else rotation

        // MLKit rotates internally and reports landmarks in the rotated
        // frame, so normalize against its dimensions and un-rotate by the
        // same extra amount.
        val mlRotation = (sensorDeg + turn) % 360
        // uw/uh are the frame size as ML Kit sees it after mlRotation, so dividing landmark pixels
        // by them gives 0..1.
        val uprightHalfTurn = mlRotation % 180
        val uw = if (uprightHalfTurn == 0) proxy.width else proxy.height
        val uh = if (uprightHalfTurn == 0) proxy.height else proxy.width

        // Success/failure callbacks run on the main thread.
        val task = det.process(InputImage.fromMediaImage(mediaImage, mlRotation))
        task.addOnSuccessListener { pose ->
            var k: List<Double>? = null
            // MLKit returns an EMPTY pose (not null) when nobody is in
            // frame — that's a miss (null keypoints), not a frame of
            // all-zero landmarks.
            if (pose.allPoseLandmarks.isNotEmpty()) {
                // 39-length flat [x,y,c]×13 in the canonical kp index order.
                k = ArrayList(PoseMapping.MLKIT_INDEX.size * 3)
                for (mlIdx in PoseMapping.MLKIT_INDEX) {
                    val lm = pose.getPoseLandmark(mlIdx)
                    // A missing landmark becomes (0, 0, 0), so the list always keeps 39 entries
                    // and index order.
                    if (lm == null) {
                        k.add(0.0); k.add(0.0); k.add(0.0)
                    } else {
                        val (x, y) = PoseMapping.unrotate(
                            lm.position.x.toDouble() / uw,
                            lm.position.y.toDouble() / uh,
                            turn
                        )
                        // The mirror is applied after un-rotation, so it flips x in the reported
                        // upright frame.
                        k.add(if (isBoundFacingFront) 1.0 - x else x)
                        k.add(y)
                        k.add(lm.inFrameLikelihood.toDouble())
                    }
                }
            }
            // A null k leaves the "k" key out of the event entirely.
            emit(tRel, w, h, k)
        }.addOnFailureListener {
            emit(tRel, w, h, null)
        }.addOnCompleteListener {
            proxy.close() // frame done either way — free the buffer
        }
    }

    private fun emit(t: Double, w: Int, h: Int, k: List<Double>?) {
        val m = mutableMapOf<String, Any>("t" to t, "w" to w, "h" to h)
        k?.let { m["k"] = it }
        // Frames arrive on a single-thread executor; dispatch the event
        // on the main thread.
        post { onPose(m) }
    }

    companion object {
        // Cache subdirectory for pose-camera files.
        fun cacheDir(context: Context): java.io.File =
            java.io.File(context.cacheDir, "pose-camera")
    }
}
