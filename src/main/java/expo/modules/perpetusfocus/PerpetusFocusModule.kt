/*
 * Runs focus sessions on Android 15 and later by switching app-owned automatic zen rules on and
 * off, exposed to JavaScript as an Expo module. setSessionMode finds or creates one rule per mode
 * and stores its id and mode in the "perpetus-focus" preferences before activating it; release
 * reads those same keys to deactivate the rule and clear them. A broadcast receiver turns the
 * app's stop broadcast into an onFocusStopped event and hides the focus notification when the
 * stored session rule is switched off. Clock timer calls are handed to
 * PerpetusClockTimerNotification.
 */
package expo.modules.perpetusfocus

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.service.notification.Condition
import android.service.notification.ZenPolicy

import androidx.core.content.edit

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Focus modes are automatic zen rules owned by this app. The rules are
// explicit enough this module cannot accidentally modify existing user modes:
// - conditionId contains an app specific authority and mode segment
// - ruleName uses localized app text
// - owner is this app's condition provider service
class PerpetusFocusModule : Module() {
  /**
   * Each getter is evaluated on every access, and requireNotNull throws once the React context is
   * gone.
   */
  private val context get() = requireNotNull(appContext.reactContext).applicationContext
  private val manager get() = requireNotNull(context.getSystemService(NotificationManager::class.java))
  private val preferences get() = context.getSharedPreferences("perpetus-focus", Context.MODE_PRIVATE)

  /**
   * This receiver handles two actions: the app's own stop broadcast, and zen rule status changes
   * from the system.
   */
  private val focusEvents = object : BroadcastReceiver() {
    override fun onReceive(receiverContext: Context, intent: Intent) {
      if (intent.action == "me.perpetus.app.FOCUS_STOPPED") {
        sendEvent("onFocusStopped")
        return
      }

      val ruleId = intent.getStringExtra(NotificationManager.EXTRA_AUTOMATIC_ZEN_RULE_ID)
      // Status changes are acted on only when the rule id equals the stored session rule, so
      // changes to other rules, including the user's own modes, are ignored.
      if (ruleId != preferences.getString(Keys.SESSION_RULE, null)) return

      // A missing status extra defaults to -1, which matches no branch and leaves the notification
      // shown.
      when (intent.getIntExtra(NotificationManager.EXTRA_AUTOMATIC_ZEN_RULE_STATUS, -1)) {
        NotificationManager.AUTOMATIC_RULE_STATUS_DISABLED,
        NotificationManager.AUTOMATIC_RULE_STATUS_REMOVED,
        NotificationManager.AUTOMATIC_RULE_STATUS_DEACTIVATED,
        -> PerpetusFocusNotification.hide(manager)
      }
    }
  }

  /**
   * VANILLA_ICE_CREAM is API 35; every zen call below sits behind this check.
   */
  private fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

  private fun conditionId(mode: String) =
    Uri
      .Builder()
      .scheme("condition")
      .authority(context.packageName)
      .appendPath("focus")
      .appendPath(mode)
      .build()

  /**
   * Any mode other than "priority" or "alarms" throws, before any rule is looked up.
   */
  private fun ruleName(mode: String) =
    context.getString(
      when (mode) {
        "priority" -> R.string.perpetus_focus_priority
        "alarms" -> R.string.perpetus_focus_alarms
        else -> error("Invalid focus mode")
      },
    )

  /**
   * Returns the id of the rule whose conditionId matches. If no rule matches, one was created
   * before, and recreate is false, it returns null, so a rule the user deleted is not silently
   * added back. Only openModeSettings passes recreate = true.
   */
  private fun findOrCreateRule(mode: String, recreate: Boolean = false): String? {
    val name = ruleName(mode)
    val id = conditionId(mode)
    val createdKey = "rule-created-$mode"

    manager.automaticZenRules.entries
      .firstOrNull { it.value.conditionId == id }
      ?.let { return it.key }

    if (!recreate && preferences.getBoolean(createdKey, false)) return null

    val policy =
      ZenPolicy
        .Builder()
        .showPeeking(false)
        .apply {
          // Alarms mode blocks all sounds except alarms and repeat callers. Priority mode only
          // turns off peeking and leaves the other policy fields unset.
          if (mode == "alarms") {
            disallowAllSounds()
            allowAlarms(true)
            allowRepeatCallers(true)
          }
        }.build()

    val rule =
      AutomaticZenRule
        .Builder(name, id)
        .setOwner(ComponentName(context, PerpetusFocusConditionProvider::class.java))
        .setType(AutomaticZenRule.TYPE_OTHER)
        .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        .setManualInvocationAllowed(true)
        .setTriggerDescription(context.getString(R.string.perpetus_focus_trigger))
        .setZenPolicy(policy)
        .setEnabled(true)
        .build()

    // The created flag is written only after addAutomaticZenRule returns.
    return manager.addAutomaticZenRule(rule).also { preferences.edit { putBoolean(createdKey, true) } }
  }

  /**
   * Hides the notification even without policy access. It resets the interruption filter only when
   * the ACTIVE flag is set, and deactivates the session rule only if that rule still exists.
   */
  private fun release() {
    if (!supported()) return
    PerpetusFocusNotification.hide(manager)
    if (!manager.isNotificationPolicyAccessGranted) return

    // Only the state this module acquired itself is released.
    if (preferences.getBoolean(Keys.ACTIVE, false)) {
      manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
      preferences.edit { remove(Keys.ACTIVE) }
    }

    // The session keys are cleared whenever a mode was stored, even if the rule is gone, so the
    // next setSessionMode starts fresh.
    preferences.getString(Keys.SESSION_MODE, null)?.let { mode ->
      preferences.getString(Keys.SESSION_RULE, null)?.let { ruleId ->
        if (manager.getAutomaticZenRule(ruleId) != null) {
          manager.setAutomaticZenRuleState(
            ruleId,
            Condition(conditionId(mode), ruleName(mode), Condition.STATE_FALSE, Condition.SOURCE_CONTEXT),
          )
        }
      }
      preferences.edit {
        remove(Keys.SESSION_MODE)
        remove(Keys.SESSION_RULE)
      }
    }
  }

  /**
   * Gives false when there is no current activity or it is not a LifecycleOwner.
   */
  private fun foreground(): Boolean =
    (appContext.currentActivity as? androidx.lifecycle.LifecycleOwner)
      ?.lifecycle
      ?.currentState == androidx.lifecycle.Lifecycle.State.RESUMED

  /**
   * Returns the status string JavaScript receives. The checks run in order, so a notification stop
   * wins over the mode. Calling again with the mode that is already active returns "active"
   * without touching the rule.
   */
  private fun setSessionMode(mode: String?): String {
    if (!supported()) return "unsupported"
    if (!manager.isNotificationPolicyAccessGranted) return "permission"
    if (preferences.getBoolean(Keys.NOTIFICATION_STOPPED, false)) {
      release()
      return "notification-stopped"
    }
    if (mode == null || !foreground()) {
      release()
      return "idle"
    }

    val ruleId = findOrCreateRule(mode) ?: return "disabled"
    val current = manager.getAutomaticZenRule(ruleId)
    if (current == null || !current.isEnabled) {
      return "disabled"
    }

    if (preferences.getString(Keys.SESSION_RULE, null) == ruleId) return "active"

    // When switching, for example from alarms to priority, the old rule is deactivated before the
    // new one is recorded.
    release()
    // commit writes synchronously, and check throws if the write fails. Storing the id before
    // activating means the receiver already recognizes status broadcasts for the new rule.
    check(
      preferences
        .edit()
        .putString(Keys.SESSION_RULE, ruleId)
        .putString(Keys.SESSION_MODE, mode)
        .commit(),
    )
    manager.setAutomaticZenRuleState(
      ruleId,
      Condition(conditionId(mode), ruleName(mode), Condition.STATE_TRUE, Condition.SOURCE_CONTEXT),
    )
    PerpetusFocusNotification.show(context, manager)
    return "active"
  }

  /**
   * Gives false only when no activity handles the intent; other exceptions propagate.
   */
  private fun openSettings(intent: Intent) =
    try {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (e: ActivityNotFoundException) {
      false
    }

  private fun openModeSettings(mode: String) {
    if (!supported()) return
    // Without policy access, the access screen opens instead of the mode editor.
    if (!manager.isNotificationPolicyAccessGranted) {
      check(openSettings(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)))
      return
    }

    val ruleId = requireNotNull(findOrCreateRule(mode, true))
    val editor =
      Intent(Settings.ACTION_AUTOMATIC_ZEN_RULE_SETTINGS)
        .putExtra(Settings.EXTRA_AUTOMATIC_ZEN_RULE_ID, ruleId)
    // Tries the rule's own editor, then the automation settings, then the general zen settings,
    // and throws if none of them opens.
    check(
      openSettings(editor) ||
        openSettings(Intent("android.settings.ZEN_MODE_AUTOMATION_SETTINGS")) ||
        openSettings(Intent("android.settings.ZEN_MODE_SETTINGS")),
    )
  }

  override fun definition() =
    ModuleDefinition {
      Name("PerpetusFocus")
      Events("onFocusStopped")

      // The receiver is registered only while JavaScript is listening. RECEIVER_NOT_EXPORTED stops
      // other apps from delivering to it.
      OnStartObserving("onFocusStopped") {
        if (supported()) {
          val filter =
            IntentFilter("me.perpetus.app.FOCUS_STOPPED").apply {
              addAction(NotificationManager.ACTION_AUTOMATIC_ZEN_RULE_STATUS_CHANGED)
            }
          context.registerReceiver(focusEvents, filter, Context.RECEIVER_NOT_EXPORTED)
        }
      }

      OnStopObserving("onFocusStopped") {
        // Uses the same API check as registration, so unregister is only called when register was.
        if (supported()) context.unregisterReceiver(focusEvents)
      }

      // Leftover session state is released on creation and whenever the app goes to the
      // background. runCatching swallows failures such as a missing context.
      OnCreate { runCatching { release() } }
      OnActivityEntersBackground { runCatching { release() } }

      AsyncFunction("setSessionMode") { mode: String? -> setSessionMode(mode) }.runOnQueue(Queues.MAIN)

      // Clears the stop flag so that setSessionMode can activate a session again.
      AsyncFunction("resumeAfterNotificationStop") {
        preferences.edit { remove(Keys.NOTIFICATION_STOPPED) }
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("setClockSystemTimer") { timerId: Double?, active: Boolean, endsAt: Double? ->
        PerpetusClockTimerNotification.update(context, manager, timerId, active, endsAt)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("setClockTileActive") { active: Boolean, activeTimerId: Double? ->
        PerpetusClockTimerNotification.updateTileState(context, active, activeTimerId)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("openModeSettings") { mode: String -> openModeSettings(mode) }.runOnQueue(Queues.MAIN)
    }

  companion object {
    /**
     * Keys in the "perpetus-focus" preferences file that release, setSessionMode and the receiver
     * share.
     */
    private object Keys {
      const val ACTIVE = "active"
      const val NOTIFICATION_STOPPED = "notification-stopped"
      const val SESSION_RULE = "session-rule"
      const val SESSION_MODE = "session-mode"
    }
  }
}
