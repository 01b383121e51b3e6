/*
 * Test helper: the host's part in short. MainActivity is in front, the modules are created from
 * expo-module.config.json on an AppContext, and every event sent is collected.
 */
package expo.modules

import android.os.Looper
import expo.modules.kotlin.AppContext
import me.perpetus.app.MainActivity
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TestHost {
  val app = RuntimeEnvironment.getApplication()
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  val events = mutableListOf<String>()
  val expo = AppContext(app, activity.get()).apply { listener = { module, event, _ -> events += "$module.$event" } }.install()

  fun call(function: String, vararg args: Any?): Any? =
    expo.call(function.substringBefore('.'), function.substringAfter('.'), JSONArray(args)).also { idle() }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
