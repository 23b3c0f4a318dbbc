// Stand-in for ARCore's trackables: horizontal planes of the scene, depth points and feature points.
package com.google.ar.core

import kotlin.math.abs

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }

interface Trackable {
  val trackingState: TrackingState
}

/** A horizontal, upward-facing plane at height [y] with its centre and extent (m). */
class Plane(
  val centerX: Float,
  val y: Float,
  val centerZ: Float,
  val extentX: Float,
  val extentZ: Float,
  override var trackingState: TrackingState = TrackingState.TRACKING
) : Trackable {
  enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

  val type = Type.HORIZONTAL_UPWARD_FACING
  val centerPose get() = Pose(floatArrayOf(centerX, y, centerZ), floatArrayOf(0f, 0f, 0f, 1f))

  fun isPoseInPolygon(pose: Pose) =
    abs(pose.tx() - centerX) <= extentX / 2f && abs(pose.tz() - centerZ) <= extentZ / 2f
}

class DepthPoint internal constructor() : Trackable {
  override val trackingState = TrackingState.TRACKING
}

class Point internal constructor(val orientationMode: OrientationMode) : Trackable {
  enum class OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

  override val trackingState = TrackingState.TRACKING
}

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose, val distance: Float)
