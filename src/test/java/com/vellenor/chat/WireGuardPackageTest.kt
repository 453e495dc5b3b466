/*
 * Checks that WireGuardPackage creates exactly two modules, WireGuardModule and
 * PhantomSocketModule, keyed by name in ReactHost.
 */
package com.vellenor.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardPackageTest {
  @Test
  fun registersBothModulesByName() {
    assertEquals(setOf("WireGuardModule", "PhantomSocketModule"), ReactHost().modules.keys)
  }
}
