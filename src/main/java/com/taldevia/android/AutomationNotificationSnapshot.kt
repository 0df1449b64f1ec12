package com.taldevia.android

/**
 * Everything the notification shows: the counters, the texts and the three button labels. The
 * module builds it from JS's values and the service rebuilds it from its intent's extras.
 */
data class AutomationNotificationSnapshot(
  val running: Boolean,
  val coins: Int,
  val tasksDone: Int,
  val activeAccounts: Int,
  val title: String,
  val summary: String,
  val accountsLine: String,
  val coinsLine: String,
  val tasksLine: String,
  val startActionLabel: String,
  val stopActionLabel: String,
  val exitActionLabel: String
)
