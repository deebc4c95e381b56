// Stand-ins for React Native's native runtime (libreactnative, Hermes, fbjni), which is built for
// Android devices and cannot run on the JVM.
package com.garbelia.stubs

import android.content.Context
import android.os.Bundle

import com.facebook.jni.HybridData
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** No native library is loaded: SoLoader's test mode loads nothing. */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
            SoLoader.setInTestMode()
            NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
        }
    }
}

/** The Hermes engine's hybrid object, holding no engine. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
    companion object {
        @JvmStatic
        @Implementation
        fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
    }
}

/** React Native's native maps: a JavaOnlyMap, React Native's own map in Java, stands in. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

/**
 * The renderer at the activity's lifecycle: on create it gets the app's ReactHost as the real
 * delegate does, and renders nothing, since no JavaScript runs here.
 */
@Implements(ReactActivityDelegate::class)
class ShadowReactActivityDelegate {
    @RealObject
    private lateinit var delegate: ReactActivityDelegate

    @Implementation
    fun onCreate(savedInstanceState: Bundle?) {
        delegate.reactHost
    }

    @Implementation
    fun onResume() {}

    @Implementation
    fun onPause() {}

    @Implementation
    fun onDestroy() {}
}
