/*
 * Keeps the automation notification in the foreground and, while the snapshot says running,
 * broadcasts a tick each second from the main looper. SERVICE_START enters the foreground,
 * SERVICE_UPDATE reposts the notification, and SERVICE_STOP halts the ticker and detaches the
 * notification. currentSnapshot persists across commands, so extras that an intent leaves out keep
 * their last values.
 */
package com.taldevia.android

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationManagerCompat

class AutomationKeepAliveService : Service() {
  private val tickerHandler = Handler(Looper.getMainLooper())
  /**
   * Keeps at most one tickerRunnable queued, so repeated start commands don't double the tick
   * rate.
   */
  private var tickerStarted = false

  /**
   * Starts with running = true, so a start intent that lacks EXTRA_RUNNING counts as running.
   */
  private var currentSnapshot = AutomationNotificationSnapshot(
    running = true,
    coins = 0,
    tasksDone = 0,
    activeAccounts = 0,
    title = "TaldeVia",
    summary = "Automation",
    accountsLine = "Accounts: 0",
    coinsLine = "Coins: 0",
    tasksLine = "Tasks: 0",
    startActionLabel = "Start",
    stopActionLabel = "Stop",
    exitActionLabel = "Exit"
  )

  private val tickerRunnable = object : Runnable {
    override fun run() {
      sendTickEvent()
      // Reposts itself every 1000 ms until stopTicker removes it, and the first tick runs at once
      // from post.
      tickerHandler.postDelayed(this, 1000L)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A sticky restart delivers a null intent, and the service then keeps running without changing
    // anything.
    val action = intent?.action ?: return START_STICKY

    when (action) {
      AutomationNotificationContract.ACTION_SERVICE_STOP -> {
        stopTicker()
        // The notification stays for the module's stopped state. A start sent after this one keeps
        // the service, so it can still enter the foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf(startId)
        return START_NOT_STICKY
      }
      AutomationNotificationContract.ACTION_SERVICE_START,
      AutomationNotificationContract.ACTION_SERVICE_UPDATE -> {
        // Continue below.
      }
      else -> return START_STICKY
    }

    // Without notification permission the service stops instead of posting.
    if (!AutomationNotificationRenderer.canPostNotifications(this)) {
      stopTicker()
      stopSelf()
      return START_NOT_STICKY
    }

    AutomationNotificationRenderer.ensureChannel(this)
    currentSnapshot = AutomationNotificationRenderer.snapshotFromIntent(intent, currentSnapshot)

    if (currentSnapshot.running) {
      startTicker()
    } else {
      stopTicker()
    }

    val notification = AutomationNotificationRenderer.buildNotification(
      context = this,
      snapshot = currentSnapshot,
      ongoing = true
    )

    // Only a start enters the foreground, while an update replaces the notification under the same
    // id.
    if (action == AutomationNotificationContract.ACTION_SERVICE_START) {
      startForeground(AutomationNotificationContract.NOTIFICATION_ID, notification)
    } else {
      NotificationManagerCompat
        .from(this)
        .notify(AutomationNotificationContract.NOTIFICATION_ID, notification)
    }

    return START_STICKY
  }

  override fun onDestroy() {
    stopTicker()
    super.onDestroy()
  }

  private fun startTicker() {
    if (tickerStarted) {
      return
    }
    tickerStarted = true
    tickerHandler.post(tickerRunnable)
  }

  private fun stopTicker() {
    if (!tickerStarted) {
      return
    }
    tickerStarted = false
    tickerHandler.removeCallbacks(tickerRunnable)
  }

  private fun sendTickEvent() {
    val intent = Intent(AutomationNotificationContract.ACTION_TICK)
      .setPackage(packageName)
    sendBroadcast(intent)
  }
}
