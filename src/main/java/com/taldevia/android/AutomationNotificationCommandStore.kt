/*
 * Keeps one pending notification command in private shared preferences. Each set overwrites the
 * last, so only the newest unread command survives.
 */
package com.taldevia.android

import android.content.Context

object AutomationNotificationCommandStore {
  private const val PREFS_NAME = "automation_notification_state"
  private const val KEY_PENDING_COMMAND = "pending_command"

  fun setPendingCommand(context: Context, command: String) {
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PENDING_COMMAND, command)
      .apply()
  }

  fun consumePendingCommand(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val command = prefs.getString(KEY_PENDING_COMMAND, null)
    if (command != null) {
      // It is removed on read, so the same stored command is returned at most once.
      prefs.edit().remove(KEY_PENDING_COMMAND).apply()
    }
    return command
  }
}
