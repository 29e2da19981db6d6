/*
 * Reads the "nodes" parcelable list from the activity's launching intent, logs each node's text,
 * translation, success flag (true when status is 1) and rect, then posts the whole list to the
 * holder; when the extra is absent nothing is posted.
 */
package com.cylerex.media.projection.ui

import android.util.Log
import model.NodesHolder
import model.TranslateNode

class NodesCollector(
    private val activity: MultiTranslateActivity,
    private val nodesHolder: NodesHolder
) {

    fun collect() {
        activity.intent.getParcelableArrayListExtra<TranslateNode>("nodes")?.also { nodes ->
            nodes.forEach { node ->
                "onChangeItems:text:${node.text}, translation:${node.translation}, isSuccess:${node.status == 1}, rect:${node.rect}".also {
                    Log.i("Test_Kite", it)
                }
            }
            nodesHolder.nodes.postValue(nodes)
        }
    }
}
