/*
 * Switches the app's launcher icon by enabling one activity alias from a fixed set and disabling
 * the others, and exposes this to JavaScript as async Expo module functions. Every function
 * resolves aliases through the aliases map and component(), and reads the current choice back from
 * package manager state rather than storing it. A pinned home-screen shortcut with a fixed id
 * mirrors the chosen icon: select refreshes it only if it is already pinned, and pinHomeShortcut
 * creates it from the icon read back from package manager state. Shortcut functions report
 * "unsupported" or false below API 26 or when the launcher cannot pin.
 */
package expo.modules.perpetuslaunchericons

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PerpetusLauncherIconsModule : Module() {
  /**
   * Keys are the ids used from JavaScript; values are suffixes appended to "LauncherIcon".
   * Insertion order matters because selectedIcon returns the first matching entry.
   */
  private val aliases = linkedMapOf(
    "classic" to "Classic",
    "forest" to "PixelForest",
    "slate" to "PixelSlate",
    "sand" to "PixelSand",
    "minimal" to "Minimal",
    "space" to "Space",
    "sakura" to "Sakura",
    "anime" to "Anime",
    "uwu" to "Uwu",
    "synth" to "Synth"
  )

  override fun definition() = ModuleDefinition {
    Name("PerpetusLauncherIcons")

    AsyncFunction("select") { id: String ->
      val context = requireNotNull(appContext.reactContext)
      // An unknown id throws here, before any component state is changed.
      val selected = requireNotNull(aliases[id])
      val packageManager = context.packageManager
      // API 33+ applies all changes in one batch; older versions enable the selected alias before
      // disabling the rest, so the sequence never passes through a state with every alias
      // disabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.setComponentEnabledSettings(aliases.values.map { suffix ->
          PackageManager.ComponentEnabledSetting(
            component(context, suffix),
            if (suffix == selected) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
          )
        })
      } else {
        packageManager.setComponentEnabledSetting(
          component(context, selected),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
        )
        (aliases.values - selected).forEach { suffix ->
          packageManager.setComponentEnabledSetting(
            component(context, suffix),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
          )
        }
      }
      // The shortcut refresh is best-effort: any failure is swallowed so the icon switch still
      // resolves. It only updates a shortcut that is already pinned and never pins a new one.
      runCatching {
        val manager = homeShortcutManager(context)
        if (manager?.pinnedShortcuts?.any { shortcut -> shortcut.id == HOME_SHORTCUT } == true) {
          manager.updateShortcuts(listOf(homeShortcut(context, id)))
        }
      }
    }

    AsyncFunction("selected") {
      val context = requireNotNull(appContext.reactContext)
      selectedIcon(context)
    }

    AsyncFunction("homeShortcutStatus") {
      val context = requireNotNull(appContext.reactContext)
      // Resolves to one of three strings: "unsupported", "pinned" or "available".
      val manager = homeShortcutManager(context) ?: return@AsyncFunction "unsupported"
      if (manager.pinnedShortcuts.any { shortcut -> shortcut.id == HOME_SHORTCUT }) "pinned" else "available"
    }

    AsyncFunction("pinHomeShortcut") {
      val context = requireNotNull(appContext.reactContext)
      val manager = homeShortcutManager(context) ?: return@AsyncFunction false
      // An existing pin counts as success without issuing a second request.
      if (manager.pinnedShortcuts.any { shortcut -> shortcut.id == HOME_SHORTCUT }) return@AsyncFunction true
      manager.requestPinShortcut(homeShortcut(context, selectedIcon(context)), null)
    }
  }

  // The classic alias also counts as selected while it is still in its default state.
  private fun selectedIcon(context: android.content.Context) = aliases.entries.firstOrNull { (id, suffix) ->
    val state = context.packageManager.getComponentEnabledSetting(component(context, suffix))
    // On a fresh install every alias is in DEFAULT state, so none is ENABLED and only the classic
    // clause matches, giving "classic"; if nothing matches at all, the elvis fallback also gives
    // "classic".
    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
      (id == "classic" && state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
  }?.key ?: "classic"

  private fun homeShortcutManager(context: android.content.Context): ShortcutManager? {
    // ShortcutManager and pin requests need API 26; a launcher that cannot pin is treated the same
    // as an old API.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
    val manager = context.getSystemService(ShortcutManager::class.java)
    return if (manager?.isRequestPinShortcutSupported == true) manager else null
  }

  private fun homeShortcut(context: android.content.Context, id: String): ShortcutInfo {
    // An unrecognised id falls back to the app icon, the same as "classic".
    val iconRes = when (id) {
      "classic" -> context.applicationInfo.icon
      "forest" -> R.drawable.perpetus_pixel_forest
      "slate" -> R.drawable.perpetus_pixel_slate
      "sand" -> R.drawable.perpetus_pixel_sand
      "minimal" -> R.drawable.perpetus_minimal_cat
      "space" -> R.drawable.perpetus_icon_space
      "sakura" -> R.drawable.perpetus_icon_sakura
      "anime" -> R.drawable.perpetus_icon_anime
      "uwu" -> R.drawable.perpetus_icon_uwu
      "synth" -> R.drawable.perpetus_icon_synth
      else -> context.applicationInfo.icon
    }
    // Targets MainActivity directly rather than an alias, so the shortcut does not depend on which
    // alias is currently enabled.
    val intent = Intent(Intent.ACTION_MAIN).setComponent(ComponentName(
      context.packageName,
      "${context.packageName}.MainActivity"
    ))
    // The fixed HOME_SHORTCUT id is what lets the status check and select's update find this
    // shortcut again.
    return ShortcutInfo.Builder(context, HOME_SHORTCUT)
      .setShortLabel(context.applicationInfo.loadLabel(context.packageManager))
      .setIcon(Icon.createWithResource(context, iconRes))
      .setIntent(intent)
      .build()
  }

  /**
   * For package "a.b" and suffix "PixelSand" this gives the class name
   * "a.b.LauncherIconPixelSand".
   */
  private fun component(context: android.content.Context, suffix: String) =
    ComponentName(context.packageName, "${context.packageName}.LauncherIcon$suffix")

  private companion object {
    const val HOME_SHORTCUT = "perpetus-home"
  }
}
