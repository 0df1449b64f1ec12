/*
 * Names shared by the receiver, service, module and renderer: the channel and notification id,
 * service commands, button actions, in-app event and tick actions, and extra keys.
 */
package com.taldevia.android

object AutomationNotificationContract {
  const val CHANNEL_ID = "automation_control_channel"
  /**
   * startForeground, notify and cancel all use this one id, so every call replaces or removes the
   * same notification.
   */
  const val NOTIFICATION_ID = 3010

  const val ACTION_SERVICE_START = "com.taldevia.android.AUTOMATION_SERVICE_START"
  const val ACTION_SERVICE_UPDATE = "com.taldevia.android.AUTOMATION_SERVICE_UPDATE"
  const val ACTION_SERVICE_STOP = "com.taldevia.android.AUTOMATION_SERVICE_STOP"

  const val ACTION_START = "com.taldevia.android.AUTOMATION_START"
  const val ACTION_STOP = "com.taldevia.android.AUTOMATION_STOP"
  const val ACTION_EXIT = "com.taldevia.android.AUTOMATION_EXIT"

  /**
   * ACTION_EVENT carries EXTRA_COMMAND from the receiver to the module, while ACTION_TICK carries
   * no extras.
   */
  const val ACTION_EVENT = "com.taldevia.android.AUTOMATION_CONTROL_EVENT"
  const val ACTION_TICK = "com.taldevia.android.AUTOMATION_TICK"

  const val EXTRA_COMMAND = "command"
  const val EXTRA_RUNNING = "running"
  const val EXTRA_COINS = "coins"
  const val EXTRA_TASKS_DONE = "tasksDone"
  const val EXTRA_ACTIVE_ACCOUNTS = "activeAccounts"
  const val EXTRA_TITLE = "title"
  const val EXTRA_SUMMARY = "summary"
  const val EXTRA_ACCOUNTS_LINE = "accountsLine"
  const val EXTRA_COINS_LINE = "coinsLine"
  const val EXTRA_TASKS_LINE = "tasksLine"
  const val EXTRA_START_ACTION_LABEL = "startActionLabel"
  const val EXTRA_STOP_ACTION_LABEL = "stopActionLabel"
  const val EXTRA_EXIT_ACTION_LABEL = "exitActionLabel"
}
