// Stand-in for Expo's UseCSSProps decorator (expo-modules-core): the view takes the
// backgroundColor style prop too.
package expo.modules.kotlin.views.decorators

import android.graphics.Color
import expo.modules.kotlin.modules.ViewDefinitionBuilder
import expo.modules.kotlin.views.ExpoView

fun <V : ExpoView> ViewDefinitionBuilder<V>.UseCSSProps() {
  Prop<Int?>("backgroundColor") { view, color -> view.setBackgroundColor(color ?: Color.TRANSPARENT) }
}
