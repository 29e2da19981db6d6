/*
 * Turns the service's collectNodes call into a suspending block that takes a CoroutineScope, so it
 * can be passed wherever such a block is expected.
 */
package accessibility

import kotlinx.coroutines.CoroutineScope

/**
 * One scan of the active window, run as the block of withContext when a scan is started.
 */
class NodeScanTask(private val service: OverlayAccessService) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.collectNodes()
    }
}
