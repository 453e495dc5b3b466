package com.vellenor.chat

import com.wireguard.android.backend.Tunnel

/**
 * PhantomWgTunnel — Implementazione minimale dell'interfaccia Tunnel per GoBackend
 *
 * GoBackend.setState() richiede un oggetto Tunnel come primo parametro —
 * usa getName() per tracciare il tunnel e onStateChange() per ricevere aggiornamenti.
 */
class PhantomWgTunnel(private val tunnelName: String) : Tunnel {

    // Stato interno — aggiornato da onStateChange() quando GoBackend notifica i cambi
    // @Volatile garantisce visibilità cross-thread senza synchronized
    @Volatile
    var state: Tunnel.State = Tunnel.State.DOWN

    override fun getName(): String = tunnelName

    /**
     * GoBackend reports transitions through this callback. The value starts as DOWN until the
     * first notification arrives.
     */
    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }
}
