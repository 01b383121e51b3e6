/* Focus sessions through the PerpetusFocus module as the host calls it. */
package expo.modules.perpetusfocus

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.service.notification.Condition
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerpetusFocusModuleTest {
  /**
   * Every TestHost made within one test uses this same application, so they share this manager and
   * its automatic zen rules.
   */
  private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
  private val shadow = shadowOf(manager)

  init {
    shadow.setNotificationPolicyAccessGranted(true)
  }

  /**
   * Finds the app's rule for a mode by the last path segment of its condition id; single() fails
   * the test if there is none or more than one.
   */
  private fun rule(mode: String) = manager.automaticZenRules.entries.single { it.value.conditionId.lastPathSegment == mode }.key

  private fun state(mode: String) = manager.getAutomaticZenRuleState(rule(mode))

  private fun shown() = shadow.allNotifications.map { it.extras.getString("android.title") }

  @Test
  fun sessionStartsSwitchesAndEnds() {
    val host = TestHost()
    assertEquals("active", host.call("PerpetusFocus.setSessionMode", "priority"))
    assertEquals(Condition.STATE_TRUE, state("priority"))
    assertEquals(listOf("Focus is on"), shown())

    // Switching modes turns the old rule false and the new one true; going back to priority reuses
    // its rule, so only two rules exist.
    assertEquals("active", host.call("PerpetusFocus.setSessionMode", "alarms"))
    assertEquals(Condition.STATE_FALSE, state("priority"))
    assertEquals(Condition.STATE_TRUE, state("alarms"))
    assertEquals("active", host.call("PerpetusFocus.setSessionMode", "priority"))
    assertEquals(2, manager.automaticZenRules.size)

    // A null mode ends the session: the rule goes false and the focus notification is removed.
    assertEquals("idle", host.call("PerpetusFocus.setSessionMode", null))
    assertEquals(Condition.STATE_FALSE, state("priority"))
    assertEquals(listOf<String>(), shown())
  }

  @Test
  fun sessionRefusals() {
    val host = TestHost()
    // An unknown mode name is an exception thrown through call, not a status string.
    assertThrows(IllegalStateException::class.java) { host.call("PerpetusFocus.setSessionMode", "nap") }

    host.call("PerpetusFocus.setSessionMode", "priority")
    val priority = rule("priority")
    // A rule the person disabled and, below, one removed outright both give "disabled".
    manager.updateAutomaticZenRule(priority, manager.getAutomaticZenRule(priority).apply { isEnabled = false })
    assertEquals("disabled", host.call("PerpetusFocus.setSessionMode", "priority"))
    host.call("PerpetusFocus.setSessionMode", "alarms")
    manager.removeAutomaticZenRule(rule("alarms"))
    assertEquals("disabled", host.call("PerpetusFocus.setSessionMode", "alarms"))

    // While MainActivity is paused no session starts; with access also revoked the answer is
    // "permission", so the access check is reported ahead of the paused state.
    host.activity.pause()
    assertEquals("idle", host.call("PerpetusFocus.setSessionMode", "priority"))
    shadow.setNotificationPolicyAccessGranted(false)
    assertEquals("permission", host.call("PerpetusFocus.setSessionMode", "priority"))
  }

  @Test
  fun stopActionStopsUntilResumed() {
    val host = TestHost()
    host.expo.startObserving()
    host.call("PerpetusFocus.setSessionMode", "priority")
    // Sending the stop action runs PerpetusFocusStopReceiver, which commits the stop flag, hides
    // the notification and broadcasts FOCUS_STOPPED; idle() then delivers that broadcast.
    shadow.allNotifications.single().actions.single().actionIntent.send()
    host.idle()
    assertEquals(listOf("PerpetusFocus.onFocusStopped"), host.events)
    assertEquals(listOf<String>(), shown())
    // The flag keeps refusing new sessions, leaving the rule false, until
    // resumeAfterNotificationStop is called.
    assertEquals("notification-stopped", host.call("PerpetusFocus.setSessionMode", "priority"))
    assertEquals(Condition.STATE_FALSE, state("priority"))

    host.call("PerpetusFocus.resumeAfterNotificationStop")
    assertEquals("active", host.call("PerpetusFocus.setSessionMode", "priority"))
  }

  @Test
  fun ruleSwitchedOffHidesOnlyItsNotification() {
    val host = TestHost()
    host.expo.startObserving()
    host.call("PerpetusFocus.setSessionMode", "alarms")
    fun status(ruleId: String, status: Int) {
      // Sends the status broadcast to the app's own package as the system would, then idles so the
      // receiver runs.
      host.app.sendBroadcast(
        Intent(NotificationManager.ACTION_AUTOMATIC_ZEN_RULE_STATUS_CHANGED).setPackage(host.app.packageName)
          .putExtra(NotificationManager.EXTRA_AUTOMATIC_ZEN_RULE_ID, ruleId)
          .putExtra(NotificationManager.EXTRA_AUTOMATIC_ZEN_RULE_STATUS, status),
      )
      host.idle()
    }
    // A status for a rule id the app does not own leaves the notification; the alarms rule
    // reported disabled hides it.
    status("another-rule", NotificationManager.AUTOMATIC_RULE_STATUS_DEACTIVATED)
    assertEquals(1, shown().size)
    status(rule("alarms"), NotificationManager.AUTOMATIC_RULE_STATUS_DISABLED)
    assertEquals(0, shown().size)
  }

  @Test
  fun leftoverSessionReleasedOnCreateAndInBackground() {
    // This first host starts a session and is dropped without ending it; creating the second runs
    // OnCreate, which is expected to release the rule and hide the notification.
    TestHost().call("PerpetusFocus.setSessionMode", "priority")
    val host = TestHost()
    assertEquals(Condition.STATE_FALSE, state("priority"))
    assertEquals(0, shown().size)

    host.call("PerpetusFocus.setSessionMode", "priority")
    // enterBackground runs the OnActivityEntersBackground blocks, which release the session; the
    // activity is still resumed, so a new call starts it again.
    host.expo.enterBackground()
    assertEquals(Condition.STATE_FALSE, state("priority"))
    assertEquals("active", host.call("PerpetusFocus.setSessionMode", "priority"))
  }

  @Test
  fun openModeSettingsOpensEditorOrAccessScreen() {
    val host = TestHost()
    // With access granted the rule editor opens with the alarms rule's id; without access, the
    // notification policy access screen opens instead.
    host.call("PerpetusFocus.openModeSettings", "alarms")
    val editor = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_AUTOMATIC_ZEN_RULE_SETTINGS, editor.action)
    assertEquals(rule("alarms"), editor.getStringExtra(Settings.EXTRA_AUTOMATIC_ZEN_RULE_ID))

    shadow.setNotificationPolicyAccessGranted(false)
    host.call("PerpetusFocus.openModeSettings", "alarms")
    assertTrue(shadowOf(host.app).nextStartedActivity.action == Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
  }
}
