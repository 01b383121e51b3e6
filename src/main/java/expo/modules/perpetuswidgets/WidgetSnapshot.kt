/*
 * Stores the widget snapshot JSON under one shared-preferences key and refreshes every placed
 * tasks, quote and spot widget when it changes; current reads it back.
 */
package expo.modules.perpetuswidgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import org.json.JSONObject

object WidgetSnapshot {
  private const val PREFS = "perpetus-widgets"
  private const val KEY = "daily"

  fun current(context: Context): JSONObject {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return runCatching {
      // Missing or unparsable stored text yields an empty object.
      JSONObject(preferences.getString(KEY, "{}") ?: "{}")
    }.getOrDefault(JSONObject())
  }

  fun replace(context: Context, input: String) {
    // Oversized or malformed input throws before anything is written.
    require(input.length <= 200_000)
    JSONObject(input)
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (preferences.getString(KEY, null) == input) return
    // Widgets refresh only after commit succeeds; a failed commit throws.
    check(preferences.edit().putString(KEY, input).commit())
    val manager = AppWidgetManager.getInstance(context)
    listOf(TasksWidget(), QuoteWidget(), SpotWidget()).forEach {
      val ids = manager.getAppWidgetIds(ComponentName(context, it::class.java))
      it.onUpdate(context, manager, ids)
    }
  }
}
