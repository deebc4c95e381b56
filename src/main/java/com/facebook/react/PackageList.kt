package com.facebook.react

import android.app.Application

import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked packages. React Native's Gradle plugin generates this class; this build has no
 * Gradle and no third-party native library, so it holds React Native's own package alone.
 */
class PackageList(application: Application) {

    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
