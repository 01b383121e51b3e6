/* The launcher icon and the home shortcut through the PerpetusLauncherIcons module. */
package expo.modules.perpetuslaunchericons

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerpetusLauncherIconsModuleTest {
  private val host = TestHost()

  /**
   * Reads the enabled setting of the launcher activity alias named LauncherIcon plus the given
   * suffix.
   */
  private fun enabled(alias: String) =
    host.app.packageManager.getComponentEnabledSetting(ComponentName(host.app, "me.perpetus.app.LauncherIcon$alias"))

  @Test
  fun selectSwitchesTheAlias() {
    // classic is the selection before any call; selecting forest enables the PixelForest alias and
    // disables Classic.
    assertEquals("classic", host.call("PerpetusLauncherIcons.selected"))
    host.call("PerpetusLauncherIcons.select", "forest")
    assertEquals("forest", host.call("PerpetusLauncherIcons.selected"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("PixelForest"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled("Classic"))
    host.call("PerpetusLauncherIcons.select", "synth")
    assertEquals("synth", host.call("PerpetusLauncherIcons.selected"))

    // An unknown name throws and changes nothing: the earlier selection stays and its alias stays
    // enabled.
    assertThrows(IllegalArgumentException::class.java) { host.call("PerpetusLauncherIcons.select", "comet") }
    assertEquals("synth", host.call("PerpetusLauncherIcons.selected"))
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("Synth"))
  }

  @Test
  fun homeShortcutPinnedAndFollowsTheIcon() {
    val shortcuts = host.app.getSystemService(ShortcutManager::class.java)!!
    assertEquals("available", host.call("PerpetusLauncherIcons.homeShortcutStatus"))
    // The pin call answers true, and the status turns from available to pinned.
    assertEquals(true, host.call("PerpetusLauncherIcons.pinHomeShortcut"))
    assertEquals("pinned", host.call("PerpetusLauncherIcons.homeShortcutStatus"))
    // Choosing another icon also sets the one pinned shortcut's icon to that icon's drawable.
    host.call("PerpetusLauncherIcons.select", "sakura")
    assertEquals(R.drawable.perpetus_icon_sakura, shortcuts.pinnedShortcuts.single().icon!!.resId)

    // When the launcher does not support pin requests the status is unsupported, even with a
    // shortcut already pinned.
    shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
    assertEquals("unsupported", host.call("PerpetusLauncherIcons.homeShortcutStatus"))
  }
}
