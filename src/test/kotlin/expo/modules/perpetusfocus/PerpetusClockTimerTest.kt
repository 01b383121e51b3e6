/* The clock timer notification and Quick Settings tile through the PerpetusFocus module. */
package expo.modules.perpetusfocus

import android.app.Notification
import android.app.NotificationManager
import android.service.quicksettings.Tile
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs each test on its own application, so each test here makes its own TestHost and,
 * with it, a notification manager that starts empty.
 */
@RunWith(RobolectricTestRunner::class)
class PerpetusClockTimerTest {
  @Test
  fun timerStartedReplacedAndCancelled() {
    val host = TestHost()
    val shadow = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    // Both calls use timer 7, which update turns into the same tag and notification id 7, so the
    // second call replaces the first and single() finds one; its when is the later end, 600_000 ms
    // (ten minutes) past the first.
    host.call("PerpetusFocus.setClockSystemTimer", 7, true, 1_893_456_000_000)
    host.call("PerpetusFocus.setClockSystemTimer", 7, true, 1_893_456_600_000)
    val timer = shadow.allNotifications.single()
    assertEquals(1_893_456_600_000, timer.`when`)
    assertTrue(timer.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    // The timer id reaches intent() as a Double, so the extra is read back with getDoubleExtra as
    // 7.0.
    val open = shadowOf(timer.contentIntent).savedIntent
    assertEquals("me.perpetus.app.MainActivity", open.component?.className)
    assertEquals(7.0, open.getDoubleExtra("timerId", 0.0), 0.0)

    // An inactive timer is cancelled by the same tag and id, leaving nothing shown.
    host.call("PerpetusFocus.setClockSystemTimer", 7, false, null)
    assertEquals(0, shadow.allNotifications.size)
  }

  @Test
  fun tileActiveThenInactive() {
    val host = TestHost()
    val tile = Robolectric.buildService(PerpetusClockTileService::class.java).create().get()
    // The tile reads the state that setClockTileActive leaves in preferences only when
    // onStartListening runs, so the test calls it by hand after each change.
    host.call("PerpetusFocus.setClockTileActive", true, 7)
    tile.onStartListening()
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    host.call("PerpetusFocus.setClockTileActive", false, null)
    tile.onStartListening()
    assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
  }
}
