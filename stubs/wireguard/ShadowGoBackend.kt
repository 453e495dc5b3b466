// Stand-in for WireGuard's Go backend (the wg-go .so) and the tun device it drives: a Robolectric
// shadow of GoBackend that loads no native library and moves the tunnel to the state it is asked for.
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
  @Implementation
  protected fun __constructor__(context: Context) {}

  @Implementation
  protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    tunnel.onStateChange(state)
    return state
  }
}
