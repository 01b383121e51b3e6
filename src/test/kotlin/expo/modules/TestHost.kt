/*
 * Test helper: the host's part in short. MainActivity is in front, the modules are created from
 * expo-module.config.json on an AppContext, and every event sent is collected. texts reads what a
 * widget shows, as the example host prints it.
 */
package expo.modules

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

/** The texts a person sees in a view, in order. */
fun texts(view: View): List<String> =
  when {
    view.visibility != View.VISIBLE -> listOf()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
  }
