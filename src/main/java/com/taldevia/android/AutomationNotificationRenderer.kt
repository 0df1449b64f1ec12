/*
 * Stateless helpers used by both the module and the service: a notification permission check,
 * channel creation, building a notification from a snapshot and reading a snapshot from intent
 * extras. The buttons are broadcast PendingIntents to AutomationActionReceiver; the first toggles
 * between stop and start by snapshot.running, and the second always exits. Tapping the
 * notification body opens the app's launch activity when one exists.
 */
package com.taldevia.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object AutomationNotificationRenderer {
  fun canPostNotifications(context: Context): Boolean {
    // Before API 33 posting needs no runtime permission, so the check passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true
    }

    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
  }

  fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }

    // Creating a channel whose id already exists adds no second one, so callers can run this
    // before every post.
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      AutomationNotificationContract.CHANNEL_ID,
      "Automation Control",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Automation quick controls"
      setShowBadge(false)
    }

    manager.createNotificationChannel(channel)
  }

  fun buildNotification(
    context: Context,
    snapshot: AutomationNotificationSnapshot,
    ongoing: Boolean
  ): Notification {
    // With the default snapshot the expanded body is four lines: Automation, Accounts: 0, Coins:
    // 0, Tasks: 0. The collapsed view shows only the summary.
    val expandedText = "${snapshot.summary}\n${snapshot.accountsLine}\n${snapshot.coinsLine}\n${snapshot.tasksLine}"

    // All three intents are built, though the toggle button uses only one of start and stop.
    val startPendingIntent = createActionPendingIntent(
      context,
      AutomationNotificationContract.ACTION_START
    )

    val stopPendingIntent = createActionPendingIntent(
      context,
      AutomationNotificationContract.ACTION_STOP
    )

    val exitPendingIntent = createActionPendingIntent(
      context,
      AutomationNotificationContract.ACTION_EXIT
    )

    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    // With no launch activity the content intent is null, and tapping the body opens nothing.
    val openAppPendingIntent = if (launchIntent != null) {
      // FLAG_IMMUTABLE is required for PendingIntents from API 31, and UPDATE_CURRENT refreshes
      // the extras of a matching existing one.
      PendingIntent.getActivity(
        context,
        9300,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    } else {
      null
    }

    // For example, running = true shows stopActionLabel and sends ACTION_STOP, while running =
    // false shows startActionLabel and sends ACTION_START.
    val toggleLabel = if (snapshot.running) snapshot.stopActionLabel else snapshot.startActionLabel
    val toggleIntent = if (snapshot.running) stopPendingIntent else startPendingIntent

    // The app's own icon serves as the small icon, and setOnlyAlertOnce with setSilent keep
    // repeated updates quiet.
    return NotificationCompat.Builder(context, AutomationNotificationContract.CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(snapshot.title)
      .setContentText(snapshot.summary)
      .setStyle(
        NotificationCompat.BigTextStyle()
          .setBigContentTitle(snapshot.title)
          .bigText(expandedText)
      )
      .setOngoing(ongoing)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(openAppPendingIntent)
      .addAction(0, toggleLabel, toggleIntent)
      .addAction(0, snapshot.exitActionLabel, exitPendingIntent)
      .build()
  }

  /**
   * Each absent extra takes the fallback's field, so an intent holding only EXTRA_COINS = 5
   * returns the fallback with coins 5. The default fallback has running = false, unlike the
   * service's initial snapshot.
   */
  fun snapshotFromIntent(
    intent: Intent?,
    fallback: AutomationNotificationSnapshot = AutomationNotificationSnapshot(
      running = false,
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
  ): AutomationNotificationSnapshot {
    if (intent == null) {
      return fallback
    }

    return AutomationNotificationSnapshot(
      running = intent.getBooleanExtra(AutomationNotificationContract.EXTRA_RUNNING, fallback.running),
      coins = intent.getIntExtra(AutomationNotificationContract.EXTRA_COINS, fallback.coins),
      tasksDone = intent.getIntExtra(AutomationNotificationContract.EXTRA_TASKS_DONE, fallback.tasksDone),
      activeAccounts = intent.getIntExtra(AutomationNotificationContract.EXTRA_ACTIVE_ACCOUNTS, fallback.activeAccounts),
      title = intent.getStringExtra(AutomationNotificationContract.EXTRA_TITLE) ?: fallback.title,
      summary = intent.getStringExtra(AutomationNotificationContract.EXTRA_SUMMARY) ?: fallback.summary,
      accountsLine = intent.getStringExtra(AutomationNotificationContract.EXTRA_ACCOUNTS_LINE) ?: fallback.accountsLine,
      coinsLine = intent.getStringExtra(AutomationNotificationContract.EXTRA_COINS_LINE) ?: fallback.coinsLine,
      tasksLine = intent.getStringExtra(AutomationNotificationContract.EXTRA_TASKS_LINE) ?: fallback.tasksLine,
      startActionLabel = intent.getStringExtra(AutomationNotificationContract.EXTRA_START_ACTION_LABEL) ?: fallback.startActionLabel,
      stopActionLabel = intent.getStringExtra(AutomationNotificationContract.EXTRA_STOP_ACTION_LABEL) ?: fallback.stopActionLabel,
      exitActionLabel = intent.getStringExtra(AutomationNotificationContract.EXTRA_EXIT_ACTION_LABEL) ?: fallback.exitActionLabel
    )
  }

  /**
   * The explicit intent targets AutomationActionReceiver, so only that receiver gets the button
   * press.
   */
  private fun createActionPendingIntent(context: Context, action: String): PendingIntent {
    val intent = Intent(context, AutomationActionReceiver::class.java).apply {
      this.action = action
    }

    // Each button action gets its own request code, and 9199 covers any other action string.
    val requestCode = when (action) {
      AutomationNotificationContract.ACTION_START -> 9101
      AutomationNotificationContract.ACTION_STOP -> 9102
      AutomationNotificationContract.ACTION_EXIT -> 9103
      else -> 9199
    }

    return PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
