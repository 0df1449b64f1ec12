// A plain stand-in for React Native, the host that loads this app's modules and runs its JS. The
// real one needs its native bridge, which can't run on this JVM. It keeps only the members that the
// project calls: a host that makes the React context from the app's packages, and the activity
// that starts it.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(private val application: Application) {
  val reactInstanceManager: ReactInstanceManager by lazy {
    ReactInstanceManager(application, getPackages())
  }

  protected abstract fun getPackages(): List<ReactPackage>
}

class ReactInstanceManager(
  private val application: Application,
  private val packages: List<ReactPackage>
) {
  /** The live React context, or null before it is created and after it is destroyed. */
  var currentReactContext: ReactContext? = null
    private set

  /** Makes the React context and every package's modules, once. */
  fun createReactContextInBackground() {
    if (currentReactContext != null) {
      return
    }
    val reactContext = ReactApplicationContext(application)
    for (module in packages.flatMap { it.createNativeModules(reactContext) }) {
      reactContext.nativeModules[module.getName()] = module
    }
    currentReactContext = reactContext
  }

  /** Invalidates the modules and drops the React context. */
  fun destroy() {
    currentReactContext?.nativeModules?.values?.forEach { it.invalidate() }
    currentReactContext = null
  }
}

open class ReactActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as ReactApplication).reactNativeHost.reactInstanceManager
      .createReactContextInBackground()
  }
}
