/*
 * Exposes two async functions to JavaScript: one returns and removes a pending widget task tap by
 * id, the other stores a widget snapshot JSON.
 */
package expo.modules.perpetuswidgets

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PerpetusWidgetsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PerpetusWidgets")

    AsyncFunction("takeTaskTap") { id: String -> WidgetTaskTaps.take(id) }
    AsyncFunction("setSnapshot") { json: String ->
      WidgetSnapshot.replace(requireNotNull(appContext.reactContext), json)
    }
  }
}
