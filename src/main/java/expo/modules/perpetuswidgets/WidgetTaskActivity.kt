/*
 * Reads four path segments from the launching intent, stores them through WidgetTaskTaps and
 * forwards only the returned id in the launched URI.
 */
package expo.modules.perpetuswidgets

import android.app.Activity
import android.os.Bundle

/** WidgetTaskActivity stores a widget task tap and opens the tasks screen with its id. */
class WidgetTaskActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Skipped on recreation so a tap is not stored twice.
    if (savedInstanceState == null) {
      intent.data?.pathSegments?.takeIf { it.size == 4 }?.let { (kind, date, workspaceId, missionId) ->
        val id = WidgetTaskTaps.put(
          mapOf(
            "kind" to kind,
            "date" to date,
            "workspaceId" to workspaceId,
            "missionId" to missionId,
          ),
        )
        startActivity(appView(this, tasksUri().buildUpon().appendQueryParameter("widgetTap", id).build()))
      }
    }
    // Finishes in every case, including a URI without exactly four segments.
    finish()
  }
}
