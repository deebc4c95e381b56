/*
 * Supplies the React Native host for the app. The host is built lazily from the autolinked package
 * list with WireGuardPackage appended, and React Native is loaded when the application is created.
 */
package com.garbelia

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

    private val reactHostDelegate by lazy {
        val packageListProvider = PackageList(this)
        val packages = packageListProvider.packages.apply {
            // Appends the hand-registered package so that its native modules sit alongside the
            // autolinked ones.
            add(WireGuardPackage())
        }

        DefaultReactHost.getDefaultReactHost(applicationContext, packages)
    }

    override val reactHost: ReactHost
        get() = reactHostDelegate

    override fun onCreate() {
        super.onCreate()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }
}
