/*
 * The clock timer's system surfaces: one ongoing notification per running timer, on its own
 * channel, counting down to the timer's end, and the state of the clock Quick Settings tile,
 * which PerpetusClockTileService shows. Both open MainActivity with the timer id.
 */
package expo.modules.perpetusfocus

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.core.content.edit

object PerpetusClockTimerNotification {
  private const val CHANNEL = "perpetus-clock"
  private const val PREFS = "perpetus-clock"
  private const val TAG = "perpetus-clock-timer"

  /**
   * endsAt is in epoch milliseconds, as JavaScript gives them. The timer id is the notification id,
   * so a new call for the same timer replaces its notification.
   */
  fun update(context: Context, manager: NotificationManager, timerId: Double?, active: Boolean, endsAt: Double?) {
    val id = timerId?.toInt() ?: return
    if (!active || endsAt == null) return manager.cancel(TAG, id)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, context.getString(R.string.perpetus_clock_channel), NotificationManager.IMPORTANCE_LOW),
    )
    val notification =
      Notification
        .Builder(context, CHANNEL)
        .setSmallIcon(context.applicationInfo.icon)
        .setContentTitle(context.getString(R.string.perpetus_clock_timer))
        .setWhen(endsAt.toLong())
        .setShowWhen(true)
        .setUsesChronometer(true)
        .setChronometerCountDown(true)
        .setOngoing(true)
        .setContentIntent(open(context, timerId))
        .build()
    manager.notify(TAG, id, notification)
  }

  fun updateTileState(context: Context, active: Boolean, activeTimerId: Double?) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(commit = true) {
      putBoolean("active", active)
      if (activeTimerId == null) remove("timer-id") else putLong("timer-id", activeTimerId.toLong())
    }
    TileService.requestListeningState(context, ComponentName(context, PerpetusClockTileService::class.java))
  }

  internal fun intent(context: Context, timerId: Double?) =
    Intent(Intent.ACTION_MAIN)
      .setComponent(ComponentName(context.packageName, "${context.packageName}.MainActivity"))
      .putExtra("timerId", timerId)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

  internal fun open(context: Context, timerId: Double?): PendingIntent =
    PendingIntent.getActivity(
      context,
      timerId?.toInt() ?: 0,
      intent(context, timerId),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /** The stored tile state: whether a timer runs, and which. */
  internal fun tileState(context: Context): Pair<Boolean, Double?> {
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val timerId = if (preferences.contains("timer-id")) preferences.getLong("timer-id", 0).toDouble() else null
    return preferences.getBoolean("active", false) to timerId
  }
}

class PerpetusClockTileService : TileService() {
  override fun onStartListening() {
    val tile = qsTile ?: return
    val (active, timerId) = PerpetusClockTimerNotification.tileState(this)
    tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    // From API 34 the system opens the app itself on a tap; older ones call onClick.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      tile.setActivityLaunchForClick(PerpetusClockTimerNotification.open(this, timerId))
    }
    tile.updateTile()
  }

  @Suppress("DEPRECATION")
  override fun onClick() {
    startActivityAndCollapse(PerpetusClockTimerNotification.intent(this, PerpetusClockTimerNotification.tileState(this).second))
  }
}
