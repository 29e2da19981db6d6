/*
 * Drives OverlayAccessService under Robolectric and checks what it publishes. There are two
 * outputs: Messages on EventBus.relay, which a field subscription copies into a queue, and local
 * broadcasts, which a receiver registered before each test collects into a list. nextMessage runs
 * the main looper while it waits, so that work posted there can run and post. Each test starts
 * with the translate API destroyed and the static lastPackageName cleared, so that state left by
 * an earlier test cannot change whether a package is reported.
 */
package accessibility

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.cylerex.open.global.GlobalTranslateApi
import f.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Prefix of the service's command actions; a suffix such as ACTION_NODES_START or ACTION_DOWN is
 * appended to it.
 */
private const val ACTION = "com.cylerex.overlay.core.AccessService#"
/**
 * Prefix of the local broadcast actions the service sends; listen registers it with each of the
 * five suffixes.
 */
private const val BROADCAST = "com.cylerex.overlay.service#BROADCAST_ACTION_"

/** A visible node of com.example.app, as the system builds them for a window. */
fun node(type: Class<*>, text: String? = null, vararg children: AccessibilityNodeInfo): AccessibilityNodeInfo =
    AccessibilityNodeInfo.obtain().apply {
        className = type.name
        this.text = text
        // Every node gets the same package, which the scan test expects back in the
        // PACKAGE_CHANGED broadcast.
        packageName = "com.example.app"
        // Nodes are visible by default; a test that needs a hidden node turns this off afterwards.
        isVisibleToUser = true
        // Children are attached through the shadow's addChild, so a traversal starting from this
        // node reaches them in argument order.
        children.forEach { shadowOf(this).addChild(it) }
    }

@RunWith(RobolectricTestRunner::class)
class OverlayAccessServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val messages = LinkedBlockingQueue<Message>()
    /**
     * Subscribes when the test instance is built, so the queue holds only messages posted during
     * this test; stopListening disposes the subscription because the relay is shared by all tests.
     */
    private val subscription = EventBus.relay.value.subscribe { messages.add(it) }
    private val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            broadcasts += intent
        }
    }

    @Before
    fun listen() {
        // The API is a singleton, so an init left over from another test would decide whether a
        // window event posts anything.
        GlobalTranslateApi.getInstance().destroy()
        // A package equal to lastPackageName is not reported again, so it starts cleared.
        OverlayAccessService.lastPackageName = null
        val filter = IntentFilter()
        listOf("CONNECTED", "UN_BIND", "RE_BIND", "DESTROY", "PACKAGE_CHANGED").forEach { filter.addAction(BROADCAST + it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    @After
    fun stopListening() {
        subscription.dispose()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next message on the bus, running the main thread meanwhile; null when none comes in [millis]. */
    private fun nextMessage(millis: Int = 3000): Message? {
        // Works in 10 ms slices, idling the main looper before each poll; the default of 3000 ms
        // gives 300 rounds.
        repeat(millis / 10) {
            idle()
            messages.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    /**
     * A node message carries a Set of AccessibilityNodeInfo in obj. This maps the set to its texts
     * in set order and fails if the message is null.
     */
    private fun texts(message: Message?) = (message!!.obj as Set<*>).map { (it as AccessibilityNodeInfo).text.toString() }

    /**
     * Traverses every given root into one LinkedHashSet, so the result keeps insertion order and
     * holds each node once.
     */
    private fun scan(vararg nodes: AccessibilityNodeInfo) =
        LinkedHashSet<AccessibilityNodeInfo>().also { result ->
            val service = Robolectric.setupService(OverlayAccessService::class.java)
            nodes.forEach { service.traverseNodes(it, result) }
        }

    @Test
    fun connectionStateFollowsTheBinding() {
        val controller = Robolectric.buildService(OverlayAccessService::class.java).create()
        val service = controller.get()
        // onServiceConnected is protected, so it is reached by reflection. Calling it twice shows
        // that every connection is counted and broadcast.
        val onServiceConnected = AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        onServiceConnected.isAccessible = true
        repeat(2) { onServiceConnected.invoke(service) }
        idle()
        assertTrue(OverlayAccessService.connected)
        assertEquals(true, ServiceStatus.connectionState().value)
        // The setup count kept in the default preferences rises by one per connection, so two
        // calls give 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("key_accessibility_service_setup_count", 0))

        // Returning true from onUnbind asks the system to call onRebind on the next bind.
        assertTrue(service.onUnbind(null))
        idle()
        assertEquals(false, ServiceStatus.connectionState().value)
        service.onRebind(null)
        idle()
        assertEquals(true, ServiceStatus.connectionState().value)
        // ACTION_DOWN with no scan started, followed by destroy, must post nothing within 300 ms.
        controller.withIntent(Intent(ACTION + "ACTION_DOWN")).startCommand(0, 1)
        controller.destroy()
        assertNull(nextMessage(300))
        assertEquals(false, ServiceStatus.connectionState().value)
        // There is one broadcast per lifecycle event, in order; there is no PACKAGE_CHANGED
        // because no scan ran.
        assertEquals(
            listOf("CONNECTED", "CONNECTED", "UN_BIND", "RE_BIND", "DESTROY").map { BROADCAST + it },
            broadcasts.map { it.action }
        )
    }

    @Test
    fun aNewWindowReportsItsPackageOnceTheApiIsInitialised() {
        val service = Robolectric.setupService(OverlayAccessService::class.java)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.example.app"
            windowId = 7
        }
        // Before init, a window event posts nothing.
        service.onAccessibilityEvent(event)
        assertNull(nextMessage(300))

        GlobalTranslateApi.getInstance().init("key", "secret")
        service.onAccessibilityEvent(event)
        val message = nextMessage()!!
        // A message with what 30 reports a package, carried as obj.
        assertEquals(30, message.what)
        assertEquals("com.example.app", message.obj.toString())
        // The same package a second time posts nothing.
        service.onAccessibilityEvent(event)
        assertNull(nextMessage(300))
    }

    @Test
    fun aScanPostsTheVisibleTextNodesOfTheActiveWindow() {
        // The start intent is given at build time but delivered only by startCommand, after the
        // root is set, so the first scan reads that root.
        val controller = Robolectric.buildService(OverlayAccessService::class.java, Intent(ACTION + "ACTION_NODES_START")).create()
        val first = node(ViewGroup::class.java, null, node(TextView::class.java, "Hello"), node(ImageView::class.java, "logo"), node(TextView::class.java, "World"))
        shadowOf(controller.get()).setRootInActiveWindow(first)
        controller.startCommand(0, 1)
        val message = nextMessage()
        // A message with what 10 carries nodes. The ImageView and the text-less group are left
        // out, and the two TextViews are kept in tree order.
        assertEquals(10, message!!.what)
        assertEquals(listOf("Hello", "World"), texts(message))
        // Exactly one PACKAGE_CHANGED broadcast, carrying the scanned root's package.
        assertEquals(listOf("com.example.app"), broadcasts.map { it.getStringExtra("extra_package_name") })

        shadowOf(controller.get()).setRootInActiveWindow(node(TextView::class.java, "Next"))
        controller.withIntent(Intent(ACTION + "ACTION_NODES_STOP")).startCommand(0, 2)
        // Gives the stop time to take effect before the next command.
        Thread.sleep(300)
        controller.withIntent(Intent(ACTION + "ACTION_DOWN")).startCommand(0, 3)
        // ACTION_DOWN after a stop still scans the current root once.
        assertEquals(listOf("Next"), texts(nextMessage()))
        // The second scan adds no broadcast.
        assertEquals(1, broadcasts.size)

        // A stop that comes while a scan reads the root drops that root as well.
        val reading = CountDownLatch(1)
        // Blocks inside getPackageName until the latch opens. This holds a scan in the middle of
        // reading the root on another thread; on the test thread the test itself would stall.
        val slow = object : AccessibilityNodeInfo() {
            override fun getPackageName(): CharSequence = super.getPackageName().also { reading.await() }
        }.apply { className = ViewGroup::class.java.name; packageName = "com.example.app" }
        shadowOf(controller.get()).setRootInActiveWindow(slow)
        controller.withIntent(Intent(ACTION + "ACTION_NODES_START")).startCommand(0, 4)
        Thread.sleep(300)
        controller.withIntent(Intent(ACTION + "ACTION_NODES_STOP")).startCommand(0, 5)
        Thread.sleep(300)
        reading.countDown()
        // Drains whatever the released scan may post, so the next check sees only the scan that
        // follows.
        nextMessage()
        Thread.sleep(300)
        shadowOf(controller.get()).setRootInActiveWindow(node(TextView::class.java, "Last"))
        controller.withIntent(Intent(ACTION + "ACTION_DOWN")).startCommand(0, 6)
        // Only Last arrives, so the root held during the stop did not reach the later scan.
        assertEquals(listOf("Last"), texts(nextMessage()))
    }

    @Test
    fun theScanKeepsOnlyVisibleTextAndDescribedGroups() {
        val text = node(TextView::class.java, "kept")
        val hidden = node(TextView::class.java, "hidden").apply { isVisibleToUser = false }
        val image = node(ImageView::class.java, "image")
        val described = node(ViewGroup::class.java).apply { contentDescription = "group" }
        val plainGroup = node(ViewGroup::class.java)
        // Kept: visible TextViews with text, and groups with a content description. Dropped:
        // hidden nodes, ImageViews, and groups without a description.
        assertEquals(listOf(text, described), scan(text, hidden, image, described, plainGroup).toList())

        val many = node(ViewGroup::class.java, null, *Array(150) { node(TextView::class.java, "$it") })
        // The parent group has no description and is dropped, so all 101 kept nodes are children;
        // the traversal stops adding before reaching all 150.
        assertEquals(101, scan(many).size)
    }
}
