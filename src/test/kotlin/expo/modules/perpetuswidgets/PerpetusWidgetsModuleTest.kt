/* The quote, spot and tasks widgets, drawn from the snapshot that the PerpetusWidgets module keeps. */
package expo.modules.perpetuswidgets

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.TextView
import expo.modules.TestHost
import expo.modules.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerpetusWidgetsModuleTest {
  /**
   * Fields initialise in order, so host and manager must stay above the place() calls that use
   * them.
   */
  private val host = TestHost()
  private val manager = AppWidgetManager.getInstance(host.app)
  private val today = dateToday()

  private fun size(width: Float, height: Float) =
    Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width, height))) }

  private val quote = place(QuoteWidget::class.java)
  private val spot = place(SpotWidget::class.java)
  private val tasks = place(TasksWidget::class.java)

  /**
   * Places a widget of the given provider and gives it a 260 by 250 size through
   * OPTION_APPWIDGET_SIZES.
   */
  private fun place(provider: Class<out DailyWidget>) =
    shadowOf(manager).createWidget(provider, R.layout.perpetus_widget).also { manager.updateAppWidgetOptions(it, size(260f, 250f)) }

  private fun view(id: Int) = shadowOf(manager).getViewFor(id)

  /**
   * Builds the snapshot as compact JSON text: taskDay is always today while the days entry is
   * keyed by day, the quote holds text and author split by a newline, and there are five task
   * cards, one of them done.
   */
  private fun snapshot(language: String = "en", theme: String = "light", day: String = today, tasks: String = "[\"Write report\",\"Call Ana\",\"Plan week\"]") =
    JSONObject(
      """{"language":"$language","theme":"$theme","workspaceId":"w1","taskDay":"$today","days":{"$day":{"quote":"Well begun.\nAristotle","spot":"Walk after lunch.","tasks":$tasks}},
      "taskCards":[{"id":"t1","title":"Write report","subtitle":"25 min"},{"id":"t2","title":"Call Ana","done":true},{"id":"t3","title":"Plan week"},{"id":"t4","title":"Read"},{"id":"t5","title":"Stretch"}]}""",
    ).toString()

  /**
   * Sends the options-changed broadcast straight to TasksWidget with the new size, then idles so
   * the redraw runs.
   */
  private fun resize(id: Int, options: Bundle) {
    host.app.sendBroadcast(
      Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(host.app, TasksWidget::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
    )
    host.idle()
  }

  @Test
  fun snapshotRedrawsEveryWidget() {
    host.call("PerpetusWidgets.setSnapshot", snapshot(theme = "dark"))
    assertEquals(listOf("Quote of the day", "Well begun.", "Aristotle"), texts(view(quote)))
    assertEquals(listOf("Spotlight", "Walk after lunch."), texts(view(spot)))
    val rows = texts(view(tasks))
    // Five cards with one done give "1 of 5 done"; three rows fit at 260 by 250, so the remaining
    // two fold into "+2 more".
    assertEquals(listOf("Today's tasks", "1 of 5 done", "○", "Write report", "25 min", "Start"), rows.take(6))
    assertEquals("+2 more", rows.last())
    // The heading colour follows the theme; this is the dark one, and the light one is checked in
    // the next test.
    assertEquals(0xFF9DC9A4.toInt(), view(spot).findViewById<TextView>(R.id.perpetus_widget_heading)!!.currentTextColor)
  }

  @Test
  fun snapshotFallbacksAndLanguage() {
    // With no entry for today, the spot widget shows its refresh fallback.
    host.call("PerpetusWidgets.setSnapshot", snapshot(day = "2000-01-01"))
    assertEquals(listOf("Spotlight", "Open the app to refresh"), texts(view(spot)))
    assertEquals(0xFF357C65.toInt(), view(spot).findViewById<TextView>(R.id.perpetus_widget_heading)!!.currentTextColor)
    // Turkish changes the widget's own headings, while the spot text comes from the snapshot
    // unchanged.
    host.call("PerpetusWidgets.setSnapshot", snapshot(language = "tr", tasks = "[]"))
    assertEquals(listOf("Öne çıkan", "Walk after lunch."), texts(view(spot)))
    resize(tasks, size(150f, 102f))
    assertEquals(listOf("Bugünün görevleri", "Bugün için görev yok"), texts(view(tasks)))

    val stored = snapshot()
    host.call("PerpetusWidgets.setSnapshot", stored)
    // Malformed JSON and an oversize string are both refused, and the last good snapshot stays
    // stored, compared as JSON text.
    assertThrows(Exception::class.java) { host.call("PerpetusWidgets.setSnapshot", "{\"days\":") }
    assertThrows(IllegalArgumentException::class.java) { host.call("PerpetusWidgets.setSnapshot", " ".repeat(200_001)) }
    assertEquals(stored, WidgetSnapshot.current(host.app).toString())
  }

  @Test
  fun resizedWidgetRedrawnForItsSize() {
    host.call("PerpetusWidgets.setSnapshot", snapshot())
    // At 150 by 102 the tasks widget shows the day's task titles as one newline-joined text
    // instead of the card rows.
    resize(tasks, size(150f, 102f))
    assertEquals(listOf("Today's tasks", "Write report\nCall Ana\nPlan week"), texts(view(tasks)))
  }

  @Test
  fun taskTapReachesTheAppOnce() {
    host.call("PerpetusWidgets.setSnapshot", snapshot())
    val check = ArrayList<View>().also { view(tasks).findViewsWithText(it, "Complete Write report", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
    check.performClick()
    val tap = shadowOf(host.app).nextStartedActivity
    // Robolectric only records a started activity, so WidgetTaskActivity is built by hand to run
    // it; it then starts MainActivity with a tracker link carrying the tap id.
    Robolectric.buildActivity(WidgetTaskActivity::class.java, tap).setup()
    val open = shadowOf(host.app).nextStartedActivity
    assertEquals("me.perpetus.app.MainActivity", open.component?.className)
    val id = requireNotNull(open.data?.getQueryParameter("widgetTap"))
    assertEquals("perpetus:///tracker?widgetSection=tasks&widgetTap=$id", open.dataString)
    assertEquals(
      mapOf("kind" to "complete", "date" to today, "workspaceId" to "w1", "missionId" to "t1"),
      host.call("PerpetusWidgets.takeTaskTap", id),
    )
    // takeTaskTap hands back the tap's kind, date, workspace and card id only once; a second take
    // of the same id gives null.
    assertNull(host.call("PerpetusWidgets.takeTaskTap", id))

    // Tapping the quote widget's surface opens the widget content link for the quote card.
    view(quote).findViewById<View>(R.id.perpetus_widget_surface)!!.performClick()
    assertEquals("perpetus:///widget-content?card=quote", shadowOf(host.app).nextStartedActivity.dataString)
  }
}
