package com.vellenor.chat

import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardModuleTest {
  private val host = ReactHost()

  private fun steps(sinceSeq: Int): List<String> {
    val array = host.call("getDiagSteps") { host.vpn.getDiagSteps(sinceSeq, it) }.value as ReadableArray
    return (0 until array.size()).map { array.getString(it)!! }
  }

  @Test
  fun stepLogKeepsTheNewest200AndNumbersRunOnAfterClearing() {
    host.call("clearDiagSteps") { host.vpn.clearDiagSteps(it) }
    repeat(250) { WireGuardVpnService.addDiag("step", "S$it") }
    val all = steps(0)
    assertEquals(200, all.size)
    assertEquals("S50", all.first().split("|")[3])
    val last = all.last().substringBefore("|").toInt()
    assertEquals(listOf("S248", "S249"), steps(last - 2).map { it.split("|")[3] })

    host.call("clearDiagSteps") { host.vpn.clearDiagSteps(it) }
    assertEquals(emptyList<String>(), steps(0))
    WireGuardVpnService.addDiag("step", "after")
    assertEquals(last + 1, steps(last).single().substringBefore("|").toInt())
  }
}
