package expo.modules.platemeasure

/**
 * A measured edge sample: point ([px], [py]), direction ([nx], [ny]) and measurement
 * tolerance [tol].
 */
class EdgePoint(val px: Float, val py: Float, val nx: Float, val ny: Float, val tol: Float = DishDetector.TOL)
