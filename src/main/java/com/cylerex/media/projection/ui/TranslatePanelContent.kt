/*
 * Composes a full-size box in which every node from the holder's LiveData becomes a black-on-white
 * label, placed and sized by the node's screen rect; when the list changes, the panel recomposes.
 */
package com.cylerex.media.projection.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import model.NodesHolder

/**
 * Draws each node's translation over the text it translates, at the node's rect in screen pixels.
 */
@Composable
fun TranslatePanelContent(activity: MultiTranslateActivity, nodesHolder: NodesHolder) {
    // Until the LiveData has a value the list is empty, so nothing is drawn.
    val nodes by nodesHolder.nodes.observeAsState(emptyList())
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize()) {
        nodes.forEach { node ->
            with(density) {
                // The offset lambda takes raw pixels but size takes Dp, so width and height go
                // through toDp with the current density. For example, a 100 by 40 pixel rect at
                // density 2 becomes 50 by 20 dp, which is again 100 by 40 pixels. A null
                // translation is shown as empty text.
                Text(
                    text = node.translation.orEmpty(),
                    color = Color.Black,
                    modifier = Modifier
                        .offset { IntOffset(node.rect.left, node.rect.top) }
                        .size(node.rect.width().toDp(), node.rect.height().toDp())
                        .background(Color.White)
                )
            }
        }
    }
}
