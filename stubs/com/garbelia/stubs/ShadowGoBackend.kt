// Stand-in for the VPN device and WireGuard's Go engine (libwg-go, built for Android only):
// no native library is loaded and no tun device is opened; setState moves the tunnel to the asked
// state at once and keeps the config that it was handed.
package com.garbelia.stubs

import android.content.Context

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    var config: Config? = null

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        this.config = config
        tunnel.onStateChange(state)
        return state
    }
}
