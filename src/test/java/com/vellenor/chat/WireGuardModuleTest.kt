/*
 * Tests WireGuardModule through ReactHost, where Robolectric records the VPN service and the
 * consent dialog and ShadowGoBackend moves the tunnel to whatever state it is asked for. Each test
 * gets a new host, which resets the service's static backend and connected flag. Outcomes are read
 * from promise values and codes, getStatus, the host's service controller, and the diagnostic step
 * log. steps reads that log as "|"-separated strings whose first field is a sequence number and
 * whose third and fourth fields are the step and its status. Tests that check step order clear the
 * log first, so only their own steps are compared.
 */
package com.vellenor.chat

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import expo.modules.foregroundservice.PhantomForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class WireGuardModuleTest {
  private val host = ReactHost()
  private val vpn = host.vpn
  private val config = javaClass.getResource("phantom.conf")!!.readText()

  /**
   * Only entries numbered above sinceSeq come back; 0 returns the whole log.
   */
  private fun steps(sinceSeq: Int = 0): List<String> {
    val array = host.call("getDiagSteps") { vpn.getDiagSteps(sinceSeq, it) }.value as ReadableArray
    return (0 until array.size()).map { array.getString(it)!! }
  }

  /** The step log's "step|status" pairs since it was last cleared. */
  private fun stepNames() = steps().map { it.split("|").let { part -> "${part[2]}|${part[3]}" } }

  private fun clearSteps() = host.call("clearDiagSteps") { vpn.clearDiagSteps(it) }

  private fun connect(config: String) = host.call("connect") { vpn.connect(config, false, it) }

  private fun status() = host.call("getStatus") { vpn.getStatus(it) }.value

  private fun disconnect() = host.call("disconnect") { vpn.disconnect(it) }

  @Test
  fun connectAsksConsentAndBringsTheTunnelUp() {
    clearSteps()
    assertEquals(true, connect(config).value)
    assertEquals("CONNECTED", status())
    // Consent comes first, then the service is created; connect takes the tunnel down before it
    // brings it up.
    assertEquals(listOf("permission|GRANTED", "service|created", "connect|DOWN_OK", "connect|OK"), stepNames())
  }

  @Test
  fun connectIsRejectedWhenConsentIsDeniedOrCannotBeAsked() {
    // ReactHost then answers the dialog with RESULT_CANCELED; the connect rejects and no service
    // is ever created.
    host.grantConsent = false
    assertEquals("VPN_PERMISSION_DENIED", connect(config).code)
    assertNull(host.service)

    // With the host destroyed there is no activity to show the dialog from, and connect rejects
    // with VPN_ERROR.
    host.ctx.onHostDestroy()
    assertEquals("VPN_ERROR", connect(config).code)
  }

  @Test
  fun connectWithABrokenConfigRejectsAndLogsAFailure() {
    // A null prepare result means consent is already given, so no dialog is shown.
    ShadowVpnService.setPrepareResult(null)
    clearSteps()
    assertEquals("VPN_ERROR", connect("[Interface]\nPrivateKey = nope").code)
    assertEquals("connect|FAIL", stepNames().last())
    assertEquals("DISCONNECTED", status())
  }

  @Test
  fun reconnectStartsTheServiceAndBringsANewTunnelUp() {
    clearSteps()
    assertEquals(true, host.call("reconnect") { vpn.reconnect(config, false, it) }.value)
    assertEquals("CONNECTED", status())
    // No permission step is expected: the log starts at the service's creation.
    assertEquals(listOf("service|created", "reconnect|DOWN_OK", "reconnect|UP_OK"), stepNames())
  }

  @Test
  fun disconnectBringsTheTunnelDownAndStopsTheService() {
    connect(config)
    assertEquals(true, disconnect().value)
    assertNull(host.service)
    assertEquals("DISCONNECTED", status())

    // With no tunnel (the config failed), the service is still stopped.
    assertEquals("VPN_ERROR", host.call("reconnect") { vpn.reconnect("junk", false, it) }.code)
    // The failed reconnect has still started the service.
    assertNotNull(host.service)
    assertEquals(true, disconnect().value)
    assertNull(host.service)
  }

  @Test
  fun disconnectDuringConnectBringsDownTheTunnelThatConnectBringsUp() {
    ShadowVpnService.setPrepareResult(null)
    clearSteps()
    // Made without host.call, so the test does not block until connect settles and can disconnect
    // while it runs.
    val connecting = host.Call("connect").also { vpn.connect(config, false, it) }
    // Connect now sleeps after its DOWN; the disconnect's stop makes it start the service again.
    host.runUntil { "connect|DOWN_OK" in stepNames() }
    val disconnecting = host.Call("disconnect").also { vpn.disconnect(it) }
    // Both promises must settle before the final state is checked.
    host.runUntil { connecting.settled && disconnecting.settled }
    assertEquals("DISCONNECTED", status())
    assertNull(host.service)
  }

  @Test
  fun statusIsDisconnectedWhenTheFlagIsStale() {
    // getStatus does not go by the flag alone: it answers DISCONNECTED and resets the flag.
    WireGuardVpnService.isConnected = true
    assertEquals("DISCONNECTED", status())
    assertFalse(WireGuardVpnService.isConnected)
  }

  @Test
  fun serviceCreatesTheBackendAndItsDestroyTakesAConnectedTunnelDown() {
    connect(config)
    assertNotNull(WireGuardVpnService.goBackend)
    // Destroying the controller directly, rather than through disconnect, shows what the service's
    // own teardown does.
    host.service!!.destroy()
    assertFalse(WireGuardVpnService.isConnected)
    assertNull(WireGuardVpnService.goBackend)
    assertEquals("service|destroyed", stepNames().last())
  }

  @Test
  fun stepLogKeepsTheNewest200AndNumbersRunOnAfterClearing() {
    clearSteps()
    // 250 entries, S0 to S249, leave the newest 200, so the first is S50.
    repeat(250) { WireGuardVpnService.addDiag("step", "S$it") }
    val all = steps()
    assertEquals(200, all.size)
    assertEquals("S50", all.first().split("|")[3])
    // The newest entry's number; steps(last - 2) must then return only the two entries above it.
    val last = all.last().substringBefore("|").toInt()
    assertEquals(listOf("S248", "S249"), steps(last - 2).map { it.split("|")[3] })

    clearSteps()
    assertEquals(emptyList<String>(), steps())
    WireGuardVpnService.addDiag("step", "after")
    // Clearing empties the log but keeps the numbering, so the next entry is last + 1.
    assertEquals(last + 1, steps(last).single().substringBefore("|").toInt())
  }

  @Test
  fun settingsHelpersOpenTheSystemScreensAndTheKillSwitchKeepsItsFixedAnswers() {
    val power = host.app.getSystemService(Context.POWER_SERVICE) as PowerManager
    // The shadow PowerManager reports this package as exempt, which isIgnoringBatteryOptimizations
    // should return.
    shadowOf(power).setIgnoringBatteryOptimizations("com.vellenor.chat", true)
    assertEquals(true, host.call("isIgnoring") { vpn.isIgnoringBatteryOptimizations(it) }.value)

    assertEquals(true, host.call("request") { vpn.requestIgnoreBatteryOptimizations(it) }.value)
    val request = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:com.vellenor.chat", request.dataString)
    // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, request.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

    assertEquals(true, host.call("alwaysOn") { vpn.openAlwaysOnSettings(it) }.value)
    assertEquals("android.settings.VPN_SETTINGS", shadowOf(host.app).nextStartedActivity.action)

    assertEquals(true, host.call("setKillSwitch") { vpn.setKillSwitch(true, it) }.value)
    // setKillSwitch resolves true, yet isKillSwitchEnabled still answers false.
    assertEquals(false, host.call("isKillSwitchEnabled") { vpn.isKillSwitchEnabled(it) }.value)
  }

  @Test
  fun messagePollCredentialsReachTheServiceAndThePreferences() {
    // No app mode is passed in, yet "vpn" is expected in both places; the refresh token is
    // expected only in the preferences.
    val set = host.call("set") { vpn.setMessagePollCredentials("https://chat.invalid", "tok", "u1", "ref", it) }
    assertEquals(true, set.value)
    assertEquals("https://chat.invalid", PhantomForegroundService.pollServerUrl)
    assertEquals("tok", PhantomForegroundService.pollAuthToken)
    assertEquals("u1", PhantomForegroundService.pollUserId)
    assertEquals("vpn", PhantomForegroundService.pollAppMode)
    val prefs = host.app.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE)
    // Comparing prefs.all checks that no other keys were written.
    assertEquals(
      mapOf("poll_server_url" to "https://chat.invalid", "poll_auth_token" to "tok", "poll_user_id" to "u1",
        "poll_app_mode" to "vpn", "poll_refresh_token" to "ref"),
      prefs.all)
  }
}
