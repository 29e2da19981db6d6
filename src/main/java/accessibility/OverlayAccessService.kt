/*
 * Turns accessibility events and start commands into screen-content messages for the rest of the
 * app. Each event reports the package name over EventBus (message what 30) when the window id
 * changes, and clears the cached root node. Start commands either reset state, run NodeScanTask,
 * or collect visible text-bearing nodes from the active window and post them as message what 10.
 * Connect, rebind, unbind and destroy each update the companion `connected` flag, send a local
 * broadcast and post to ServiceStatus. `rootNode` is shared between event handling, `reset` and
 * `collectNodes`, which all lock on the service instance.
 */
package accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

import androidx.annotation.RequiresApi
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.cylerex.open.global.GlobalTranslateApi

import f.EventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@RequiresApi(Build.VERSION_CODES.DONUT)
class OverlayAccessService : AccessibilityService(), Runnable {

    companion object {
        /**
         * True after connect or rebind, false after unbind or destroy. It lives in the companion,
         * so other code can read it without a service instance.
         */
        var connected = false
        /**
         * The last package announced by `updateRootNode`. The package-changed broadcast is sent
         * only when the package differs from this value.
         */
        var lastPackageName: CharSequence? = null
    }

    /**
     * Cached root for the next collection. When it is null, `updateRootNode` falls back to
     * `rootInActiveWindow`.
     */
    private var rootNode: AccessibilityNodeInfo? = null

    private val visitedNodes by lazy { HashSet<AccessibilityNodeInfo>() }

    /**
     * Window id of the previous event, used to detect a switch to another window.
     */
    private var windowId: Int? = null

    private val broadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    private val scope by lazy {
        MainScope()
    }

    private val visibleBounds = Rect()

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action runs asynchronously on IO inside MainScope, so this method returns before the
        // work finishes. `onDestroy` cancels the scope.
        scope.launch(Dispatchers.IO) {
            when (intent?.action) {
                "com.cylerex.overlay.core.AccessService#ACTION_NODES_START" -> {
                    // Clears the cached root and visited set so the new scan starts from the live
                    // window.
                    reset()
                    withContext(Dispatchers.IO, NodeScanTask(this@OverlayAccessService))
                }

                "com.cylerex.overlay.core.AccessService#ACTION_DOWN" -> {
                    collectNodes()
                }

                "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP" -> {
                    reset()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        scope.launch(Dispatchers.IO) {
            // Events are ignored until the translate API reports that it is initialised.
            if (!GlobalTranslateApi.getInstance().isInit()) {
                return@launch
            }
            val packageName = event?.packageName
            // The package is reported only when the window changes. The first event is compared
            // against a null id, and a null event also carries a null id.
            if (event?.windowId != windowId) {
                if (!TextUtils.isEmpty(packageName)) {
                    // 上报包名
                    val message = Message.obtain(null, 30, packageName)
                    EventBus.relay.value.accept(message)
                }
            }
            windowId = event?.windowId
            // Dropping the cache under the shared lock makes the next `collectNodes` read the
            // current active window instead of a stale tree.
            synchronized(this@OverlayAccessService) { rootNode = null }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        broadcastManager.sendBroadcast(Intent("com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"))

        // 保存无障碍服务设置的次数
        connected = true

        // Counts connections: each connect adds one to the stored count, starting from 0.
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var setupCount = sp.getInt("key_accessibility_service_setup_count", 0)
        setupCount += 1
        sp.edit {
            putInt("key_accessibility_service_setup_count", setupCount)
        }

        ServiceStatus.connectionState().postValue(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        broadcastManager.sendBroadcast(Intent("com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"))
        ServiceStatus.connectionState().postValue(false)
        // Returning true asks the system to call `onRebind` on later bindings instead of `onBind`.
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        broadcastManager.sendBroadcast(Intent("com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"))
        connected = true
        ServiceStatus.connectionState().postValue(true)
    }

    override fun run() {
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        connected = false
        broadcastManager.sendBroadcast(Intent("com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"))

        ServiceStatus.connectionState().postValue(false)
    }

    @Synchronized
    fun reset() {
        // The cached node is recycled before the reference is dropped.
        rootNode?.recycle()
        rootNode = null
        visitedNodes.clear()
    }

    fun updateRootNode(): AccessibilityNodeInfo? {
        // Prefers the cached root. A node fetched from the active window is not stored here;
        // `collectFrom` stores it.
        val rootInfo = rootNode ?: rootInActiveWindow

        val packageName: CharSequence? = rootInfo?.packageName
        // A null package never triggers a broadcast and leaves `lastPackageName` unchanged.
        if (packageName != null && packageName != lastPackageName) {
            // 发送广播
            broadcastManager.sendBroadcast(
                Intent("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED").apply {
                    putExtra("extra_package_name", packageName)
                }
            )
            lastPackageName = packageName
        }
        return rootInfo
    }

    fun collectFrom(
        root: AccessibilityNodeInfo?,
        result: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        // Caches the root so later collections reuse it until an event or `reset` clears it.
        rootNode = root
        if (root != null) {
            // Traversal starts from a copy made with `obtain`, not from the cached root itself.
            traverseNodes(AccessibilityNodeInfo.obtain(root), result)
        }
        return result
    }

    suspend fun collectNodes() {
        val result = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.Default) {
            // An exception is only printed. The nodes gathered before it are still posted.
            try {
                // Holds the same lock as reset and events, so the root is not recycled or dropped mid-scan.
                synchronized(this@OverlayAccessService) {
                    val root = updateRootNode()
                    collectFrom(root, result)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Posts on Main even when the result is empty.
        withContext(Dispatchers.Main) {
            val message = Message.obtain(null, 10, result)
            EventBus.relay.value.accept(message)
        }
    }

    fun traverseNodes(
        node: AccessibilityNodeInfo,
        result: LinkedHashSet<AccessibilityNodeInfo>,
    ) {
        val childCount = node.childCount
        // Text is trimmed, so whitespace-only text counts as empty.
        val text = node.text?.trim()?.toString()
        val contentDescription = node.contentDescription?.trim()
        val className = node.className
        val packageName = node.packageName
        val isVisibleToUser = node.isVisibleToUser
        val contentInvalid = node.isContentInvalid

        // Invisible nodes are never added, but their children are still visited.
        if (isVisibleToUser) {
            val isImage = className == ImageView::class.java.name || className == ImageButton::class.java.name
            val isWebView = className == WebView::class.java.name
            val isProgress = className == SeekBar::class.java.name || className == ProgressBar::class.java.name
            val isVideo = className == VideoView::class.java.name

            // Image, web, progress and video views are always skipped. A plain ViewGroup qualifies
            // by text, or by a description when its content is not invalid. Any other class
            // qualifies by text, or by a valid description; on API 24+ it then also needs
            // drawingOrder > 0. For example, a TextView with text "OK" is added, while an
            // ImageView with a description is not.
            if (!isImage && !isWebView && !isProgress && !isVideo && (when (className) {
                    ViewGroup::class.java.name -> (!TextUtils.isEmpty(contentDescription) && !contentInvalid) || !TextUtils.isEmpty(text)
                    else -> !TextUtils.isEmpty(text) || (!TextUtils.isEmpty(contentDescription) && !contentInvalid && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) node.drawingOrder > 0 else true))
                })
            ) {
                result.add(node)
            }
        }

        className.toString()
        packageName.toString()
        contentDescription.toString()

        for (i in 0 until childCount) {
            val child = node.getChild(i)
            // Null children are skipped.
            if (child != null) {
                // Stop once enough nodes have been collected
                if (result.size > 100) {
                    return
                }
                traverseNodes(child, result)
            }
        }
    }
}
