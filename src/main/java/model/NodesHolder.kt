/*
 * A ViewModel that holds the list the panel draws; its value stays null until something sets it.
 */
package model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NodesHolder : ViewModel() {

    val nodes = MutableLiveData<List<TranslateNode>>()
}
