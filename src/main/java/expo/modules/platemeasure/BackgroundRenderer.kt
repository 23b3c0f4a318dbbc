/*
 * Renders the ARCore camera image as a full-screen background. createOnGlThread makes an external
 * OES texture and links a pass-through shader program. draw then maps that texture onto a
 * four-vertex strip covering the whole viewport. Texture coordinates come from the frame, are
 * cached in a direct buffer, and are recomputed only when display geometry changes or before the
 * first draw. createOnGlThread must run before draw, and both must run on the GL thread, since
 * draw uses the texture, program and locations it sets.
 */
package expo.modules.platemeasure

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the ARCore camera feed as a full-screen textured quad (GLES 2.0).
 * Must run on the GL thread.
 */
class BackgroundRenderer {
  /**
   * Stays -1 until createOnGlThread stores the generated texture name.
   */
  var textureId: Int = -1
    private set

  private var program = 0
  private var posAttr = 0
  private var texAttr = 0
  private var texUniform = 0
  private val quadCoords: FloatBuffer
  private val quadTexCoords: FloatBuffer
  /**
   * While false, draw recomputes texture coordinates even if the frame reports no geometry change.
   */
  private var texCoordsReady = false

  init {
    // 4 vertices × 2 floats × 4 bytes = 32 bytes, in native order so glVertexAttribPointer can
    // read it. The corners run bottom-left, bottom-right, top-left, top-right, the order a
    // triangle strip needs.
    quadCoords = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    quadCoords.put(floatArrayOf(-1f, -1f, +1f, -1f, -1f, +1f, +1f, +1f))
    quadCoords.position(0)
    // Left empty here; draw fills it vertex-for-vertex from quadCoords through
    // transformCoordinates2d.
    quadTexCoords = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
  }

  fun createOnGlThread() {
    val tex = IntArray(1)
    GLES20.glGenTextures(1, tex, 0)
    textureId = tex[0]
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

    val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX)
    val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT)
    program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vs)
    GLES20.glAttachShader(program, fs)
    GLES20.glLinkProgram(program)
    GLES20.glUseProgram(program)
    posAttr = GLES20.glGetAttribLocation(program, "a_Position")
    texAttr = GLES20.glGetAttribLocation(program, "a_TexCoord")
    texUniform = GLES20.glGetUniformLocation(program, "sTexture")
    texCoordsReady = false
  }

  fun draw(frame: Frame) {
    if (frame.hasDisplayGeometryChanged() || !texCoordsReady) {
      // Both buffers are rewound so the transform covers all eight floats of each.
      quadCoords.position(0)
      quadTexCoords.position(0)
      frame.transformCoordinates2d(
          Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quadCoords,
          Coordinates2d.TEXTURE_NORMALIZED, quadTexCoords)
      texCoordsReady = true
    }
    // Coordinates are prepared before this check, so they are ready once an image arrives.
    if (frame.timestamp == 0L) return  // no image yet

    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    // Depth writes and testing are off while the background draws and are restored at the end, so
    // later geometry isn't hidden behind it.
    GLES20.glDepthMask(false)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glUseProgram(program)
    // The sampler reads texture unit 0, the unit made active above.
    GLES20.glUniform1i(texUniform, 0)

    quadCoords.position(0)
    GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 0, quadCoords)
    quadTexCoords.position(0)
    GLES20.glVertexAttribPointer(texAttr, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
    GLES20.glEnableVertexAttribArray(posAttr)
    GLES20.glEnableVertexAttribArray(texAttr)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(posAttr)
    GLES20.glDisableVertexAttribArray(texAttr)

    GLES20.glDepthMask(true)
    GLES20.glEnable(GLES20.GL_DEPTH_TEST)
  }

  private fun compile(type: Int, src: String): Int {
    val s = GLES20.glCreateShader(type)
    GLES20.glShaderSource(s, src)
    GLES20.glCompileShader(s)
    return s
  }

  companion object {
    private const val VERTEX = """
      attribute vec4 a_Position;
      attribute vec2 a_TexCoord;
      varying vec2 v_TexCoord;
      void main() {
        gl_Position = a_Position;
        v_TexCoord = a_TexCoord;
      }
    """
    /**
     * samplerExternalOES needs this extension to sample a texture bound as
     * GL_TEXTURE_EXTERNAL_OES.
     */
    private const val FRAGMENT = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      varying vec2 v_TexCoord;
      uniform samplerExternalOES sTexture;
      void main() {
        gl_FragColor = texture2D(sTexture, v_TexCoord);
      }
    """
  }
}
