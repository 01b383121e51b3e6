/*
 * The example host: does the JavaScript app's part under Robolectric, which stands in for the
 * device. It starts MainActivity, creates the modules from expo-module.config.json, observes every
 * event, places one quote, one spot and one tasks widget, then runs the calls file (-Dcalls, one a
 * line): "Module.function [JSON arguments]", "background" (the app leaves the front and comes
 * back) or "tap <label>" (a person taps a notification action or a widget view with that text or
 * description). "$today" is today's date and "$widgetTap" the last tap id handed to the app. It
 * ends with what a person would see: notifications, activities started and widget texts.
 */
package me.perpetus.example

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.texts
import expo.modules.perpetuswidgets.QuoteWidget
import expo.modules.perpetuswidgets.SpotWidget
import expo.modules.perpetuswidgets.TasksWidget
import expo.modules.perpetuswidgets.WidgetTaskActivity
import expo.modules.perpetuswidgets.dateToday
import java.io.File
import me.perpetus.app.MainActivity
import me.perpetus.app.R
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val app = RuntimeEnvironment.getApplication()
  private val started = mutableListOf<String>()
  private var widgetTap = ""

  @Test
  fun run() {
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    shadowOf(notifications).setNotificationPolicyAccessGranted(true)
    println("(the person has given the app notification policy access)")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = AppContext(app, activity.get())
    host.listener = { module, event, body -> println("  event $module.$event ${body ?: ""}") }
    host.install().startObserving()

    val manager = AppWidgetManager.getInstance(app)
    val size = Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(260f, 300f))) }
    val widgets =
      listOf(QuoteWidget::class.java, SpotWidget::class.java, TasksWidget::class.java).map {
        shadowOf(manager).createWidget(it, R.layout.perpetus_widget).also { id -> manager.updateAppWidgetOptions(id, size) }
      }

    val today = dateToday()
    for (raw in File(System.getProperty("calls")).readLines()) {
      val line = raw.trim().replace("\$today", today).replace("\$widgetTap", widgetTap)
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      when {
        line == "background" -> {
          activity.pause().stop()
          host.enterBackground()
          activity.restart().resume()
        }
        line.startsWith("tap ") -> tap(line.removePrefix("tap "), notifications, widgets.map { shadowOf(manager).getViewFor(it) })
        else -> {
          val (function, args) = (line.split(" ", limit = 2) + "[]").take(2)
          runCatching { host.call(function.substringBefore('.'), function.substringAfter('.'), JSONArray(args)) }
            .onSuccess { println("  = $it") }
            .onFailure { println("  ! ${it.message}") }
        }
      }
      settle()
    }

    println("\nNotifications shown:")
    for (notification in shadowOf(notifications).allNotifications) {
      val extras = notification.extras
      val actions = notification.actions?.joinToString { it.title } ?: ""
      println("  ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""} | $actions")
    }
    println("Activities started:")
    started.forEach { println("  $it") }
    println("Widgets:")
    widgets.forEach { println("  " + texts(shadowOf(manager).getViewFor(it)).joinToString(" | ")) }
  }

  private fun tap(label: String, manager: NotificationManager, views: List<View>) {
    val action = shadowOf(manager).allNotifications.flatMap { it.actions?.toList() ?: listOf() }.firstOrNull { it.title == label }
    if (action != null) return action.actionIntent.send()
    val view = views.firstNotNullOfOrNull { find(it, label) } ?: return println("  ! nothing shows $label")
    view.performClick()
  }

  /** Runs what the taps and calls left pending; activities of the app's own widget layer are launched. */
  private fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: return
      started += describe(intent)
      intent.data?.getQueryParameter("widgetTap")?.let { widgetTap = it }
      if (intent.component?.className == WidgetTaskActivity::class.java.name) {
        Robolectric.buildActivity(WidgetTaskActivity::class.java, intent).setup()
      }
    }
  }

  private fun describe(intent: Intent): String {
    val extras = intent.extras?.let { bundle -> bundle.keySet().joinToString { "$it=${bundle.get(it)}" } } ?: ""
    return listOfNotNull(intent.action, intent.dataString, intent.component?.className, extras).joinToString(" ")
  }

  private fun find(view: View, label: String): View? =
    if (view.contentDescription == label || (view as? TextView)?.text?.toString() == label) view
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), label) } }
}
