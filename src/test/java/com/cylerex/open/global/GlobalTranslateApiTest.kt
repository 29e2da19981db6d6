/*
 * Checks the singleton GlobalTranslateApi. init keeps the first key and secret until destroy.
 * startGlobalTranslate reports the first failing check through the callback, or else starts
 * OverlayAccessService with the scan-start action. destroy runs before every test because the
 * instance outlives each one.
 */
package com.cylerex.open.global

import accessibility.OverlayAccessService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import app.relay.Callback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Turns on the overlay permission and enables OverlayAccessService in Android's settings, as a user does. */
fun grantPermissions(context: Context) {
    ShadowSettings.setCanDrawOverlays(true)
    Settings.Secure.putString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "other.app/.Service:" + ComponentName(context, OverlayAccessService::class.java).flattenToShortString()
    )
}

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {

    private val api = GlobalTranslateApi.getInstance()
    private val context = RuntimeEnvironment.getApplication()
    private val codes = mutableListOf<Int>()
    /**
     * Records each reported code and ignores the message.
     */
    private val callback = Callback { code, _ -> codes += code }

    @Before
    fun destroyEarlierInit() = api.destroy()

    @Test
    fun initStoresKeyAndSecretOnce() {
        assertFalse(api.isInit())
        api.init("key", "secret", callback)
        // While an init is active, a second init is ignored, even one without a callback.
        api.init("other key", "other secret")
        assertTrue(api.isInit())
        assertEquals("key", api.getAppKey())
        assertEquals("secret", api.getAppSecret())
    }

    @Test
    fun startReportsTheFirstFailedCheckThenStartsTheService() {
        // An empty key and an empty secret each fail on their own; destroy between them lets each
        // init take effect.
        for ((key, secret) in listOf("" to "secret", "key" to "")) {
            api.init(key, secret, callback)
            api.startGlobalTranslate(context)
            api.destroy()
        }
        api.init("key", "secret", callback)
        api.startGlobalTranslate(context)
        ShadowSettings.setCanDrawOverlays(true)
        api.startGlobalTranslate(context)
        // The codes in order: empty key -102, empty secret -103, then with valid values no overlay
        // permission -100, then overlays allowed but accessibility off -101.
        assertEquals(listOf(-102, -103, -100, -101), codes)
        // No start is requested while any check fails.
        assertNull(shadowOf(context).nextStartedService)

        grantPermissions(context)
        api.startGlobalTranslate(context)
        val started = shadowOf(context).nextStartedService
        assertEquals(OverlayAccessService::class.java.name, started.component?.className)
        assertEquals("com.cylerex.overlay.core.AccessService#ACTION_NODES_START", started.action)
        // A successful start reports no code.
        assertEquals(4, codes.size)
    }

    @Test
    fun destroyStopsStartUntilANewInit() {
        api.init("key", "secret", callback)
        grantPermissions(context)
        api.destroy()
        assertFalse(api.isInit())
        // After destroy, start does nothing until init is called again.
        api.startGlobalTranslate(context)
        assertNull(shadowOf(context).nextStartedService)

        api.init("new key", "new secret")
        // An init after destroy takes the new values, unlike a repeated init.
        assertEquals("new key", api.getAppKey())
        assertEquals("new secret", api.getAppSecret())
        api.startGlobalTranslate(context)
        assertEquals(OverlayAccessService::class.java.name, shadowOf(context).nextStartedService.component?.className)
    }
}
