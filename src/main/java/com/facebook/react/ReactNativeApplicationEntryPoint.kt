package com.facebook.react

import android.content.Context

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native when the application starts. React Native's Gradle plugin generates this
 * class; this build has no Gradle, so it ships as source.
 */
object ReactNativeApplicationEntryPoint {

    @JvmStatic
    fun loadReactNative(context: Context) {
        SoLoader.init(context, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }
}
