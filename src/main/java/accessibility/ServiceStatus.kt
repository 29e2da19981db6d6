/*
 * Keeps one process-wide MutableLiveData that has no value until first set, and hands every caller
 * the mutable object itself.
 */
package accessibility

import androidx.lifecycle.MutableLiveData

/**
 * The connection state of [OverlayAccessService]: true while the system has it bound.
 */
object ServiceStatus {

    private val connectionState = MutableLiveData<Boolean>()

    fun connectionState() = connectionState
}
