package expo.modules.foregroundservice

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The app's foreground service. WireGuardModule.setMessagePollCredentials hands it the message
 * poll credentials through these static fields.
 */
class PhantomForegroundService : Service() {

  companion object {
    @Volatile var pollServerUrl: String? = null
    @Volatile var pollAuthToken: String? = null
    @Volatile var pollUserId: String? = null
    @Volatile var pollAppMode: String? = null
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
