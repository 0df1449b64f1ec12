// A plain stand-in for React Native's bridge (see ReactNative.kt): the React context, the modules
// and the values that pass between native code and JS. The JS side, which a test or the example
// plays, reaches a module by its name and listens to the device events that modules emit.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(
  @Suppress("unused") private val reactContext: ReactApplicationContext
) : NativeModule {
  override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
}

/** A JS object's entries as they cross the bridge. */
class WritableMap {
  private val entries = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    entries[key] = value
  }

  fun putDouble(key: String, value: Double) {
    entries[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(entries)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal val nativeModules = LinkedHashMap<String, NativeModule>()

  /** The JS side's listeners for device events, as DeviceEventEmitter.addListener adds them. */
  val deviceEventListeners = mutableListOf<(eventName: String, data: Any?) -> Unit>()

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /** The only JS module here is RCTDeviceEventEmitter: it hands each event to the listeners. */
  fun <T> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data ->
      deviceEventListeners.forEach { it(eventName, data) }
    })
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
