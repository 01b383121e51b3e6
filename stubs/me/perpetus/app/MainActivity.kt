/*
 * Stand-in for the app's React Native screen: a LifecycleOwner activity that is RESUMED while in
 * front, the target of the launcher aliases, the shortcuts and the widgets' deep links.
 */
package me.perpetus.app

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class MainActivity : Activity(), LifecycleOwner {
  private var state = Lifecycle.State.INITIALIZED

  override val lifecycle: Lifecycle = object : Lifecycle() {
    override val currentState get() = state
    override fun addObserver(observer: LifecycleObserver) {}
    override fun removeObserver(observer: LifecycleObserver) {}
  }

  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); state = Lifecycle.State.CREATED }
  override fun onStart() { super.onStart(); state = Lifecycle.State.STARTED }
  override fun onResume() { super.onResume(); state = Lifecycle.State.RESUMED }
  override fun onPause() { super.onPause(); state = Lifecycle.State.STARTED }
  override fun onStop() { super.onStop(); state = Lifecycle.State.CREATED }
  override fun onDestroy() { super.onDestroy(); state = Lifecycle.State.DESTROYED }
}
