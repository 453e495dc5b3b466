package com.vellenor.chat

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

/**
 * PhantomSocketModule.kt — Native Socket.IO ↔ React Native bridge
 * ================================================================
 *
 * PROTOCOL (Socket.IO WebSocket frames):
 *
 *   Engine.IO v4 (EIO=4):
 *     EIO OPEN  (server→client, frame "0{json}")  → parse pingInterval/pingTimeout
 *     SIO CONNECT (client→server, frame "40")     → join namespace
 *     PING      (server→client, frame "2")        → reply immediately with "3", watchdog reset
 *     PONG      (client→server, frame "3")
 *
 *   Socket.IO (EIO=4):
 *     Prefix "0"        = SIO CONNECT  (handshake, server acknowledged)
 *     Prefix "1"        = SIO DISCONNECT
 *     Prefix "2[...]"   = SIO EVENT    (events list JSON array)
 *     Prefix "3[...]"   = SIO ACK
 *
 *   Server sends events as:
 *     42["event_name", {payload}]
 *
 *   Client → Server:
 *     42["auth", authPayloadJson]
 *
 * EVENTS TO JS (via emitter):
 *   phantom_socket_connect(nothing)
 *   phantom_socket_disconnect(reason: string)
 *   phantom_socket_event(event: string, data: string)
 *
 * METHODS FROM JS:
 *   connect(url: string, authJson: string)
 *   disconnect()
 *   emit(event: string, dataJson: string)
 *   getConnected(): Promise<boolean>
 */
class PhantomSocketModule(private val reactContext: ReactApplicationContext)
  : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "PhantomSocket"

        // React Native DeviceEventEmitter event names
        const val JS_EVENT_CONNECT    = "phantom_socket_connect"
        const val JS_EVENT_DISCONNECT = "phantom_socket_disconnect"
        const val JS_EVENT_EVENT      = "phantom_socket_event"

        // Engine.IO v4 packet type prefixes
        private const val EIO_OPEN    = '0'
        private const val EIO_CLOSE   = '1'
        private const val EIO_PING    = '2'
        private const val EIO_PONG    = '3'
        private const val EIO_MESSAGE = '4'

        // Socket.IO packet type prefixes (appear after EIO_MESSAGE prefix)
        private const val SIO_CONNECT    = '0'
        private const val SIO_DISCONNECT = '1'
        private const val SIO_EVENT      = '2'
        private const val SIO_ACK        = '3'

        // An unsigned JSON number such as 42 or 1.5e3; text that only starts with a digit is quoted.
        private val JSON_NUMBER = Regex("(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")

        // Back-off in ms
        private const val RECONNECT_BASE_MS = 1_000L
        private const val RECONNECT_MAX_MS  = 30_000L
    }

    override fun getName() = "PhantomSocketModule"

    // ── State ─────────────────────────────────────────────────────────────────

    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0,  TimeUnit.MILLISECONDS)   // no read timeout — we manage via watchdog
        .connectTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)        // OkHttp WebSocket ping (low-level)
        .build()

    /**
     * Written by connect(), disconnect(), doConnect() and the watchdog, and read by emit() from
     * the JS bridge thread, so reads must see the latest socket without locking.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var wsUrl: String  = ""
    @Volatile private var authPayloadJson: String = ""

    private val isConnected  = AtomicBoolean(false)
    private val shouldReconnect = AtomicBoolean(false)
    /**
     * Drives the linear back-off delay. It is reset to 0 by connect() and by every SIO CONNECT, so
     * a healthy session starts again at 1s.
     */
    private val reconnectAttempts = AtomicInteger(0)
    // Generation counter: ogni chiamata a doConnect() incrementa questo valore.
    // I listener catturano il generation al momento della creazione.
    // Se quando arrivano onClosed/onFailure il generation non corrisponde più,
    // quel listener è stale (un nuovo WebSocket è già in attivo) → viene ignorato.
    private val wsGeneration = AtomicInteger(0)

    // EIO ping watchdog — armed after EIO OPEN handshake
    private var pingIntervalMs: Long = 25_000
    /**
     * Defaults apply until EIO OPEN supplies real values. A missing key falls back to the same
     * numbers, and an unparsable OPEN payload keeps whatever was set before.
     */
    private var pingTimeoutMs:  Long = 20_000
    // Watchdog triggers reconnect if server sends no ping within (pingInterval + pingTimeout + 5s)
    private var pingWatchdogRunnable: Runnable? = null
    private var pongTimeoutRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null

    /**
     * Watchdog and reconnect runnables are posted here. They therefore run on the main looper, not
     * on OkHttp's listener threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── React Native Methods ──────────────────────────────────────────────────

    @ReactMethod
    fun connect(url: String, authJson: String, promise: Promise) {
        try {
            wsUrl           = url
            authPayloadJson = authJson
            shouldReconnect.set(true)
            reconnectAttempts.set(0)
            doConnect()
            // Resolves as soon as the socket is created, not when the server joins the namespace.
            // JS learns about the join only through phantom_socket_connect.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "connect() error: ${e.message}")
            promise.reject("PHANWS_ERROR", e.message ?: "connect failed")
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            // Cleared first so that the onClosed for this socket reaches scheduleReconnect and
            // returns there without posting a new attempt.
            shouldReconnect.set(false)
            cancelReconnect()
            cancelPingWatchdog()
            ws?.close(1000, "client disconnect")
            ws = null
            isConnected.set(false)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(true)  // always resolve, prevents unhandled rejection
        }
    }

    @ReactMethod
    fun emit(event: String, dataJson: String, promise: Promise) {
        val socket = ws
        // isConnected becomes true only after SIO CONNECT, so an emit during the handshake or
        // back-off is rejected rather than queued.
        if (socket == null || !isConnected.get()) {
            promise.reject("PHANWS_NOT_CONNECTED", "Socket not connected")
            return
        }
        try {
            val frame = buildEventFrame(event, dataJson)
            socket.send(frame)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("PHANWS_SEND_ERROR", e.message ?: "send failed")
        }
    }

    @ReactMethod
    fun getConnected(promise: Promise) {
        promise.resolve(isConnected.get())
    }

    // Required by NativeEventEmitter
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    // ── Connection management ─────────────────────────────────────────────────

    private fun doConnect() {
        cancelPingWatchdog()
        // Incremented before the new listener exists, so every earlier listener reports isStale()
        // from here on.
        val gen = wsGeneration.incrementAndGet()   // nuovo ID per questo tentativo
        // cancel() drops the old socket at once. Its late callbacks are then filtered out by the
        // generation check.
        ws?.cancel()
        ws = null
        isConnected.set(false)

        val url = buildWsUrl(wsUrl)
        Log.d(TAG, "Connecting → $url (gen=$gen)")

        val request = Request.Builder()
            .url(url)
            .build()

        ws = client.newWebSocket(request, PhantomWsListener(gen))
    }

    private fun buildWsUrl(baseUrl: String): String {
        // http(s) → ws(s)
        val wsBase = baseUrl
            .replace("https://", "wss://")
            .replace("http://",  "ws://")
            .trimEnd('/')
        // EIO=4, transport=websocket (we do not support polling)
        return "$wsBase/socket.io/?EIO=4&transport=websocket"
    }

    // ── Socket.IO frame builders ──────────────────────────────────────────────

    /**
     * Builds a Socket.IO EVENT frame:
     *   42["event_name", {json payload}]
     * If dataJson is already a JSON object/array it is embedded as-is.
     * If it is a plain string it is JSON-quoted.
     */
    private fun buildEventFrame(event: String, dataJson: String): String {
        val payload = buildJsonArray(event, dataJson)
        return "42$payload"
    }

    /**
     * Examples: dataJson {"a":1} gives ["ev",{"a":1}], plain text hi gives ["ev","hi"], and a
     * blank or "null" value gives ["ev"].
     */
    private fun buildJsonArray(event: String, dataJson: String): String {
        return try {
            if (dataJson.isBlank() || dataJson == "null") {
                return "[\"${event}\"]"
            }
            // Check if dataJson is itself a JSON value we should embed raw
            if (dataJson.startsWith("{") || dataJson.startsWith("[") ||
                dataJson.startsWith("\"") || dataJson.matches(JSON_NUMBER) ||
                dataJson == "true" || dataJson == "false") {
                "[\"${event}\",$dataJson]"
            } else {
                // plain string → quote it
                "[\"${event}\",${JSONObject.quote(dataJson)}]"
            }
        } catch (e: Exception) {
            "[\"${event}\",{}]"
        }
    }

    // ── Ping watchdog ─────────────────────────────────────────────────────────
    // The server (socket.io) sends EIO PING ("2") at pingInterval intervals.
    // We must respond with PONG ("3") — done in onMessage.
    // If we never receive a PING within (pingInterval + pingTimeout + 5s), the connection
    // is considered dead and we reconnect.

    private fun startPingWatchdog() {
        cancelPingWatchdog()
        // With the default values this is 25000 + 20000 + 5000 = 50000 ms with no server ping.
        val delay = pingIntervalMs + pingTimeoutMs + 5_000L
        schedulePingWatchdog(delay)
    }

    private fun schedulePingWatchdog(delay: Long) {
        cancelPingWatchdog()
        // Treats the silence as a dead link. It tears the socket down, tells JS, and enters the
        // same back-off path as a failure.
        val runnable = Runnable {
            Log.w(TAG, "Ping watchdog expired (${delay}ms senza ping dal server) — riconnetto")
            // The cancelled socket's own failure callback is made stale, so only this path reports.
            wsGeneration.incrementAndGet()
            ws?.cancel()
            ws = null
            isConnected.set(false)
            notifyDisconnected("ping_watchdog_timeout")
            scheduleReconnect()
        }
        pingWatchdogRunnable = runnable
        mainHandler.postDelayed(runnable, delay)
    }

    private fun cancelPingWatchdog() {
        pingWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        pingWatchdogRunnable = null
    }

    // ── Reconnection back-off ─────────────────────────────────────────────────

    private fun scheduleReconnect() {
        cancelReconnect()
        if (!shouldReconnect.get()) return
        val attempt = reconnectAttempts.incrementAndGet()
        // Linear, not exponential: attempt 1 waits 1s, attempt 2 waits 2s, and from attempt 30 on
        // the wait stays at 30s.
        val delay   = minOf(RECONNECT_BASE_MS * attempt, RECONNECT_MAX_MS)
        Log.d(TAG, "Riconnessione in ${delay}ms (tentativo=$attempt)")
        val runnable = Runnable {
            // Re-checked when the runnable fires, because disconnect() or a new connection may
            // have happened during the delay.
            if (shouldReconnect.get() && !isConnected.get()) {
                doConnect()
            }
        }
        reconnectRunnable = runnable
        mainHandler.postDelayed(runnable, delay)
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    // ── Emit to JS ────────────────────────────────────────────────────────────

    private fun sendToJS(jsEvent: String, params: WritableMap) {
        // Events that arrive while no JS instance is loaded are dropped, not buffered.
        if (!reactContext.hasActiveReactInstance()) return
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(jsEvent, params)
        } catch (e: Exception) {
            Log.w(TAG, "sendToJS('$jsEvent') failed: ${e.message}")
        }
    }

    private fun notifyDisconnected(reason: String) {
        sendToJS(JS_EVENT_DISCONNECT, Arguments.createMap().apply {
            putString("reason", reason)
        })
    }

    // ── OkHttp WebSocket Listener ─────────────────────────────────────────────

    /**
     * @param generation ID di generazione di questo listener.
     * Se il generation corrente di PhantomSocketModule è diverso,
     * significa che un nuovo WebSocket ha già preso il suo posto:
     * questo listener è stale e i suoi callback vengono ignorati.
     */
    inner class PhantomWsListener(private val generation: Int) : WebSocketListener() {

        /**
         * A listener is current only while its generation equals the latest value from
         * doConnect().
         */
        private fun isStale() = generation != wsGeneration.get()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // WS handshake complete, waiting for EIO OPEN packet
            Log.d(TAG, "WS aperto (gen=$generation) — attendo EIO OPEN")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text.isEmpty()) return
            // Un listener stale può ancora ricevere messaggi già in coda dal vecchio socket.
            // Ignoriamo tutto per evitare che aggiorni isConnected o triggeri reconnect.
            if (isStale()) return

            // The first character is the Engine.IO packet type. The rest of the frame is that
            // packet's payload.
            when (text[0]) {

                // ── EIO OPEN ───────────────────────────────────────────────
                EIO_OPEN -> {
                    val json = text.substring(1)
                    handleEioOpen(webSocket, json)
                }

                // ── EIO PING → reply immediately with PONG ─────────────────
                EIO_PING -> {
                    // Each ping restarts the watchdog with the full delay, so the deadline always
                    // counts from the most recent ping.
                    webSocket.send(EIO_PONG.toString())
                    startPingWatchdog()   // reset watchdog
                }

                // ── EIO CLOSE ──────────────────────────────────────────────
                EIO_CLOSE -> {
                    Log.d(TAG, "Server EIO CLOSE (gen=$generation)")
                    isConnected.set(false)
                    cancelPingWatchdog()
                    notifyDisconnected("server_close")
                    scheduleReconnect()
                }

                // ── EIO MESSAGE → Socket.IO frame ─────────────────────────
                EIO_MESSAGE -> {
                    val sioFrame = text.substring(1)
                    handleSioMessage(sioFrame)
                }

                else -> {
                    Log.d(TAG, "Frame sconosciuto: ${text.take(20)}")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WS closing: $code $reason (gen=$generation)")
            // Echoes the close frame to finish the close handshake. OkHttp then delivers onClosed.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WS closed: $code $reason (gen=$generation)")
            // Only the current socket may change shared state, because a replaced socket's close
            // often arrives after its successor is already open.
            if (isStale()) {
                // onClosed tardivo da un socket sostituito — ignora completamente.
                // Non toccare isConnected né schedulare nuovi reconnect.
                Log.d(TAG, "onClosed: listener stale (gen=$generation vs ${wsGeneration.get()}) — ignorato")
                return
            }
            // Runs after disconnect() as well. In that case shouldReconnect is false, so
            // scheduleReconnect returns without posting.
            isConnected.set(false)
            cancelPingWatchdog()
            notifyDisconnected(reason)
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WS failure: ${t.message} (gen=$generation)")
            if (isStale()) {
                // onFailure da un socket sostituito — ignorato.
                Log.d(TAG, "onFailure: listener stale (gen=$generation vs ${wsGeneration.get()}) — ignorato")
                return
            }
            isConnected.set(false)
            cancelPingWatchdog()
            notifyDisconnected(t.message ?: "connection_failure")
            scheduleReconnect()
        }

        // ByteString messages (unlikely in Socket.IO text mode) — ignore
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}
    }

    // ── EIO OPEN handler ──────────────────────────────────────────────────────

    private fun handleEioOpen(webSocket: WebSocket, payload: String) {
        try {
            // The payload is the JSON after the leading "0". Any parse failure still sends SIO
            // CONNECT and arms the watchdog below.
            val obj = JSONObject(payload)
            pingIntervalMs = obj.optLong("pingInterval", 25_000)
            pingTimeoutMs  = obj.optLong("pingTimeout",  20_000)
            Log.d(TAG, "EIO OPEN: pingInterval=$pingIntervalMs pingTimeout=$pingTimeoutMs")
        } catch (e: Exception) {
            Log.w(TAG, "EIO OPEN parse error: ${e.message}")
        }

        // Send SIO CONNECT to join the default namespace
        webSocket.send("40")
        // The watchdog is first armed here, once the ping timings are known, not in onOpen.
        startPingWatchdog()
    }

    // ── Socket.IO message handler ─────────────────────────────────────────────

    private fun handleSioMessage(sioFrame: String) {
        if (sioFrame.isEmpty()) return

        when (sioFrame[0]) {

            // SIO CONNECT — server acknowledged our join
            SIO_CONNECT -> {
                // This is the only place that sets isConnected to true. emit() depends on that.
                isConnected.set(true)
                // A successful join resets back-off, so the next outage starts again at 1s.
                reconnectAttempts.set(0)
                Log.d(TAG, "SIO connesso — invio auth")

                // Register with the server immediately
                val authFrame = buildEventFrame("auth", authPayloadJson)
                // Auth is sent on every SIO CONNECT, including after reconnects, using the payload
                // stored by connect().
                ws?.send(authFrame)

                // JS is told after the auth frame has been queued, so its first emit follows auth
                // on the wire.
                sendToJS(JS_EVENT_CONNECT, Arguments.createMap())
            }

            // SIO DISCONNECT
            SIO_DISCONNECT -> {
                Log.d(TAG, "SIO namespace disconnesso")
                isConnected.set(false)
                cancelPingWatchdog()
                notifyDisconnected("namespace_disconnect")
                scheduleReconnect()
            }

            // SIO EVENT — 2["event_name", payload]
            SIO_EVENT -> {
                val body = sioFrame.substring(1)
                parseAndDispatchEvent(body)
            }

            // SIO ACK
            SIO_ACK -> {
                Log.d(TAG, "SIO ACK: ${sioFrame.take(60)}")
            }

            else -> {
                Log.d(TAG, "SIO frame sconosciuto: ${sioFrame.take(20)}")
            }
        }
    }

    private fun parseAndDispatchEvent(body: String) {
        // body = ["event_name", {payload}] or ["event_name"]
        // Remove optional ack ID prefix (numeric before "[")
        var jsonStr = body
        val bracketIdx = jsonStr.indexOf('[')
        // Example: "12["ev",{}]" loses the "12" ack id. A body without "[" stays unchanged, fails
        // to parse and is only logged.
        if (bracketIdx > 0) jsonStr = jsonStr.substring(bracketIdx)

        try {
            val arr = JSONArray(jsonStr)
            if (arr.length() == 0) return
            val eventName = arr.getString(0)
            // A string payload is passed as raw text without quotes, and an object or array as
            // serialized JSON. A missing payload becomes "{}", and further elements are ignored.
            val payload   = if (arr.length() > 1) arr.get(1).toString() else "{}"

            sendToJS(JS_EVENT_EVENT, Arguments.createMap().apply {
                putString("event", eventName)
                putString("data",  payload)
            })
        } catch (e: Exception) {
            Log.w(TAG, "parseEvent error: ${e.message} — body=${body.take(120)}")
        }
    }
}
