/*
 * Shared helpers for the widgets: today's date key, an intent that opens the app's MainActivity
 * with a view URI, an immutable PendingIntent wrapping it, and the tasks deep link.
 */
package expo.modules.perpetuswidgets

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale.ROOT keeps the digits stable across device locales, while the date itself follows the
 * device's default time zone.
 */
internal fun dateToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

internal fun appView(context: Context, uri: Uri): Intent =
  Intent(Intent.ACTION_VIEW, uri)
    .setComponent(ComponentName(context.packageName, "${context.packageName}.MainActivity"))
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

internal fun openView(context: Context, uri: Uri): PendingIntent =
  PendingIntent.getActivity(context, 0, appView(context, uri), PendingIntent.FLAG_IMMUTABLE)

internal fun tasksUri(): Uri = Uri.parse("perpetus:///tracker?widgetSection=tasks")
