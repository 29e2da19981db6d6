/*
 * Shows a transparent Compose screen built from the translation nodes in its launching intent, and
 * closes when a local exit broadcast arrives. On create it registers the exit receiver, then
 * builds the UI, where a one-time effect copies the intent's nodes into the holder that the panel
 * reads. On destroy it unregisters the receiver and broadcasts the finish action.
 */
package com.cylerex.media.projection.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import model.NodesHolder
import theme.TranslateScaffold

class MultiTranslateActivity : ComponentActivity() {

    /**
     * Finishes the activity only for the exit action; any other action is ignored.
     */
    private val exitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI") {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the UI is built and unregistered in onDestroy, so the two calls stay
        // paired over the activity's life.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            exitReceiver,
            IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
        )
        setContent {
            TranslateScaffold {
                Surface(color = Color.Transparent) {
                    // viewModel() returns the same holder across recompositions of this activity,
                    // so the nodes collected once stay available to the panel.
                    val nodesHolder: NodesHolder = viewModel()
                    // Hand the nodes from the launching intent to the holder
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, the effect runs once when this content enters
                        // composition, not on every recomposition.
                        NodesCollector(this@MultiTranslateActivity, nodesHolder).collect()
                    }
                    TranslatePanelContent(this@MultiTranslateActivity, nodesHolder)
                }
            }
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext)
            .unregisterReceiver(exitReceiver)
        // Lets listeners on the finish action know this screen is gone, whether it closed through
        // the exit broadcast or some other way.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        super.onDestroy()
        Log.e("Test_Kite", "onDestroy")
    }
}
