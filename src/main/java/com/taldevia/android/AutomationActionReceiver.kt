/*
 * Turns a notification button broadcast into a start, stop or exit command, saves it as pending
 * and rebroadcasts it inside the app for the module to pass to JS. Exit also stops the keep-alive
 * service and removes the notification, while start opens the app only when no React context is
 * loaded.
 */
package com.taldevia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.ReactApplication

class AutomationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or any other action returns before anything is stored or sent.
    val command = when (intent?.action) {
      AutomationNotificationContract.ACTION_START -> "start"
      AutomationNotificationContract.ACTION_STOP -> "stop"
      AutomationNotificationContract.ACTION_EXIT -> "exit"
      else -> null
    } ?: return

    // The command is saved first, so consumePendingCommand can still read it if no receiver hears
    // the broadcast.
    AutomationNotificationCommandStore.setPendingCommand(context, command)

    val commandEvent = Intent(AutomationNotificationContract.ACTION_EVENT)
      .setPackage(context.packageName)
      .putExtra(AutomationNotificationContract.EXTRA_COMMAND, command)
    context.sendBroadcast(commandEvent)

    if (command == "exit") {
      val serviceIntent = Intent(context, AutomationKeepAliveService::class.java).apply {
        action = AutomationNotificationContract.ACTION_SERVICE_STOP
      }
      context.stopService(serviceIntent)
      NotificationManagerCompat.from(context).cancel(AutomationNotificationContract.NOTIFICATION_ID)
      return
    }

    if (command == "start") {
      val reactContext = (context.applicationContext as? ReactApplication)
        ?.reactNativeHost
        ?.reactInstanceManager
        ?.currentReactContext

      if (reactContext != null) {
        return
      }

      val launchIntent = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?.apply {
          // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP with
          // SINGLE_TOP reuses an existing instance.
          addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
              Intent.FLAG_ACTIVITY_SINGLE_TOP or
              Intent.FLAG_ACTIVITY_NEW_TASK
          )
        }

      if (launchIntent != null) {
        context.startActivity(launchIntent)
      }
    }
  }
}
