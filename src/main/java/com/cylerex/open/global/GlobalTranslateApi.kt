/*
 * Keeps the app key, secret and event callback for one shared instance, and checks them before
 * starting overlay translation. init stores these values in a CallbackRelay once, and destroy
 * drops the relay and resets the flag. startGlobalTranslate checks the key, the secret, overlay
 * permission and accessibility, in that order. It reports the first failure through the relay with
 * a negative error code, and starts the accessibility service only when all checks pass. The
 * internal getters and callback do nothing when no relay exists.
 */
package com.cylerex.open.global

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import accessibility.OverlayAccessService
import app.relay.Callback
import app.relay.CallbackRelay
import permission.PermissionChecker
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode

@Keep
class GlobalTranslateApi {

    /**
     * True from the first successful init until destroy.
     */
    private val isInit = AtomicBoolean(false)
    private var mApiImpl: CallbackRelay? = null

    @Keep
    fun init(key: String, secret: String, callback: Callback? = null) {
        // Only the first caller gets past compareAndSet, so a later init with a different key is
        // ignored until destroy runs.
        if (isInit.compareAndSet(false, true)) {
            if (mApiImpl == null) {
                mApiImpl = CallbackRelay()
            }
            mApiImpl?.also {
                it.appKey = key
                it.appSecret = secret
                it.callback = callback
            }
        }
    }

    @Keep
    fun isInit() = isInit.get()

    @Keep
    fun destroy() {
        mApiImpl?.callback = null
        mApiImpl = null
        // Once reset, the next init gets past the flag again and builds a new relay, because
        // mApiImpl is null by then.
        isInit.compareAndSet(true, false)
    }

    /**
     * Returns null when there is no relay, returns "" after dispatching ERROR_CODE_APP_KEY when
     * the relay has no key, and otherwise returns the key.
     */
    internal fun getAppKey(): String? {
        return mApiImpl?.let {
            if (it.appKey == null) {
                it.dispatch(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
                ""
            } else {
                it.appKey
            }
        }
    }

    /**
     * Works like getAppKey, but reports ERROR_CODE_APP_SECRET.
     */
    internal fun getAppSecret(): String? {
        return mApiImpl?.let {
            if (it.appSecret == null) {
                it.dispatch(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
                ""
            } else {
                it.appSecret
            }
        }
    }

    /**
     * Forwards the event to the callback given to init; it does nothing if destroy has run or no
     * callback was set.
     */
    internal fun callback(code: Int, message: String?) {
        mApiImpl?.callback?.onEvent(code, message)
    }

    @Keep
    fun startGlobalTranslate(context: Context) {
        // With no relay (before init or after destroy), the method returns with no error
        // dispatched.
        mApiImpl?.also {
            // Uses isNullOrEmpty, so an empty key is rejected here even though getAppKey would
            // return it.
            if (it.appKey.isNullOrEmpty()) {
                it.dispatch(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
                return
            }
            if (it.appSecret.isNullOrEmpty()) {
                it.dispatch(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
                return
            }
            if (!PermissionChecker.canDrawOverlays(context)) {
                it.dispatch(
                    ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE,
                    "Please open android.permission.SYSTEM_ALERT_WINDOW first."
                )
                return
            }
            if (!PermissionChecker.isAccessibilityEnabled(context)) {
                it.dispatch(
                    ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE,
                    "Please open android.permission.BIND_ACCESSIBILITY_SERVICE first."
                )
                return
            }
            // The action string tells OverlayAccessService to start collecting nodes.
            context.startService(
                Intent(context, OverlayAccessService::class.java).setAction(
                    "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
                )
            )
        }
    }

    companion object {

        const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
        const val ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE = -101
        const val ERROR_CODE_APP_KEY = -102
        const val ERROR_CODE_APP_SECRET = -103
        const val ERROR_CODE_UNKNOWN = -109


        /**
         * The private property's getter would also compile to getInstance, so it is renamed to
         * avoid a clash with the public getInstance() below.
         */
        @get:JvmName("lazyInstance")
        private val instance: GlobalTranslateApi by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            GlobalTranslateApi()
        }

        fun getInstance() = instance
    }
}
