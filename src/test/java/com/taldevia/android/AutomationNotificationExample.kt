/*
 * Plays one session of the app under Robolectric, reusing StartedApp from the test file to act as
 * both the user and the JS side. JS asks for the running state, the user taps Stop, JS asks for
 * the stopped state, and finally JS clears. After each step it prints the events JS received and
 * the notification that is posted.
 */
package com.taldevia.android

import android.app.Notification

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app run as its user runs it, under Robolectric: README's start command. It prints what the
 * project's code shows and asserts nothing. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AutomationNotificationExample {
  @Test
  fun run() = with(StartedApp()) {
    println("JS calls update(running = true, coins = 120, tasksDone = 7, activeAccounts = 3, ...)")
    val service = startRunning()
    idle()
    show()

    println("The user taps Stop")
    tap("Stop")
    events.forEach { (name, payload) -> println("  JS gets $name $payload") }
    println("  consumePendingCommand resolves ${consumePendingCommand()}")

    println("JS calls update(running = false, ...)")
    update(running = false)
    // Pops the intent that update(running = false) asked Android to start. Robolectric only
    // records the request and does not run the service itself.
    val asked = shadowOf(app).nextStartedService
    // Start id 2 follows the 1 that startRunning used. The popped intent is delivered to the
    // service that is already running, and then the service is destroyed.
    service.withIntent(asked).startCommand(0, 2).destroy()
    println("  service gets ${asked.action}, stopped itself: ${shadowOf(service.get()).isStoppedBySelf}")
    show()

    println("JS calls clear()")
    module.clear()
    println("  service stopped: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")
    show()
  }

  private fun StartedApp.show() {
    // Prints a placeholder instead of details when nothing is posted under the ID, which the test
    // file expects after clear().
    val shown = notification() ?: return println("  no notification")
    println("  notification ${AutomationNotificationContract.NOTIFICATION_ID}, ongoing = ${shown.ongoing}")
    println("  title: ${shown.text(Notification.EXTRA_TITLE)}")
    println("  text: ${shown.text(Notification.EXTRA_TEXT)}")
    // The expanded text joins the summary and the three lines with newlines, so those are swapped
    // for bars to keep the output on one line.
    println("  expanded: ${shown.text(Notification.EXTRA_BIG_TEXT).replace("\n", " | ")}")
    println("  buttons: ${shown.actions.joinToString { it.title }}")
  }
}
