/*
 * Tests PhantomSocketModule over a real WebSocket to MockWebServer, where the test plays the
 * Engine.IO and Socket.IO server by sending raw frames. accept queues one upgrade, and its
 * listener puts each server-side socket in sockets and each frame from the module in frames. The
 * helper next reads these queues, and join uses it to answer the handshake and check the frames
 * the module sends back. Time runs on Robolectric's paused main looper: awaitPosted waits until
 * OkHttp's thread has queued the module's next timer, and idleFor moves the clock forward. An
 * accept must be queued before the connect or reconnect attempt that should succeed.
 */
package com.vellenor.chat

import android.os.Looper
import android.os.SystemClock
import com.vellenor.chat.PhantomSocketModule.Companion.JS_EVENT_CONNECT
import com.vellenor.chat.PhantomSocketModule.Companion.JS_EVENT_DISCONNECT
import com.vellenor.chat.PhantomSocketModule.Companion.JS_EVENT_EVENT
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The socket jobs against a scripted server: the test chooses every frame, ping and close. */
@RunWith(RobolectricTestRunner::class)
class PhantomSocketModuleTest {
  private val host = ReactHost()
  private val socket = host.socket
  private val server = MockWebServer()
  private val sockets = LinkedBlockingQueue<WebSocket>()
  private val frames = LinkedBlockingQueue<String>()
  /**
   * The same JSON goes into connect and must come back as the data of the "auth" event after the
   * join.
   */
  private val auth = """{"token":"t1"}"""

  @After
  fun tearDown() {
    // Disconnecting first stops the module's socket and any reconnect it has pending before the
    // server goes away.
    socket.disconnect(host.Call("disconnect"))
    server.shutdown()
  }

  /** Lets the next connection upgrade to a WebSocket, on which the test speaks for the server. */
  private fun accept() = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
    override fun onMessage(webSocket: WebSocket, text: String) { frames += text }
    // Replying to the module's close with 1000 completes the close handshake.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
  }))

  /**
   * poll gives null after 5 s with nothing queued, which fails the test.
   */
  private fun <T> next(queue: LinkedBlockingQueue<T>): T = queue.poll(5, TimeUnit.SECONDS) ?: error("nothing came")

  private fun connect() = host.call("connect") { socket.connect(server.url("/").toString(), auth, it) }

  /** Answers the handshake of the connection that the module opens: EIO OPEN, then SIO CONNECT. */
  private fun join(pingInterval: Long = 25_000, pingTimeout: Long = 20_000): WebSocket {
    val ws = next(sockets)
    // Counting before OPEN lets the check after "40" show that OPEN alone tells JS nothing.
    val joins = host.events(JS_EVENT_CONNECT).size
    // pingInterval and pingTimeout in this OPEN frame are the values the ping test shortens to
    // 1_000 ms.
    ws.send("""0{"sid":"s","pingInterval":$pingInterval,"pingTimeout":$pingTimeout}""")
    assertEquals("40", next(frames))
    assertEquals(joins, host.events(JS_EVENT_CONNECT).size)
    ws.send("""40{"sid":"n"}""")
    assertEquals("""42["auth",$auth]""", next(frames))
    // The connect event reaches JS through a posted runnable, so the looper has to run before it
    // counts.
    host.runUntil { host.events(JS_EVENT_CONNECT).size == joins + 1 }
    return ws
  }

  private fun connected() = host.call("getConnected") { socket.getConnected(it) }.value

  private fun emit(event: String, data: String) = host.call("emit") { socket.emit(event, data, it) }

  private fun lastEvent(): Pair<String?, String?> {
    val data = host.events(JS_EVENT_EVENT).last()
    return data.getString("event") to data.getString("data")
  }

  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Waits until OkHttp's thread has posted the module's next runnable, [delayMs] from now. */
  private fun awaitPosted(delayMs: Long) {
    // For example, at uptime 10_000 with delayMs 1_000, this waits until the next task is due at
    // 11_000.
    val at = SystemClock.uptimeMillis() + delayMs
    host.runUntil(5_000) { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() == at }
  }

  private fun disconnectReasons() = host.events(JS_EVENT_DISCONNECT).map { it.getString("reason") }

  @Test
  fun joinsWithAuthAndHandsServerEventsToJs() {
    accept()
    assertEquals(true, connect().value)
    val ws = join()
    socket.addListener(JS_EVENT_EVENT)
    // Events still reach JS after these two calls, as the asserts below show.
    socket.removeListeners(1)
    assertEquals(true, connected())

    ws.send("""42["message",{"text":"hi"}]""")
    host.runUntil { host.events(JS_EVENT_EVENT).size == 1 }
    assertEquals("message" to """{"text":"hi"}""", lastEvent())
    // The ack id 12 sits between "42" and the array; the event still comes through as "ev".
    ws.send("""4212["ev",{}]""")
    host.runUntil { host.events(JS_EVENT_EVENT).size == 2 }
    assertEquals("ev" to "{}", lastEvent())
    // With no data element, JS receives "{}".
    ws.send("""42["bare"]""")
    host.runUntil { host.events(JS_EVENT_EVENT).size == 3 }
    assertEquals("bare" to "{}", lastEvent())
  }

  @Test
  fun emitIsRejectedUntilJoinedAndFramesEachKindOfValue() {
    // With no connection at all, emit rejects with this code.
    assertEquals("PHANWS_NOT_CONNECTED", emit("chat", "{}").code)
    accept()
    connect()
    join()
    // JSON objects, arrays, numbers and booleans are framed as they are, other text is framed as a
    // JSON string, and a blank string or "null" leaves out the data element.
    val sent = mapOf(
      """{"a":1}""" to """42["chat",{"a":1}]""",
      "[1,2]" to """42["chat",[1,2]]""",
      "42" to """42["chat",42]""",
      "true" to """42["chat",true]""",
      "false" to """42["chat",false]""",
      "hello there" to """42["chat","hello there"]""",
      "3 apples" to """42["chat","3 apples"]""",
      " " to """42["chat"]""",
      "null" to """42["chat"]""",
    )
    // mapOf keeps insertion order, so each emit is matched to the frame it produced.
    for ((data, frame) in sent) {
      assertEquals(true, emit("chat", data).value)
      assertEquals(frame, next(frames))
    }
  }

  @Test
  fun answersPingsAndReconnectsWhenPingsStop() {
    accept()
    connect()
    val ws = join(pingInterval = 1_000, pingTimeout = 1_000)
    // 6_000 ms with no ping stays inside the watchdog window that the join set.
    idleFor(6_000)
    ws.send("2")
    assertEquals("3", next(frames))
    // After this ping the test expects the watchdog 7_000 ms later; at 6_999 ms nothing has fired.
    awaitPosted(7_000)
    idleFor(6_999)
    assertEquals(emptyList<String>(), disconnectReasons())

    // Queued before the watchdog fires, so the reconnect that follows can upgrade.
    accept()
    idleFor(1)
    assertEquals(listOf("ping_watchdog_timeout"), disconnectReasons())
    assertEquals(false, connected())
    // The reconnect is posted 1_000 ms after the drop.
    awaitPosted(1_000)
    idleFor(1_000)
    join()
    // A successful rejoin adds no disconnect event.
    assertEquals(listOf("ping_watchdog_timeout"), disconnectReasons())
  }

  @Test
  fun backOffGrowsWithEachFailedAttemptAndAJoinResetsIt() {
    // The two 404s make the first two upgrade attempts fail; retries are posted 1_000 and then
    // 2_000 ms later, and the third attempt is accepted.
    server.enqueue(MockResponse().setResponseCode(404))
    server.enqueue(MockResponse().setResponseCode(404))
    connect()
    awaitPosted(1_000)
    idleFor(1_000)
    awaitPosted(2_000)
    accept()
    idleFor(2_000)
    val ws = join()
    // One disconnect event for each failed attempt.
    assertEquals(2, host.events(JS_EVENT_DISCONNECT).size)

    ws.send("41")
    // After a join, the delay after a drop is 1_000 ms again rather than 4_000.
    awaitPosted(1_000)
  }

  @Test
  fun closeNamespaceDisconnectAndFailureEachNotifyJsAndReconnectWithAuth() {
    accept()
    connect()
    var ws = join()
    // Three ways the server drops the socket: an Engine.IO close "1", a Socket.IO namespace
    // disconnect "41", and a WebSocket close with code 1001.
    for (drop in listOf<(WebSocket) -> Unit>({ it.send("1") }, { it.send("41") }, { it.close(1001, "going away") })) {
      val notified = host.events(JS_EVENT_DISCONNECT).size
      drop(ws)
      host.runUntil { host.events(JS_EVENT_DISCONNECT).size == notified + 1 }
      assertEquals(false, connected())
      awaitPosted(1_000)
      accept()
      idleFor(1_000)
      ws = join()
      // The replaced socket's late failure, from the module's cancel, changes nothing.
      awaitPosted(50_000)
      assertEquals(notified + 1, host.events(JS_EVENT_DISCONNECT).size)
      assertEquals(true, connected())
    }
    // Each drop gives exactly one disconnect event, with a reason that names how it happened.
    assertEquals(listOf("server_close", "namespace_disconnect", "going away"), disconnectReasons())
  }

  @Test
  fun disconnectClosesAndNeverReconnects() {
    accept()
    connect()
    join()
    assertEquals(true, host.call("disconnect") { socket.disconnect(it) }.value)
    assertEquals(false, connected())
    host.runUntil { host.events(JS_EVENT_DISCONNECT).isNotEmpty() }
    // A minute of clock time with the server count still at 1 shows that no reconnect was tried.
    idleFor(60_000)
    assertEquals(1, server.requestCount)
  }
}
