package com.garbelia

import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.shell.MainReactPackage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(UnstableReactNativeAPI::class)
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

    @Test
    fun launchesTheAppWithOneReactHostHoldingBothPackages() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals(R.style.AppTheme, app.applicationInfo.theme)

        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()

        val host = app.reactHost
        assertSame(host, app.reactHost)
        val delegate = ReactHostImpl::class.java.getDeclaredField("reactHostDelegate")
            .apply { isAccessible = true }.get(host) as DefaultReactHostDelegate
        assertEquals(
            listOf(MainReactPackage::class.java, WireGuardPackage::class.java),
            delegate.reactPackages.map { it.javaClass })
    }
}
