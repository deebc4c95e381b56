/*
 * Exposes a single WireGuard tunnel to JavaScript as a React Native module backed by GoBackend.
 * JavaScript first calls requestVpnPermission, which either resolves at once or opens the system
 * consent screen and holds its promise until onActivityResult delivers the outcome. connect then
 * turns a flat config map into a WireGuard Config and raises the tunnel, and disconnect lowers it.
 * Each state the backend reports, whether returned from setState or pushed through the tunnel
 * callback, is stored in lastState, which getStatus reads without asking the backend. Pushed
 * states reach JavaScript as WireGuardStateChanged events only while listeners are registered.
 */
package com.garbelia

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer

import java.net.InetAddress

class WireGuardModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    private val REQUEST_CODE_VPN = 1001
    /**
     * Holds the promise of a permission request that is waiting on the consent screen. It is set
     * only when prepare returns an intent, and it is cleared once the result arrives.
     */
    private var vpnPermissionPromise: Promise? = null
    private val eventNameStateChanged = "WireGuardStateChanged"
    /**
     * Counts the JavaScript subscriptions reported through addListener and removeListeners, and
     * events are dropped while it is zero.
     */
    private var listenerCount = 0
    private val backend: Backend = GoBackend(reactContext)
    /**
     * Starts as DOWN, so getStatus reports DISCONNECTED before any connect call.
     */
    private var lastState: Tunnel.State = Tunnel.State.DOWN
    
    // Create a simple tunnel implementation
    private val tunnel = object : Tunnel {
        override fun getName(): String = "GarbeLia"
        
        // The backend calls this as the tunnel changes state, which keeps lastState current and
        // forwards the change to JavaScript.
        override fun onStateChange(newState: Tunnel.State) {
            lastState = newState
            emitStateChanged(newState)
        }
    }

    init {
        // This registration lets onActivityResult receive the result of the VPN consent activity.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return "WireGuardModule"
    }

    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount++
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Clamped so that extra removals never make the count negative: with 2 listeners, removing
        // 3 leaves 0.
        listenerCount = (listenerCount - count).coerceAtLeast(0)
    }

    @ReactMethod
    fun requestVpnPermission(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "No current activity available")
                return
            }

            // prepare returns null when the app already holds VPN consent, and otherwise returns
            // an intent for the system dialog.
            val intent = VpnService.prepare(reactApplicationContext)
            if (intent != null) {
                // Permission needs to be requested
                vpnPermissionPromise = promise
                activity.startActivityForResult(intent, REQUEST_CODE_VPN)
            } else {
                // Permission already granted
                promise.resolve(true)
            }
        } catch (e: Exception) {
            Log.e("WireGuardModule", "Error requesting VPN permission", e)
            promise.reject("VPN_PERMISSION_ERROR", "Failed to request VPN permission: ${e.message}", e)
        }
    }

    private fun handleVpnPermissionResult(resultCode: Int) {
        // The pending promise is cleared before it is settled, so a later result finds nothing to
        // settle.
        vpnPermissionPromise?.let { promise ->
            vpnPermissionPromise = null
            if (resultCode == Activity.RESULT_OK) {
                promise.resolve(true)
            } else {
                promise.reject("VPN_PERMISSION_DENIED", "VPN permission was denied by user")
            }
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results carrying other request codes are ignored here.
        if (requestCode == REQUEST_CODE_VPN) {
            handleVpnPermissionResult(resultCode)
        }
    }

    override fun onNewIntent(intent: Intent) {
    }

    @ReactMethod
    fun connect(config: ReadableMap, promise: Promise) {
        try {
            val privateKey = config.getString("privateKey")
            val address = config.getString("address")
            val dns = config.getString("dns")
            val publicKey = config.getString("publicKey")
            val endpoint = config.getString("endpoint")
            val allowedIPs = config.getString("allowedIPs")
            val persistentKeepalive = config.getInt("persistentKeepalive")

            // dns and allowedIPs may be null because both have fallbacks below. The other four
            // values are needed to build the interface and the peer.
            if (privateKey == null || address == null || publicKey == null || endpoint == null) {
                promise.reject("INVALID_CONFIG", "Missing required config parameters")
                return
            }

            Log.d("WireGuardModule", "Connect called with endpoint: $endpoint")

            val interfaceBuilder = Interface.Builder()
                .parsePrivateKey(privateKey)
                .addAddress(InetNetwork.parse(address))

            if (!dns.isNullOrBlank()) {
                dns.split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { dnsServer ->
                        interfaceBuilder.addDnsServer(InetAddress.getByName(dnsServer))
                    }
            }

            val peerBuilder = Peer.Builder()
                .parsePublicKey(publicKey)
                .setEndpoint(InetEndpoint.parse(endpoint))

            // A keepalive of zero or below leaves keepalive unset on the peer.
            if (persistentKeepalive > 0) {
                peerBuilder.setPersistentKeepalive(persistentKeepalive)
            }

            // Set allowed IPs (comma-separated list)
            (allowedIPs ?: "0.0.0.0/0,::/0")
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { network ->
                    peerBuilder.addAllowedIp(InetNetwork.parse(network))
                }

            // Builds one interface and one peer. A null allowedIPs has already fallen back to all
            // IPv4 and IPv6 traffic, and any parse failure above ends in the CONNECT_ERROR
            // rejection.
            val tunnelConfig = Config.Builder()
                .setInterface(interfaceBuilder.build())
                .addPeer(peerBuilder.build())
                .build()

            // setState returns the state the backend reached, and any state other than UP is
            // reported as CONNECTING rather than as a failure.
            val state = backend.setState(tunnel, Tunnel.State.UP, tunnelConfig)
            lastState = state

            val response = createStatusMap(
                if (state == Tunnel.State.UP) "CONNECTED" else "CONNECTING",
                "WireGuard state: $state"
            )
            promise.resolve(response)

        } catch (e: Exception) {
            Log.e("WireGuardModule", "Error connecting to VPN", e)
            promise.reject("CONNECT_ERROR", "Failed to connect: ${e.message}", e)
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            Log.d("WireGuardModule", "Disconnect called")

            // Passes no config to lower the tunnel. The response says DISCONNECTED whatever state
            // comes back.
            val state = backend.setState(tunnel, Tunnel.State.DOWN, null)
            lastState = state
            val response = createStatusMap(
                "DISCONNECTED",
                "WireGuard state: $state"
            )
            promise.resolve(response)

        } catch (e: Exception) {
            Log.e("WireGuardModule", "Error disconnecting from VPN", e)
            promise.reject("DISCONNECT_ERROR", "Failed to disconnect: ${e.message}", e)
        }
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            // Reads only the cached state, so any state other than UP reports DISCONNECTED here,
            // while connect reports it as CONNECTING.
            val response = createStatusMap(
                if (lastState == Tunnel.State.UP) "CONNECTED" else "DISCONNECTED",
                "WireGuard state: $lastState"
            )
            promise.resolve(response)
        } catch (e: Exception) {
            Log.e("WireGuardModule", "Error getting VPN status", e)
            promise.reject("STATUS_ERROR", "Failed to get status: ${e.message}", e)
        }
    }

    private fun createStatusMap(status: String, message: String): WritableMap {
        val response = Arguments.createMap()
        response.putString("status", status)
        response.putString("message", message)
        return response
    }

    private fun emitStateChanged(state: Tunnel.State) {
        // Skips the event when no JavaScript listener is subscribed or no JS instance is active.
        if (listenerCount <= 0 || !reactApplicationContext.hasActiveCatalystInstance()) {
            return
        }

        // Maps UP and DOWN directly and treats any other state as CONNECTING.
        val status = when (state) {
            Tunnel.State.UP -> "CONNECTED"
            Tunnel.State.DOWN -> "DISCONNECTED"
            else -> "CONNECTING"
        }

        val payload = Arguments.createMap()
        payload.putString("status", status)
        payload.putString("message", "WireGuard state: $state")

        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventNameStateChanged, payload)
    }
}
