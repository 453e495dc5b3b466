package com.vellenor.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import expo.modules.foregroundservice.PhantomForegroundService
import java.io.BufferedReader
import java.io.StringReader

/**
 * React Native module for one WireGuard tunnel named "phantom". Connect, reconnect and disconnect
 * each run on a new thread because they sleep and poll for seconds.
 */
class WireGuardModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  companion object {
    /**
     * Request code for the VPN consent activity. onActivityResult ignores results that carry any
     * other code.
     */
    const val VPN_PERMISSION_CODE = 22352
  }

  // Current tunnel reference — managed by our own tunnel, NOT by GoBackend. Connect, reconnect and
  // disconnect hold the module's lock while they use it, so none misses a tunnel another brings up.
  @Volatile private var currentTunnel: PhantomWgTunnel? = null

  // State for deferred VPN permission flow
  @Volatile private var pendingPromise: Promise? = null
  /**
   * These three are set together before the consent dialog opens and cleared together when its
   * result arrives.
   */
  @Volatile private var pendingConfigStr: String? = null
  @Volatile private var pendingKillSwitch: Boolean = false

  init {
    // Once registered, every activity result reaches this module, so the request-code check
    // filters them.
    reactContext.addActivityEventListener(this)
  }

  override fun getName() = "WireGuardModule"

  // ActivityEventListener: handles VPN permission grant/deny from user dialog
  override fun onNewIntent(intent: Intent) {}
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != VPN_PERMISSION_CODE) return
    // With no pending promise the result is stale or already handled, so it is dropped.
    val promise = pendingPromise ?: return
    val configStr = pendingConfigStr ?: run {
      promise.reject("VPN_ERROR", "Pending config lost")
      pendingPromise = null
      return
    }
    val killSwitch = pendingKillSwitch
    // Cleared before acting, so a repeated result cannot settle the same promise twice.
    pendingPromise = null
    pendingConfigStr = null
    if (resultCode == Activity.RESULT_OK) {
      WireGuardVpnService.addDiag("permission", "GRANTED")
      // Connecting blocks in sleep loops, so it moves off the thread that delivers the activity
      // result.
      Thread { performConnect(configStr, killSwitch, promise) }.start()
    } else {
      WireGuardVpnService.addDiag("permission", "DENIED")
      promise.reject("VPN_PERMISSION_DENIED", "VPN permission denied by user")
    }
  }

  @ReactMethod
  fun connect(configStr: String, killSwitch: Boolean, promise: Promise) {
    Thread {
      try {
        // Phase 1: Check VPN permission on background thread; ask the user if not yet granted
        val ctx = reactContext.applicationContext
        // VpnService.prepare returns null once the user has consented, and otherwise the intent
        // for the system consent dialog.
        val permIntent: Intent? = VpnService.prepare(ctx)
        if (permIntent != null) {
          val activity = reactContext.currentActivity
          if (activity != null) {
            pendingConfigStr = configStr
            pendingKillSwitch = killSwitch
            pendingPromise = promise
            // startActivityForResult must run on the UI thread. The promise is settled later in
            // onActivityResult, not here.
            activity.runOnUiThread { activity.startActivityForResult(permIntent, VPN_PERMISSION_CODE) }
            return@Thread
          } else {
            // No activity to show the permission dialog — reject cleanly
            promise.reject("VPN_ERROR", "No foreground activity available")
            return@Thread
          }
        }
        // Phase 2: Connect now that we have permission
        performConnect(configStr, killSwitch, promise)
      } catch (e: Exception) {
        WireGuardVpnService.isConnected = false
        WireGuardVpnService.addDiag("connect", "FAIL", e.message ?: "")
        promise.reject("VPN_ERROR", e.message ?: "Connection failed")
      }
    }.start()
  }

  /**
   * Blocking steps, in order: start the service, wait for goBackend, bring any earlier tunnel
   * down, wait again if the service was torn down, then parse the config and bring a new tunnel
   * up.
   */
  @Synchronized
  private fun performConnect(configStr: String, killSwitch: Boolean, promise: Promise) {
    try {
      val ctx = reactContext.applicationContext

      // Phase 1: Ensure VPN service is running
      ctx.startService(Intent(ctx, WireGuardVpnService::class.java))

      // Wait for GoBackend to be ready from onCreate
      var svcWait = 0
      // 50 polls of 100 ms, so about 5 s at most.
      while (WireGuardVpnService.goBackend == null && svcWait < 5000) {
        Thread.sleep(100)
        svcWait += 100
      }
      if (WireGuardVpnService.goBackend == null) {
        promise.reject("VPN_ERROR", "VPN service failed to start")
        return
      }

      // Phase 2: Force clean DOWN via our OWN tunnel object.
      try {
        // With no tracked tunnel, a new object named "phantom" stands in so DOWN is still
        // requested.
        val tunnelToDown = currentTunnel ?: PhantomWgTunnel("phantom")
        WireGuardVpnService.goBackend!!.setState(tunnelToDown, Tunnel.State.DOWN, null)
        currentTunnel = null
        WireGuardVpnService.addDiag("connect", "DOWN_OK")
        // Pause so that, if DOWN stopped the service, onDestroy has nulled goBackend before the
        // check below.
        Thread.sleep(400)
      } catch (e: Exception) {
        // A failed DOWN is only logged, and connecting carries on.
        WireGuardVpnService.addDiag("connect", "DOWN_ERR", e.message ?: "")
      }

      // Phase 3: If service was destroyed by DOWN (GoBackend nulled), wait for re-creation
      if (WireGuardVpnService.goBackend == null) {
        WireGuardVpnService.addDiag("connect", "SVC_RESTART")
        ctx.startService(Intent(ctx, WireGuardVpnService::class.java))
        var restartWait = 0
        while (WireGuardVpnService.goBackend == null && restartWait < 5000) {
          Thread.sleep(100)
          restartWait += 100
        }
      }
      // Local copy because onDestroy can null the static field at any moment.
      val goBackend = WireGuardVpnService.goBackend
      if (goBackend == null) {
        promise.reject("VPN_ERROR", "VPN service restart failed")
        return
      }

      // Phase 4: Parse fresh config and create a NEW tunnel
      val config = Config.parse(BufferedReader(StringReader(configStr)))
      val tunnel = PhantomWgTunnel("phantom")
      // Recorded before UP, so disconnect and getStatus can see this tunnel even if UP throws.
      currentTunnel = tunnel

      // Phase 5: Bring tunnel UP with the new config
      goBackend.setState(tunnel, Tunnel.State.UP, config)
      // If setState returns but the tunnel does not report UP, the promise resolves false instead
      // of rejecting.
      WireGuardVpnService.isConnected = (tunnel.state == Tunnel.State.UP)
      WireGuardVpnService.addDiag("connect", if (WireGuardVpnService.isConnected) "OK" else "WARN",
        "state=${tunnel.state}")
      promise.resolve(WireGuardVpnService.isConnected)
    } catch (e: Exception) {
      WireGuardVpnService.isConnected = false
      WireGuardVpnService.addDiag("connect", "FAIL", e.message ?: "")
      promise.reject("VPN_ERROR", e.message ?: "Connection failed")
    }
  }

  /**
   * Same sequence as performConnect, except the service is started only if goBackend is missing,
   * the pause after DOWN is 500 ms, and consent is not checked.
   */
  @ReactMethod
  fun reconnect(configStr: String, killSwitch: Boolean, promise: Promise) {
    // Reconnect = do what a fresh connect does (DOWN → create → UP).
    Thread { synchronized(this) {
      try {
        val ctx = reactContext.applicationContext

        // Phase 1: Ensure VPN service is running
        if (WireGuardVpnService.goBackend == null) {
          ctx.startService(Intent(ctx, WireGuardVpnService::class.java))
          var svcWait = 0
          while (WireGuardVpnService.goBackend == null && svcWait < 5000) {
            Thread.sleep(100)
            svcWait += 100
          }
        }
        if (WireGuardVpnService.goBackend == null) {
          promise.reject("VPN_ERROR", "VPN service failed to start")
          return@Thread
        }

        // Phase 2: Force DOWN via our OWN tunnel object
        try {
          val tunnelToDown = currentTunnel ?: PhantomWgTunnel("phantom")
          WireGuardVpnService.goBackend!!.setState(tunnelToDown, Tunnel.State.DOWN, null)
          currentTunnel = null
          WireGuardVpnService.addDiag("reconnect", "DOWN_OK")
          Thread.sleep(500)
        } catch (e: Exception) {
          WireGuardVpnService.addDiag("reconnect", "DOWN_ERR", e.message ?: "")
        }

        // Phase 3: If service was destroyed by DOWN (GoBackend nulled), wait for re-creation
        if (WireGuardVpnService.goBackend == null) {
          WireGuardVpnService.addDiag("reconnect", "SVC_RESTART")
          ctx.startService(Intent(ctx, WireGuardVpnService::class.java))
          var restartWait = 0
          while (WireGuardVpnService.goBackend == null && restartWait < 5000) {
            Thread.sleep(100)
            restartWait += 100
          }
        }
        val goBackend = WireGuardVpnService.goBackend
        if (goBackend == null) {
          promise.reject("VPN_ERROR", "VPN service restart failed after DOWN")
          return@Thread
        }

        // Phase 4: Parse fresh config and create a NEW tunnel (same as connect)
        val config = Config.parse(BufferedReader(StringReader(configStr)))
        val tunnel = PhantomWgTunnel("phantom")
        currentTunnel = tunnel

        // Phase 5: Bring tunnel UP
        goBackend.setState(tunnel, Tunnel.State.UP, config)
        WireGuardVpnService.isConnected = (tunnel.state == Tunnel.State.UP)
        WireGuardVpnService.addDiag("reconnect",
          if (WireGuardVpnService.isConnected) "UP_OK" else "UP_WARN",
          "state=${tunnel.state}")
        promise.resolve(WireGuardVpnService.isConnected)
      } catch (e: Exception) {
        WireGuardVpnService.isConnected = false
        WireGuardVpnService.addDiag("reconnect", "FAIL", e.message ?: "")
        promise.reject("VPN_ERROR", e.message ?: "Reconnect failed")
      }
    } }.start()
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    Thread { synchronized(this) {
      try {
        val tunnelToDown = currentTunnel
        val goBackend = WireGuardVpnService.goBackend
        // With no tracked tunnel or no backend, nothing is brought down, but the service is still
        // stopped.
        if (tunnelToDown != null && goBackend != null) {
          // A failed DOWN is only logged; stopping the service below still ends the tunnel.
          try {
            goBackend.setState(tunnelToDown, Tunnel.State.DOWN, null)
          } catch (e: Exception) {
            WireGuardVpnService.addDiag("disconnect", "DOWN_ERR", e.message ?: "")
          }
        }
        WireGuardVpnService.isConnected = false
        currentTunnel = null
        WireGuardVpnService.addDiag("disconnect", "OK")
        // Stop the VPN service
        val ctx = reactContext.applicationContext
        ctx.stopService(Intent(ctx, WireGuardVpnService::class.java))
        promise.resolve(true)
      } catch (e: Exception) {
        WireGuardVpnService.isConnected = false
        // Disconnect resolves true even on error, so callers can treat it as final.
        promise.resolve(true)
      }
    } }.start()
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    // The flag alone can be stale. The status is CONNECTED only if the tracked tunnel reports UP,
    // and the flag is corrected to match.
    val connected = if (WireGuardVpnService.isConnected) {
      val tun = currentTunnel
      tun != null && tun.state == Tunnel.State.UP
    } else false
    WireGuardVpnService.isConnected = connected
    promise.resolve(if (connected) "CONNECTED" else "DISCONNECTED")
  }

  @ReactMethod
  fun setKillSwitch(enabled: Boolean, promise: Promise) {
    promise.resolve(true)
  }

  @ReactMethod
  fun isKillSwitchEnabled(promise: Promise) {
    promise.resolve(false)
  }

  // Check if Android battery optimization is disabled for this app
  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    val pm = reactContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // Without a PowerManager the app is reported as exempt.
    promise.resolve(pm?.isIgnoringBatteryOptimizations(reactContext.packageName) ?: true)
  }

  // Launch the system dialog asking the user to whitelist this app from battery optimization
  @ReactMethod
  fun requestIgnoreBatteryOptimizations(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
        data = Uri.parse("package:${reactContext.packageName}")
        // NEW_TASK is required to start an activity from a non-activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (_: Exception) {
      // Some devices don't support the direct dialog
      promise.resolve(false)
    }
  }

  // Open Android's VPN settings page so the user can enable "Always-on VPN"
  @ReactMethod
  fun openAlwaysOnSettings(promise: Promise) {
    try {
      // Raw action string for the system VPN settings screen.
      val intent = Intent("android.settings.VPN_SETTINGS").apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  // Save credentials to the foreground service's static fields so the poller
  // can start when the VPN service comes up, and persist them with commit()
  // (synchronous) so data is written before the promise resolves.
  @ReactMethod
  fun setMessagePollCredentials(
    serverUrl: String,
    authToken: String,
    userId: String,
    refreshToken: String,
    promise: Promise
  ) {
    try {
      PhantomForegroundService.pollServerUrl = serverUrl
      PhantomForegroundService.pollAuthToken = authToken
      PhantomForegroundService.pollUserId = userId
      // Mode is always "vpn" here
      val mode = "vpn"
      PhantomForegroundService.pollAppMode = mode
      // Synchronous write — on disk before resolve() is called
      reactContext.getSharedPreferences("phantom_fg_prefs", Context.MODE_PRIVATE).edit()
        .putString("poll_server_url", serverUrl)
        .putString("poll_auth_token", authToken)
        .putString("poll_user_id", userId)
        .putString("poll_app_mode", mode)
        .putString("poll_refresh_token", refreshToken)
        .commit()
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun getDiagSteps(sinceSeq: Int, promise: Promise) {
    // Returns only entries whose sequence number is greater than sinceSeq. Pass 0 to get
    // everything still buffered.
    val diags = WireGuardVpnService.getDiags(sinceSeq)
    val arr = Arguments.createArray()
    for (d in diags) arr.pushString(d)
    promise.resolve(arr)
  }

  @ReactMethod
  fun clearDiagSteps(promise: Promise) {
    WireGuardVpnService.clearDiags()
    // The sequence counter keeps running, so a client's last-seen number stays valid after
    // clearing.
    promise.resolve(null)
  }
}
