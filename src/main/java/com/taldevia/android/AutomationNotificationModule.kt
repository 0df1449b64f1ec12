/*
 * Bridges JS and the automation notification as the React Native module AutomationNotification.
 * Construction registers two receivers: command broadcasts from AutomationActionReceiver become
 * automationNotificationAction events, and service ticks become automationNotificationTick events
 * carrying the current time; invalidate unregisters both. update either starts the foreground
 * service with the whole snapshot as extras or, when not running, asks the service to stop and
 * posts a dismissible stopped notification itself. clear stops the service and removes the
 * notification, and consumePendingCommand hands JS the command the receiver stored.
 */
package com.taldevia.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class AutomationNotificationModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Forwards each in-app command event to JS as a map with a single command key.
   */
  private val actionEventReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // Broadcasts without the command extra emit nothing.
      val command = intent?.getStringExtra(AutomationNotificationContract.EXTRA_COMMAND) ?: return
      val payload = Arguments.createMap().apply {
        putString("command", command)
      }

      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("automationNotificationAction", payload)
    }
  }

  private val tickEventReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // Any action other than the tick is ignored.
      if (intent?.action != AutomationNotificationContract.ACTION_TICK) {
        return
      }

      val payload = Arguments.createMap().apply {
        // Milliseconds travel as a double, which holds current epoch millis exactly.
        putDouble("timestamp", System.currentTimeMillis().toDouble())
      }

      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("automationNotificationTick", payload)
    }
  }

  /**
   * Both receivers stay registered for the module's lifetime, until invalidate.
   */
  init {
    val actionFilter = IntentFilter(AutomationNotificationContract.ACTION_EVENT)
    val tickFilter = IntentFilter(AutomationNotificationContract.ACTION_TICK)

    // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these actions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(
        actionEventReceiver,
        actionFilter,
        Context.RECEIVER_NOT_EXPORTED
      )
      reactContext.registerReceiver(
        tickEventReceiver,
        tickFilter,
        Context.RECEIVER_NOT_EXPORTED
      )
    } else {
      reactContext.registerReceiver(actionEventReceiver, actionFilter)
      reactContext.registerReceiver(tickEventReceiver, tickFilter)
    }
  }

  override fun getName(): String = "AutomationNotification"

  /**
   * Unregistering a receiver that is not registered throws IllegalArgumentException, and catching
   * it lets the second unregister still run.
   */
  override fun invalidate() {
    super.invalidate()

    try {
      reactContext.unregisterReceiver(actionEventReceiver)
    } catch (_: IllegalArgumentException) {
      // Ignore if already unregistered.
    }

    try {
      reactContext.unregisterReceiver(tickEventReceiver)
    } catch (_: IllegalArgumentException) {
      // Ignore if already unregistered.
    }
  }

  @ReactMethod
  fun update(
    running: Boolean,
    coins: Int,
    tasksDone: Int,
    activeAccounts: Int,
    title: String,
    summary: String,
    accountsLine: String,
    coinsLine: String,
    tasksLine: String,
    startActionLabel: String,
    stopActionLabel: String,
    exitActionLabel: String
  ) {
    // Without permission update does nothing: no service start and no notification.
    if (!AutomationNotificationRenderer.canPostNotifications(reactContext)) {
      return
    }

    // The stopped path posts directly from here, so the channel must exist on this path as well.
    AutomationNotificationRenderer.ensureChannel(reactContext)

    val snapshot = AutomationNotificationSnapshot(
      running = running,
      coins = coins,
      tasksDone = tasksDone,
      activeAccounts = activeAccounts,
      title = title,
      summary = summary,
      accountsLine = accountsLine,
      coinsLine = coinsLine,
      tasksLine = tasksLine,
      startActionLabel = startActionLabel,
      stopActionLabel = stopActionLabel,
      exitActionLabel = exitActionLabel
    )

    // Each snapshot field goes out as an extra, and the service reads it back with
    // snapshotFromIntent.
    if (running) {
      val serviceIntent = Intent(reactContext, AutomationKeepAliveService::class.java).apply {
        action = AutomationNotificationContract.ACTION_SERVICE_START
        putExtra(AutomationNotificationContract.EXTRA_RUNNING, snapshot.running)
        putExtra(AutomationNotificationContract.EXTRA_COINS, snapshot.coins)
        putExtra(AutomationNotificationContract.EXTRA_TASKS_DONE, snapshot.tasksDone)
        putExtra(AutomationNotificationContract.EXTRA_ACTIVE_ACCOUNTS, snapshot.activeAccounts)
        putExtra(AutomationNotificationContract.EXTRA_TITLE, snapshot.title)
        putExtra(AutomationNotificationContract.EXTRA_SUMMARY, snapshot.summary)
        putExtra(AutomationNotificationContract.EXTRA_ACCOUNTS_LINE, snapshot.accountsLine)
        putExtra(AutomationNotificationContract.EXTRA_COINS_LINE, snapshot.coinsLine)
        putExtra(AutomationNotificationContract.EXTRA_TASKS_LINE, snapshot.tasksLine)
        putExtra(AutomationNotificationContract.EXTRA_START_ACTION_LABEL, snapshot.startActionLabel)
        putExtra(AutomationNotificationContract.EXTRA_STOP_ACTION_LABEL, snapshot.stopActionLabel)
        putExtra(AutomationNotificationContract.EXTRA_EXIT_ACTION_LABEL, snapshot.exitActionLabel)
      }

      // From API 26 a background start needs startForegroundService, and the service must then
      // call startForeground, which its SERVICE_START branch does.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(serviceIntent)
      } else {
        reactContext.startService(serviceIntent)
      }

      return
    }

    // SERVICE_STOP makes the service stop its ticker and leave the foreground keeping its
    // notification, then stop. A plain stopService would let the system cancel that notification
    // later, and with it the stopped-state notification posted below under the same id. Android
    // refuses this start from the background only when no service runs, so nothing needs stopping.
    val stopIntent = Intent(reactContext, AutomationKeepAliveService::class.java).apply {
      action = AutomationNotificationContract.ACTION_SERVICE_STOP
    }
    try {
      reactContext.startService(stopIntent)
    } catch (_: IllegalStateException) {
      // No service runs, so nothing is stopped.
    }

    // ongoing = false lets the user dismiss the stopped notification.
    val notification = AutomationNotificationRenderer.buildNotification(
      context = reactContext,
      snapshot = snapshot,
      ongoing = false
    )

    NotificationManagerCompat
      .from(reactContext)
      .notify(AutomationNotificationContract.NOTIFICATION_ID, notification)
  }

  @ReactMethod
  fun clear() {
    // This is a plain stop, unlike the SERVICE_STOP that update sends, because the notification is
    // cancelled right after.
    val stopIntent = Intent(reactContext, AutomationKeepAliveService::class.java)
    reactContext.stopService(stopIntent)
    NotificationManagerCompat
      .from(reactContext)
      .cancel(AutomationNotificationContract.NOTIFICATION_ID)
  }

  @ReactMethod
  fun consumePendingCommand(promise: Promise) {
    // Resolves null when no command is pending.
    promise.resolve(AutomationNotificationCommandStore.consumePendingCommand(reactContext))
  }
}
