package com.vellenor.chat

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays React Native and Android around the modules, for the tests and the example. React Native:
 * a context with an active JS side whose RCTDeviceEventEmitter records each event, the modules as
 * WireGuardPackage gives them, and promises that record how they settle. Android, which
 * Robolectric only records: WireGuardVpnService is created and destroyed when the module starts and
 * stops it, and the user answers the VPN consent dialog as [grantConsent] says.
 */
class ReactHost(private val print: (String) -> Unit = {}) {
  val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
  var grantConsent = true
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  var service: ServiceController<WireGuardVpnService>? = null

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events += eventName to data as ReadableMap
      print("event $eventName $data")
    }
  }

  val ctx = object : BridgeReactContext(app) {
    override fun hasActiveReactInstance() = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }

  val modules = WireGuardPackage().createNativeModules(ctx).associateBy { it.name }
  val socket = modules["PhantomSocketModule"] as PhantomSocketModule
  val vpn = modules["WireGuardModule"] as WireGuardModule

  init {
    // The service's companion outlives a test; each host starts with no service, as a new app does.
    WireGuardVpnService.goBackend = null
    WireGuardVpnService.isConnected = false
    ctx.onHostResume(activity)
  }

  /** A JS promise: it records how it settles, and prints it. */
  inner class Call(private val name: String) : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null

    private fun settle(result: String) {
      settled = true
      print("$name -> $result")
    }

    override fun resolve(value: Any?) {
      this.value = value
      settle("resolved $value")
    }

    private fun fail(code: String?, message: String?) {
      this.code = code
      settle("rejected $code: $message")
    }

    override fun reject(code: String, message: String?) = fail(code, message)
    override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
    override fun reject(throwable: Throwable) = fail(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) =
      fail(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      fail(code, message)
    @Deprecated("React Native's own deprecation")
    override fun reject(message: String) = fail(null, message)
  }

  /** Makes a call as JS does, and lets Android run until its promise settles. */
  fun call(name: String, method: (Promise) -> Unit): Call {
    val call = Call(name)
    method(call)
    runUntil { call.settled }
    return call
  }

  /** The events named [name] that JS has received. */
  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Lets Android run (posted runnables, services, the consent dialog) until [done] holds. */
  fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      // Checked first, so what happened before it is played before returning.
      val finished = done()
      shadowOf(Looper.getMainLooper()).idle()
      playAndroid()
      if (finished) return
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(10)
    }
  }

  private fun playAndroid() {
    val shadowApp = shadowOf(app)
    while (true) {
      val intent = shadowApp.nextStartedService ?: break
      val running = service ?: Robolectric.buildService(WireGuardVpnService::class.java, intent).create()
        .also { print("WireGuardVpnService created") }
      service = running.startCommand(0, 1)
    }
    while (shadowApp.nextStoppedService != null) {
      service?.destroy()?.also { print("WireGuardVpnService destroyed") }
      service = null
    }
    val dialog = shadowOf(activity).nextStartedActivityForResult ?: return
    if (dialog.requestCode != WireGuardModule.VPN_PERMISSION_CODE) return
    if (grantConsent) ShadowVpnService.setPrepareResult(null)
    val result = if (grantConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED
    print("VPN consent ${if (grantConsent) "granted" else "denied"}")
    ctx.onActivityResult(activity, dialog.requestCode, result, null)
  }
}
