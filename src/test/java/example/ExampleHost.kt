/*
 * Walks through the SDK's whole flow under Robolectric and prints each step. It calls init with a
 * printing callback, then start, which fails and then succeeds once permissions are granted. The
 * service, built from the intent the SDK asked to start, posts a package and a node list on
 * EventBus.relay for an invented window. Finally, the panel activity draws two translations until
 * an exit broadcast finishes it. Android's own part is played by shadows and controllers.
 */
package example

import accessibility.OverlayAccessService
import accessibility.node
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.Message
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.media.projection.ui.MultiTranslateActivity
import com.cylerex.media.projection.ui.composedTexts
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.grantPermissions
import f.EventBus
import model.TranslateNode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The example host app, not a test: it plays a host app and Android's part around the SDK and prints
 * what happens. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val api = GlobalTranslateApi.getInstance()
        api.init("example-key", "example-secret") { code, message -> println("callback: $code $message") }
        // Fails because the overlay permission is still off, so the callback prints the failing
        // check's code.
        api.startGlobalTranslate(context)
        println("The user turns on the overlay permission and enables the accessibility service")
        grantPermissions(context)
        api.startGlobalTranslate(context)

        // Robolectric records the start request instead of running it; the controller below is
        // built from this intent, so the service receives the same action.
        val intent = shadowOf(context).nextStartedService
        println("The SDK started ${intent.component?.className} with ${intent.action}")
        val messages = LinkedBlockingQueue<Message>()
        EventBus.relay.value.subscribe { messages.add(it) }
        val controller = Robolectric.buildService(OverlayAccessService::class.java, intent).create()
        // onServiceConnected is protected, so the system's connect call is made by reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(controller.get())
        shadowOf(controller.get()).setRootInActiveWindow(
            node(LinearLayout::class.java, null, node(TextView::class.java, "Good morning"), node(ImageView::class.java, "logo"), node(TextView::class.java, "Settings"))
        )
        // The window event comes after init, so the service can report its package.
        controller.get().onAccessibilityEvent(AccessibilityEvent.obtain().apply { packageName = "com.example.app"; windowId = 1 })
        // Delivers the scan-start intent, which scans the root set above.
        controller.startCommand(0, 1)
        repeat(2) {
            // Waits up to 500 rounds of 10 ms for each of two messages, and prints a note and
            // returns if one never comes.
            val message = (1..500).firstNotNullOfOrNull {
                shadowOf(Looper.getMainLooper()).idle()
                messages.poll(10, TimeUnit.MILLISECONDS)
            } ?: return println("Nothing more came on EventBus.relay")
            when (message.what) {
                // 30 marks a package message, as in the service test; any other message is printed
                // as a node set.
                30 -> println("EventBus.relay: package ${message.obj}")
                else -> println("EventBus.relay: nodes " + (message.obj as Set<*>).map { (it as AccessibilityNodeInfo).text })
            }
        }

        val nodes = arrayListOf(
            TranslateNode("Good morning", "Buenos días", 1, Rect(16, 40, 300, 80)),
            TranslateNode("Settings", "Ajustes", 1, Rect(16, 100, 300, 140))
        )
        // Built straight from the nodes extra, without the parcel round trip the activity test
        // adds.
        val panel = Robolectric.buildActivity(
            MultiTranslateActivity::class.java,
            Intent(context, MultiTranslateActivity::class.java).putExtra("nodes", nodes)
        ).setup()
        composedTexts(panel.get()).forEach { (text, bounds) -> println("The panel shows \"$text\" at $bounds") }
        // The exit broadcast that makes the panel finish.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        shadowOf(Looper.getMainLooper()).idle()
        println("After the exit broadcast the panel is finishing: ${panel.get().isFinishing}")
    }
}
