// A plain stand-in for React Native's device events (see ReactNative.kt): the JS module through
// which native code emits events to JS.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
