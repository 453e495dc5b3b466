/*
 * Runs the modules' calls in sequence through ReactHost against a chat server at PORT, printing
 * each promise's result, each JS event, each service start and stop and each started settings
 * screen. It asserts nothing; the printed log is the result. Where a promise settling does not
 * mean the matching JS event has arrived, runUntil waits on the event itself.
 */
package com.vellenor.chat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: the app's calls, in order, as JS makes them, against the stub chat server on
 * PORT. The default test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val host = ReactHost { println(it) }
  private val socket = host.socket
  private val vpn = host.vpn

  @Test
  fun run() {
    val url = "http://127.0.0.1:${System.getenv("PORT") ?: "3000"}"
    // Made before connect, so the log shows how emit answers on a socket that has not joined.
    host.call("socket.emit before connect") { socket.emit("chat", "{}", it) }
    host.call("socket.connect $url") { socket.connect(url, """{"token":"demo-token","userId":"u1"}""", it) }
    host.runUntil { host.events(PhantomSocketModule.JS_EVENT_CONNECT).isNotEmpty() }
    host.call("socket.emit object") { socket.emit("chat", """{"text":"hello"}""", it) }
    host.call("socket.emit string") { socket.emit("typing", "u1 is typing", it) }
    // Events named "auth" are left out of the count, so the wait ends on the second event with any
    // other name.
    host.runUntil { host.events(PhantomSocketModule.JS_EVENT_EVENT).count { it.getString("event") != "auth" } == 2 }
    host.call("socket.getConnected") { socket.getConnected(it) }
    host.call("socket.disconnect") { socket.disconnect(it) }
    host.runUntil { host.events(PhantomSocketModule.JS_EVENT_DISCONNECT).isNotEmpty() }

    // The config is a test resource next to this class; the !! stops the run if it is missing.
    val config = javaClass.getResource("phantom.conf")!!.readText()
    host.call("vpn.connect") { vpn.connect(config, false, it) }
    host.call("vpn.getStatus") { vpn.getStatus(it) }
    host.call("vpn.reconnect") { vpn.reconnect(config, false, it) }
    host.call("vpn.getDiagSteps(0)") { vpn.getDiagSteps(0, it) }
    // This follows a live tunnel, so the log shows a failed connect while one is up.
    host.call("vpn.connect with a broken config") { vpn.connect("[Interface]\nPrivateKey = nope", false, it) }
    host.call("vpn.disconnect") { vpn.disconnect(it) }
    host.call("vpn.getStatus") { vpn.getStatus(it) }
    host.call("vpn.clearDiagSteps") { vpn.clearDiagSteps(it) }
    host.call("vpn.isIgnoringBatteryOptimizations") { vpn.isIgnoringBatteryOptimizations(it) }
    host.call("vpn.requestIgnoreBatteryOptimizations") { vpn.requestIgnoreBatteryOptimizations(it) }
    // This prints the next activity Robolectric recorded, so it has to follow, right away, the
    // call whose screen it should show.
    printStartedActivity()
    host.call("vpn.openAlwaysOnSettings") { vpn.openAlwaysOnSettings(it) }
    printStartedActivity()
    host.call("vpn.setMessagePollCredentials") {
      vpn.setMessagePollCredentials("https://chat.invalid", "token", "u1", "refresh", it)
    }
    host.call("vpn.setKillSwitch(true)") { vpn.setKillSwitch(true, it) }
    host.call("vpn.isKillSwitchEnabled") { vpn.isKillSwitchEnabled(it) }
  }

  /**
   * nextStartedActivity takes recorded activity starts in order, one per call.
   */
  private fun printStartedActivity() {
    val intent = shadowOf(host.app).nextStartedActivity
    println("  started activity ${intent.action} ${intent.data ?: ""}")
  }
}
