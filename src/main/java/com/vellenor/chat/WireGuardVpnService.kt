/*
 * Hosts the WireGuard GoBackend inside a VPN service and shares it, with a connected flag and a
 * diagnostics log, through static companion fields. onCreate builds a backend only if none exists.
 * onDestroy brings the tunnel down when flagged connected, clears the flag, then nulls the
 * backend, so callers waiting on goBackend see null until the service is created again.
 */
package com.vellenor.chat

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Custom VpnService that extends GoBackend.VpnService.
 */
class WireGuardVpnService : GoBackend.VpnService() {

  companion object {
    @Volatile
    var goBackend: GoBackend? = null
    @Volatile
    var isConnected: Boolean = false

    // ── Step-by-step connect diagnostics ─────────────────────────────────────
    // Thread-safe buffer capped at 200 entries: "seq|time|step|status|detail".
    private val diagBuffer = CopyOnWriteArrayList<String>()
    private val diagSeq = AtomicInteger(0)

    fun addDiag(step: String, status: String, detail: String = "") {
      val seq = diagSeq.incrementAndGet()
      diagBuffer.add("$seq|${System.currentTimeMillis()}|$step|$status|$detail")
      // Drops the oldest entries until at most 200 remain; the catch covers the list shrinking
      // between the size check and the removal, for example through clearDiags.
      while (diagBuffer.size > 200) try { diagBuffer.removeAt(0) } catch (_: Exception) {}
    }

    /**
     * Sequence numbers start at 1, so getDiags(0) returns every entry; an entry whose prefix fails
     * to parse counts as 0 and is never returned.
     */
    fun getDiags(sinceSeq: Int): List<String> =
      diagBuffer.filter { (it.split("|").getOrNull(0)?.toIntOrNull() ?: 0) > sinceSeq }

    fun clearDiags() { diagBuffer.clear() }
  }

  override fun onCreate() {
    super.onCreate()
    if (goBackend == null) {
      goBackend = GoBackend(applicationContext)
    }
    addDiag("service", "created")
  }

  override fun onDestroy() {
    // Bring the tunnel down if still connected; errors are ignored
    try {
      val backend = goBackend
      if (backend != null && isConnected) {
        backend.setState(PhantomWgTunnel("phantom"), Tunnel.State.DOWN, null)
      }
    } catch (_: Exception) {}
    isConnected = false

    goBackend = null
    addDiag("service", "destroyed")
    super.onDestroy()
  }
}
