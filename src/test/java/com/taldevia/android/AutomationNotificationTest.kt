/*
 * Checks the notification feature end to end under Robolectric. StartedApp stands in for the user
 * and for JS: it starts MainActivity so the React context and the module exist, records every
 * device event, and drives the module, the buttons and the command store. Robolectric records a
 * started service but does not run it, so the tests pop the recorded intent and run the service
 * through a ServiceController, giving each start the next start id. Idling the main looper runs
 * the posted work, including broadcasts and the timed ticks.
 */
package com.taldevia.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The app as its user starts it: MainApplication, with MainActivity up and the JS side listening. */
internal class StartedApp {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * setup() takes MainActivity through onCreate, and ReactActivity creates the React context
   * there, so the !! below holds.
   */
  val reactContext = run {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    app.reactNativeHost.reactInstanceManager.currentReactContext!!
  }
  /**
   * Looks the module up by its name, the way JS reaches it.
   */
  val module = reactContext.getNativeModule("AutomationNotification") as AutomationNotificationModule
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  init {
    // Converts each payload to a plain map so assertions can compare it with mapOf. The cast
    // throws if an event carries anything but a WritableMap.
    reactContext.deviceEventListeners += { name, data -> events += name to (data as WritableMap).toHashMap() }
  }

  /**
   * Without this grant, update(running = true) starts no service, as the permission test checks.
   */
  fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

  /**
   * The counts 120, 7 and 3 match the fixed text lines; only running and the summary change.
   */
  fun update(running: Boolean) = module.update(
    running, 120, 7, 3, "TaldeVia", if (running) "Automation running" else "Automation stopped",
    "Accounts: 3", "Coins: 120", "Tasks: 7", "Start", "Stop", "Exit"
  )

  /** JS asks for the running state, and Android runs the service that the module started. */
  fun startRunning(): ServiceController<AutomationKeepAliveService> {
    grantNotifications()
    update(running = true)
    // The intent the module asked to start; start id 1 is its first delivery.
    val intent = shadowOf(app).nextStartedService
    return Robolectric.buildService(AutomationKeepAliveService::class.java, intent).create().startCommand(0, 1)
  }

  /**
   * Null when nothing is posted under the ID or it has been removed.
   */
  fun notification(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AutomationNotificationContract.NOTIFICATION_ID)

  fun tap(label: String) {
    // Sends the PendingIntent of the button whose title matches, and throws if no such button
    // exists. idle() then delivers the broadcast it triggers.
    notification()!!.actions.first { it.title == label }.actionIntent.send()
    idle()
  }

  fun consumePendingCommand(): Any? {
    // The marker tells a promise that was never resolved apart from one resolved with null.
    var resolved: Any? = "unresolved"
    module.consumePendingCommand(object : Promise {
      override fun resolve(value: Any?) {
        resolved = value
      }
    })
    return resolved
  }

  /**
   * Runs every task that is already due without moving the clock forward.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A missing extra reads as the text "null".
 */
internal fun Notification.text(key: String) = extras.getCharSequence(key).toString()

/**
 * Infix `and` binds tighter than `!=`, so the mask is applied before the comparison.
 */
internal val Notification.ongoing get() = flags and Notification.FLAG_ONGOING_EVENT != 0

@RunWith(RobolectricTestRunner::class)
class AutomationNotificationTest {
  /**
   * A fresh StartedApp, with its own event list, is built before each test.
   */
  private lateinit var started: StartedApp

  @Before
  fun start() {
    started = StartedApp()
  }

  @Test
  fun runningUpdateStartsForegroundServiceWithOngoingNotification() = with(started) {
    val service = startRunning().get()

    assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
    val shown = notification()!!
    assertEquals("TaldeVia", shown.text(Notification.EXTRA_TITLE))
    assertEquals("Automation running", shown.text(Notification.EXTRA_TEXT))
    // The expanded text is the summary followed by the accounts, coins and tasks lines, one per
    // line.
    assertEquals("Automation running\nAccounts: 3\nCoins: 120\nTasks: 7", shown.text(Notification.EXTRA_BIG_TEXT))
    assertTrue(shown.ongoing)
    // A running notification offers Stop and Exit but not Start.
    assertEquals(listOf("Stop", "Exit"), shown.actions.map { it.title })
    assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
  }

  @Test
  fun stoppedUpdateStopsServiceAndPostsDismissibleNotification() = with(started) {
    val controller = startRunning()
    update(running = false)
    // Android runs what the module asked of the running service, then destroys it.
    controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).destroy()

    val shown = notification()!!
    assertEquals("Automation stopped", shown.text(Notification.EXTRA_TEXT))
    assertTrue(!shown.ongoing)
    assertEquals(listOf("Start", "Exit"), shown.actions.map { it.title })
    // The service stopped itself after being given the stopped state.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun withoutPermissionNothingIsPostedAndTheServiceStopsItself() = with(started) {
    update(running = true)
    // Without the permission, the module asks for no service at all.
    assertNull(shadowOf(app).nextStartedService)

    // Even if the service is started anyway, it stops itself and posts nothing.
    val intent = Intent(app, AutomationKeepAliveService::class.java)
      .setAction(AutomationNotificationContract.ACTION_SERVICE_START)
    val service = Robolectric.buildService(AutomationKeepAliveService::class.java, intent).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(notification())
  }

  @Test
  fun ticksEverySecondWhileRunningAndStopWithTheStoppedStateOrTheService() = with(started) {
    val controller = startRunning()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // Over two seconds there is one tick at the start and one after each second, which makes
    // three.
    assertEquals(3, events.size)
    assertEquals("automationNotificationTick", events[0].first)
    assertTrue(events[0].second["timestamp"] is Double)

    // An update carrying only running = false stops the ticks, so no new events arrive over the
    // next three seconds.
    controller.get().onStartCommand(
      Intent(AutomationNotificationContract.ACTION_SERVICE_UPDATE).putExtra(AutomationNotificationContract.EXTRA_RUNNING, false), 0, 2
    )
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(3, events.size)

    controller.get().onStartCommand(
      Intent(AutomationNotificationContract.ACTION_SERVICE_UPDATE).putExtra(AutomationNotificationContract.EXTRA_RUNNING, true), 0, 3
    )
    // Switching back to running ticks at once without the clock moving, which makes four events;
    // destroying the service then ends the ticks.
    idle()
    assertEquals(4, events.size)
    controller.destroy()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(4, events.size)
  }

  @Test
  fun stopButtonStoresAndEmitsStop() = with(started) {
    startRunning()
    // Drops the ticks so that only the button's event is left.
    events.clear()
    tap("Stop")

    assertEquals(listOf("automationNotificationAction" to mapOf("command" to "stop")), events)
    assertEquals("stop", AutomationNotificationCommandStore.consumePendingCommand(app))
  }

  @Test
  fun startButtonOpensTheAppOnlyWithoutALiveReactContext() = with(started) {
    grantNotifications()
    update(running = false)
    tap("Start")
    assertEquals(listOf("automationNotificationAction" to mapOf("command" to "start")), events)
    assertEquals("start", AutomationNotificationCommandStore.consumePendingCommand(app))
    // With a live React context, Start only signals JS and opens no activity.
    assertNull(shadowOf(app).nextStartedActivity)

    // After this the React context is null, so Start opens MainActivity. The launch needs
    // FLAG_ACTIVITY_NEW_TASK because it does not come from an activity.
    app.reactNativeHost.reactInstanceManager.destroy()
    tap("Start")
    assertEquals("start", AutomationNotificationCommandStore.consumePendingCommand(app))
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun exitButtonStoresEmitsStopsTheServiceAndRemovesTheNotification() = with(started) {
    startRunning()
    events.clear()
    tap("Exit")

    assertEquals(listOf("automationNotificationAction" to mapOf("command" to "exit")), events)
    assertEquals("exit", AutomationNotificationCommandStore.consumePendingCommand(app))
    // Exit stops the service and removes the notification, besides signalling JS.
    assertEquals(AutomationKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertNull(notification())
  }

  @Test
  fun consumePendingCommandResolvesTheStoredCommandOnce() = with(started) {
    AutomationNotificationCommandStore.setPendingCommand(app, "stop")
    // The later command replaces the earlier one, and consuming it clears the store, so a second
    // read resolves null.
    AutomationNotificationCommandStore.setPendingCommand(app, "start")

    assertEquals("start", consumePendingCommand())
    assertNull(consumePendingCommand())
  }

  @Test
  fun clearStopsTheServiceAndRemovesTheNotification() = with(started) {
    startRunning()
    module.clear()

    assertEquals(AutomationKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertNull(notification())
  }

  @Test
  fun serviceUpdatesKeepMissingExtrasIgnoreNullOrUnknownIntentsAndStop() = with(started) {
    val service = startRunning().get()

    service.onStartCommand(
      Intent(AutomationNotificationContract.ACTION_SERVICE_UPDATE).putExtra(AutomationNotificationContract.EXTRA_TITLE, "Renamed"), 0, 2
    )
    val updated = notification()!!
    assertEquals("Renamed", updated.text(Notification.EXTRA_TITLE))
    assertEquals("Automation running\nAccounts: 3\nCoins: 120\nTasks: 7", updated.text(Notification.EXTRA_BIG_TEXT))
    assertEquals(listOf("Stop", "Exit"), updated.actions.map { it.title })

    // A null intent or an unknown action changes nothing and does not stop the service.
    service.onStartCommand(null, 0, 3)
    service.onStartCommand(Intent("unknown").putExtra(AutomationNotificationContract.EXTRA_TITLE, "Ignored"), 0, 4)
    assertEquals("Renamed", notification()!!.text(Notification.EXTRA_TITLE))
    assertTrue(!shadowOf(service).isStoppedBySelf)

    service.onStartCommand(Intent(AutomationNotificationContract.ACTION_SERVICE_STOP), 0, 5)
    assertTrue(!shadowOf(service).isLastForegroundNotificationAttached)
    // Stop detaches the foreground notification and stops with its own start id, 5, but leaves the
    // notification posted.
    assertEquals(5, shadowOf(service).stopSelfId)
    assertEquals("Renamed", notification()!!.text(Notification.EXTRA_TITLE))
  }

  @Test
  fun theModuleIsFoundByNameAndInvalidatingItUnregistersItsReceivers() = with(started) {
    assertEquals("AutomationNotification", module.getName())
    val event = Intent(AutomationNotificationContract.ACTION_EVENT)
      .setPackage(app.packageName)
      .putExtra(AutomationNotificationContract.EXTRA_COMMAND, "stop")
    // A broadcast scoped to the package with a command reaches JS as exactly one event.
    app.sendBroadcast(event)
    idle()
    assertEquals(1, events.size)

    app.reactNativeHost.reactInstanceManager.destroy()
    // destroy() has already invalidated the module, so this is a second call. After it, neither
    // the event broadcast nor the tick broadcast reaches JS.
    module.invalidate()
    app.sendBroadcast(event)
    app.sendBroadcast(Intent(AutomationNotificationContract.ACTION_TICK).setPackage(app.packageName))
    idle()
    assertEquals(1, events.size)
  }

  @Test
  fun unknownButtonActionsAndEventsWithoutACommandDoNothing() = with(started) {
    AutomationActionReceiver().onReceive(app, null)
    AutomationActionReceiver().onReceive(app, Intent("unknown"))
    app.sendBroadcast(Intent(AutomationNotificationContract.ACTION_EVENT).setPackage(app.packageName))
    idle()

    // The only broadcast recorded is the one sent above, so the receiver sent none for the null or
    // unknown intents.
    assertEquals(1, shadowOf(app).broadcastIntents.size)
    assertTrue(events.isEmpty())
    assertNull(AutomationNotificationCommandStore.consumePendingCommand(app))
  }
}
