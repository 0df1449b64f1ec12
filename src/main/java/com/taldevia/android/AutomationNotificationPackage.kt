package com.taldevia.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands AutomationNotificationModule to React Native, which exposes it to JS by its name.
 */
class AutomationNotificationPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AutomationNotificationModule(reactContext))
}
