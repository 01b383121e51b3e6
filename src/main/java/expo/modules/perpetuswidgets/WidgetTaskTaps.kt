/*
 * Holds tap arguments under random UUID ids in an insertion-ordered map guarded by the object
 * lock; each id is taken once.
 */
package expo.modules.perpetuswidgets

import android.os.SystemClock
import java.util.UUID

/** WidgetTaskTaps keeps recent widget task taps until the app takes them by id. */
internal object WidgetTaskTaps {
  private data class Tap(val createdAt: Long, val arguments: Map<String, String>)

  private val pending = linkedMapOf<String, Tap>()

  @Synchronized
  fun put(arguments: Map<String, String>): String {
    val id = UUID.randomUUID().toString()
    pending[id] = Tap(SystemClock.elapsedRealtime(), arguments)
    // Adding a 17th entry evicts the oldest.
    if (pending.size > 16) pending.remove(pending.keys.first())
    return id
  }

  @Synchronized
  fun take(id: String): Map<String, String>? {
    val tap = pending.remove(id) ?: return null
    // Taps older than 60 seconds are still removed but yield null.
    return tap.arguments.takeIf { SystemClock.elapsedRealtime() - tap.createdAt <= 60_000L }
  }
}
