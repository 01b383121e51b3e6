/*
 * The ongoing focus notification, on its own channel, with a stop action. The action goes to
 * PerpetusFocusStopReceiver, which sets the stop flag in the "perpetus-focus" preferences that
 * setSessionMode reads, hides the notification and sends the app's FOCUS_STOPPED broadcast to its
 * own package, which the module turns into the onFocusStopped event.
 */
package expo.modules.perpetusfocus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

import androidx.core.content.edit

object PerpetusFocusNotification {
  private const val CHANNEL = "perpetus-focus"
  private const val ID = 1

  fun show(context: Context, manager: NotificationManager) {
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, context.getString(R.string.perpetus_focus_channel), NotificationManager.IMPORTANCE_LOW),
    )
    val stop =
      PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, PerpetusFocusStopReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE,
      )
    val icon = context.applicationInfo.icon
    val notification =
      Notification
        .Builder(context, CHANNEL)
        .setSmallIcon(icon)
        .setContentTitle(context.getString(R.string.perpetus_focus_title))
        .setContentText(context.getString(R.string.perpetus_focus_text))
        .setOngoing(true)
        .addAction(
          Notification.Action
            .Builder(Icon.createWithResource(context, icon), context.getString(R.string.perpetus_focus_stop), stop)
            .build(),
        ).build()
    manager.notify(ID, notification)
  }

  fun hide(manager: NotificationManager) = manager.cancel(ID)
}

class PerpetusFocusStopReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Written before the broadcast, so the event's listener already sees the flag.
    context.getSharedPreferences("perpetus-focus", Context.MODE_PRIVATE).edit(commit = true) {
      putBoolean("notification-stopped", true)
    }
    PerpetusFocusNotification.hide(requireNotNull(context.getSystemService(NotificationManager::class.java)))
    context.sendBroadcast(Intent("me.perpetus.app.FOCUS_STOPPED").setPackage(context.packageName))
  }
}
