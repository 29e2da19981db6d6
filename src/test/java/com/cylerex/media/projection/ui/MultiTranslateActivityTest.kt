/*
 * Launches MultiTranslateActivity under Robolectric and reads what Compose drew from the semantics
 * tree. It checks two things: each node's translation must appear exactly at its rect, and a local
 * exit broadcast must finish the panel, which then broadcasts that it ended. Launch intents go
 * through a real Parcel round trip, so TranslateNode's Parcelable code runs. Every launched
 * activity is destroyed after the test.
 */
package com.cylerex.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import model.NodesHolder
import model.TranslateNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import androidx.compose.ui.geometry.Rect as ComposeRect

/** Each text that Compose composed, with its bounds in the panel. */
fun composedTexts(activity: MultiTranslateActivity): Map<String, ComposeRect> {
    // Advances the main looper five times by 50 ms of virtual time, letting composition and layout
    // settle before the tree is read.
    repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    // setContent puts a ComposeView under android.R.id.content; that view's first child is the
    // root that exposes semanticsOwner.
    val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    // Reads the unmerged tree and pairs each Text value with its node's bounds in root pixels. If
    // a text appears twice, toMap keeps the later bounds.
    return (compose.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(false).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text to node.boundsInRoot }
    }.toMap()
}

@RunWith(RobolectricTestRunner::class)
class MultiTranslateActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<ActivityController<MultiTranslateActivity>>()

    /** Destroys the panels a test launched, so that their exit receivers are gone for the next test. */
    @After
    fun destroyLaunched() = launched.forEach { it.destroy() }

    private fun launch(nodes: ArrayList<TranslateNode>?): ActivityController<MultiTranslateActivity> {
        val intent = Intent(context, MultiTranslateActivity::class.java).putExtra("nodes", nodes)
        // Parcelled as Android does between the starting app and the activity
        val parcel = Parcel.obtain()
        // writeParcelable writes the class name before the Intent. After the rewind, readString
        // skips that name so Intent.CREATOR starts at the Intent itself.
        parcel.writeParcelable(intent, 0)
        parcel.setDataPosition(0)
        val delivered = Intent.CREATOR.createFromParcel(parcel.apply { readString() })
        return Robolectric.buildActivity(MultiTranslateActivity::class.java, delivered).setup().also { launched += it }
    }

    @Test
    fun thePanelDrawsEachTranslationAtItsRect() {
        val nodes = arrayListOf(
            TranslateNode("Hola", "Hello", 1, Rect(10, 20, 110, 60)),
            TranslateNode("Mundo", "World", 1, Rect(30, 100, 230, 140))
        )
        val panel = launch(nodes)
        // The bounds equal the rects exactly, because the panel converts pixels to dp and back
        // with the same density.
        assertEquals(
            mapOf("Hello" to ComposeRect(10f, 20f, 110f, 60f), "World" to ComposeRect(30f, 100f, 230f, 140f)),
            composedTexts(panel.get())
        )

        // With no nodes extra, nothing is drawn and the holder's LiveData stays null, which the
        // panel treats as an empty list.
        val empty = launch(null)
        assertEquals(emptyMap<String, ComposeRect>(), composedTexts(empty.get()))
        assertNull(ViewModelProvider(empty.get())[NodesHolder::class.java].nodes.value)
    }

    @Test
    fun theExitBroadcastClosesThePanelWhichTellsItEnded() {
        val broadcasts = LocalBroadcastManager.getInstance(context)
        var finished = 0
        // Counts the finish broadcasts the panel sends.
        broadcasts.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finished++
            }
        }, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        val controller = Robolectric.buildActivity(MultiTranslateActivity::class.java).setup()

        broadcasts.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        shadowOf(Looper.getMainLooper()).idle()
        // The exit broadcast leaves the activity finishing; it is destroyed explicitly below.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // By the time destroy has run, the panel has reported its end exactly once.
        assertEquals(1, finished)
        // sendBroadcast returns false when no receiver matches, so the panel's exit receiver was
        // unregistered on destroy.
        assertFalse(broadcasts.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")))
    }
}
