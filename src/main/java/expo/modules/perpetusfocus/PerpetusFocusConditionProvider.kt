/*
 * The condition provider that owns the app's automatic zen rules. The module switches the rules
 * itself with setAutomaticZenRuleState, so there is nothing to do when the system subscribes.
 */
package expo.modules.perpetusfocus

import android.net.Uri
import android.service.notification.ConditionProviderService

class PerpetusFocusConditionProvider : ConditionProviderService() {
  override fun onConnected() {}

  override fun onSubscribe(conditionId: Uri) {}

  override fun onUnsubscribe(conditionId: Uri) {}
}
