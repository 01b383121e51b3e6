/*
 * Renders a home-screen card from the shared JSON snapshot, using the card key and heading
 * resource that each subclass passes in. Each render applies the snapshot's language and theme,
 * picks a light or dark palette and builds the tap target. It then produces RemoteViews for each
 * reported size. On API 31 and up, with 1 to 16 distinct positive sizes, it builds one layout per
 * size; otherwise it builds a landscape and portrait pair. renderSized chooses the font size and
 * line budget. It shows either interactive task rows (tasks key only) or a single text block, then
 * sets the background, heading and surface click.
 */
package expo.modules.perpetuswidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

abstract class DailyWidget(
  private val key: String,
  private val heading: Int,
) : AppWidgetProvider() {
  /**
   * The snapshot is read once and shared by every id in the batch, so all instances show the same
   * data.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    if (ids.isEmpty()) return
    val payload = WidgetSnapshot.current(context)
    for (id in ids) render(context, manager, id, manager.getAppWidgetOptions(id), payload)
  }

  /**
   * Only the resized instance is re-rendered, using the new options rather than the stored ones.
   */
  override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, newOptions: Bundle) {
    render(context, manager, id, newOptions, WidgetSnapshot.current(context))
  }

  private fun render(context: Context, manager: AppWidgetManager, id: Int, options: Bundle, payload: JSONObject) {
    val date = dateToday()
    // Cards are keyed by today's yyyy-MM-dd string; if that day is absent, cards is null and
    // renderSized shows the refresh text.
    val cards = payload.optJSONObject("days")?.optJSONObject(date)
    val language = payload.optString("language")
    val configuration = Configuration(context.resources.configuration).apply {
      // Only "tr" and "en" override the locale; any other value, including empty, keeps the device
      // locale.
      if (language == "tr" || language == "en") setLocale(Locale.forLanguageTag(language))
    }
    val themedContext = context.createConfigurationContext(configuration)
    val explicitMode = payload.optString("theme")
    // "light" forces light and "dark" forces dark; any other value follows the night-mode bits of
    // the copied configuration.
    val dark =
      if (explicitMode == "light") false
      else explicitMode == "dark" ||
        configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val palette =
      if (dark) {
        WidgetPalette(0xFF9DC9A4.toInt(), 0xFFE5EEE7.toInt(), 0xFFA0AFA6.toInt())
      } else {
        WidgetPalette(0xFF357C65.toInt(), 0xFF233B36.toInt(), 0xFF546B61.toInt())
      }
    // The if/else binds the buildUpon chain to the else branch only, so tasks opens the tracker
    // link while other keys get widget-content with card=<key>.
    val action = if (key == "tasks") tasksUri() else Uri.parse("perpetus:///widget-content")
      .buildUpon()
      .appendQueryParameter("card", key)
      .build()
    val open = openView(context, action)
    // Task rows are used only when taskDay matches today, so a list from a previous day is dropped
    // and the text fallback is shown instead.
    val tasks = payload.optJSONArray("taskCards")?.takeIf { payload.optString("taskDay") == date }
    val workspaceId = payload.optString("workspaceId")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val sizes = (options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES) ?: emptyList())
        .filter { it.width > 0 && it.height > 0 }
        .distinct()
      // An empty size list, or one with more than 16 sizes, falls through to the two-layout path
      // below.
      if (sizes.isNotEmpty() && sizes.size <= 16) {
        val bySize = sizes.associateWith { size ->
          renderSized(this, configuration, context, themedContext, tasks, workspaceId, date, palette, dark, key, heading, cards, open, size.width, size.height)
        }
        manager.updateAppWidget(id, RemoteViews(bySize))
        return
      }
    }
    // Older launchers: one layout for landscape (wide, short) and one for portrait (narrow, tall).
    val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150).toFloat()
    val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 102).toFloat()
    val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth.toInt()).toFloat()
    val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight.toInt()).toFloat()
    val landscape = renderSized(this, configuration, context, themedContext, tasks, workspaceId, date, palette, dark, key, heading, cards, open, maxWidth, minHeight)
    val portrait = renderSized(this, configuration, context, themedContext, tasks, workspaceId, date, palette, dark, key, heading, cards, open, minWidth, maxHeight)
    manager.updateAppWidget(id, RemoteViews(landscape, portrait))
  }

  /**
   * Builds the progress line, up to maxRows task rows, and a "more" link; height is already
   * adjusted for font scale by the caller.
   */
  private fun renderTaskRows(context: Context, labels: Context, tasks: JSONArray, date: String, workspaceId: String, palette: WidgetPalette, open: PendingIntent, fontSize: Float, height: Float): RemoteViews {
    val views = RemoteViews(context.packageName, R.layout.perpetus_widget_tasks)
    val total = tasks.length()
    val reserved = 70f
    val rowHeight = 46f
    // For example, height 300 gives (300-70)/46 = 5 rows, height 100 gives 0 and is raised to 1,
    // and the count is capped at 6.
    val maxRows = ((height - reserved) / rowHeight).toInt().coerceIn(1, 6)
    val visible = minOf(total, maxRows)
    // Completion is counted over the whole list, not just the visible rows, so progress stays
    // correct when rows are truncated.
    val completed = (0 until total).count { tasks.optJSONObject(it)?.optBoolean("done") == true }
    views.setTextViewText(R.id.perpetus_widget_progress, labels.getString(R.string.perpetus_widget_progress, completed, total))
    views.setTextColor(R.id.perpetus_widget_progress, palette.muted)
    views.setProgressBar(R.id.perpetus_widget_progress_bar, total, completed, false)
    views.removeAllViews(R.id.perpetus_widget_rows)
    for (index in 0 until visible) {
      val task = tasks.optJSONObject(index) ?: continue
      val title = task.optString("title")
      val done = task.optBoolean("done")
      val taskId = task.optString("id")
      val row = RemoteViews(context.packageName, R.layout.perpetus_widget_task)
      row.setTextViewText(R.id.perpetus_widget_task_title, title)
      row.setTextViewText(R.id.perpetus_widget_task_subtitle, task.optString("subtitle"))
      row.setTextColor(R.id.perpetus_widget_task_title, if (done) palette.muted else palette.text)
      row.setTextColor(R.id.perpetus_widget_task_subtitle, palette.muted)
      row.setTextViewTextSize(R.id.perpetus_widget_task_title, TypedValue.COMPLEX_UNIT_SP, fontSize - 1f)
      row.setTextViewTextSize(R.id.perpetus_widget_task_subtitle, TypedValue.COMPLEX_UNIT_SP, fontSize - 4f)
      row.setTextViewText(R.id.perpetus_widget_check, if (done) "✓" else "○")
      row.setTextColor(R.id.perpetus_widget_check, palette.heading)
      row.setTextColor(R.id.perpetus_widget_start, palette.heading)
      row.setOnClickPendingIntent(R.id.perpetus_widget_task_label, open)
      row.setViewVisibility(R.id.perpetus_widget_start, if (done) View.INVISIBLE else View.VISIBLE)
      // Complete and start actions are attached only to unfinished tasks that have both ids; done
      // rows keep the check symbol with no action, and their start button is hidden.
      if (!done && workspaceId.isNotEmpty() && taskId.isNotEmpty()) {
        row.setOnClickPendingIntent(R.id.perpetus_widget_check, taskAction(date, workspaceId, taskId, context, "complete"))
        row.setOnClickPendingIntent(R.id.perpetus_widget_start, taskAction(date, workspaceId, taskId, context, "start"))
        row.setContentDescription(R.id.perpetus_widget_check, labels.getString(R.string.perpetus_widget_complete, title))
        row.setContentDescription(R.id.perpetus_widget_start, labels.getString(R.string.perpetus_widget_start, title))
      }
      views.addView(R.id.perpetus_widget_rows, row)
    }
    // For example, 9 tasks with 5 visible shows "more" for the remaining 4, and the link opens the
    // same target as the card.
    if (total > visible) {
      views.setViewVisibility(R.id.perpetus_widget_more, View.VISIBLE)
      views.setTextViewText(R.id.perpetus_widget_more, labels.getString(R.string.perpetus_widget_more, total - visible))
      views.setTextColor(R.id.perpetus_widget_more, palette.heading)
      views.setOnClickPendingIntent(R.id.perpetus_widget_more, open)
    }
    return views
  }

  private companion object {
    /**
     * context is the localized, configured context used for strings, while parentContext supplies
     * the package name for layouts and pending intents.
     */
    private fun renderSized(
      widget: DailyWidget,
      configuration: Configuration,
      parentContext: Context,
      context: Context,
      tasks: JSONArray?,
      workspaceId: String,
      date: String,
      palette: WidgetPalette,
      dark: Boolean,
      key: String,
      heading: Int,
      cards: JSONObject?,
      open: PendingIntent,
      width: Float,
      height: Float,
    ): RemoteViews {
      // For example, 260x150 gives 18sp, 180x110 gives 16sp, and 150x102 gives 13sp; both
      // dimensions must reach each threshold.
      val fontSize = when {
        width >= 250f && height >= 145f -> 18f
        width >= 172f && height >= 105f -> 16f
        else -> 13f
      }
      // Height is divided by a font scale of at least 1, so enlarged system text shrinks the
      // usable height; for example, 232 at scale 2 leaves 116, exactly the task-row minimum.
      val accessibilityHeight = height / configuration.fontScale.coerceAtLeast(1f)
      val showTaskRows = key == "tasks" && width >= 180f && accessibilityHeight >= 116f
      // Task rows need a non-empty list as well as room; otherwise even the tasks card uses the
      // plain text layout.
      val views =
        if (tasks != null && tasks.length() > 0 && showTaskRows) {
          widget.renderTaskRows(parentContext, context, tasks, date, workspaceId, palette, open, fontSize, accessibilityHeight)
        } else {
          val reserved = if (key == "quote") 65f else 48f
          val lineHeight = 1.34f * fontSize
          // For example, height 150 with 16sp on a quote gives (150-65)/21.44 = 3 lines, clamped
          // to the range 1 to 18.
          val maxLines = ((accessibilityHeight - reserved) / lineHeight).toInt().coerceIn(1, 18)
          RemoteViews(parentContext.packageName, R.layout.perpetus_widget).also { fallback ->
          val body =
            if (cards == null) context.getString(R.string.perpetus_widget_refresh)
            else if (key == "tasks") {
              val items = cards.optJSONArray(key)
              val total = items?.length() ?: 0
              if (items == null || total == 0) context.getString(R.string.perpetus_widget_empty)
              else {
                // On overflow one line is kept for the "more" note; for example, 7 items with
                // maxLines 4 shows 3 items plus "more 4". With maxLines 1, a single item shows and
                // the note is dropped.
                val meaningfulLines = if (total > maxLines) maxLines - 1 else maxLines
                val visibleCount = meaningfulLines.coerceAtLeast(1)
                val visible = (0 until minOf(visibleCount, total)).map { items.optString(it) }
                if (total > visibleCount && maxLines > 1) {
                  (visible + context.getString(R.string.perpetus_widget_more, total - visibleCount)).joinToString("\n")
                } else {
                  visible.joinToString("\n")
                }
              }
            }
            else cards.optString(key, context.getString(R.string.perpetus_widget_refresh))
          // For quotes, the text after the last newline is the attribution; a body with no newline
          // leaves the attribution empty, so the whole body stays as the quote.
          val attribution = if (cards != null && key == "quote") body.substringAfterLast('\n', "") else ""
          val quote = if (attribution.isEmpty()) body else body.substringBeforeLast('\n')
          fallback.setTextViewText(R.id.perpetus_widget_copy, quote)
          fallback.setTextColor(R.id.perpetus_widget_copy, palette.text)
          fallback.setTextViewTextSize(R.id.perpetus_widget_copy, TypedValue.COMPLEX_UNIT_SP, fontSize)
          fallback.setInt(R.id.perpetus_widget_copy, "setMaxLines", maxLines)
          fallback.setViewVisibility(R.id.perpetus_widget_author, if (attribution.isEmpty()) View.GONE else View.VISIBLE)
          fallback.setTextViewText(R.id.perpetus_widget_author, attribution)
          fallback.setTextColor(R.id.perpetus_widget_author, palette.muted)
          fallback.setTextViewTextSize(R.id.perpetus_widget_author, TypedValue.COMPLEX_UNIT_SP, fontSize - 2f)
          }
        }
      // The background drawable depends on both key and theme; keys other than quote and spot
      // share the generic card drawables.
      views.setInt(
        R.id.perpetus_widget_surface,
        "setBackgroundResource",
        when (key) {
          "quote" -> if (dark) R.drawable.perpetus_widget_quote_dark else R.drawable.perpetus_widget_quote_light
          "spot" -> if (dark) R.drawable.perpetus_widget_spot_dark else R.drawable.perpetus_widget_spot_light
          else -> if (dark) R.drawable.perpetus_widget_card_dark else R.drawable.perpetus_widget_card_light
        },
      )
      // The heading is resolved through the localized context, so the snapshot's language also
      // applies to it.
      views.setTextViewText(R.id.perpetus_widget_heading, context.getString(heading))
      views.setTextColor(R.id.perpetus_widget_heading, palette.heading)
      views.setTextViewTextSize(R.id.perpetus_widget_heading, TypedValue.COMPLEX_UNIT_SP, fontSize)
      views.setOnClickPendingIntent(R.id.perpetus_widget_surface, open)
      return views
    }

    /**
     * Type, date, workspace and task become path segments, so each row action gets a distinct data
     * URI. Because of this, the intents stay distinct despite sharing request code 0.
     */
    private fun taskAction(date: String, workspaceId: String, taskId: String, context: Context, type: String): PendingIntent {
      val uri = Uri.Builder()
        .scheme("perpetus-widget")
        .authority("task")
        .appendPath(type)
        .appendPath(date)
        .appendPath(workspaceId)
        .appendPath(taskId)
        .build()
      val intent = Intent(context, WidgetTaskActivity::class.java)
        .setData(uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
  }
}
