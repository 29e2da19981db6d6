/*
 * Reads two system settings: whether this app may draw overlays, and whether its accessibility
 * service is enabled.
 */
package permission

import accessibility.OverlayAccessService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object PermissionChecker {

    fun canDrawOverlays(context: Context) = Settings.canDrawOverlays(context)

    /**
     * Whether the user has enabled this app's [OverlayAccessService] in the accessibility settings.
     */
    fun isAccessibilityEnabled(context: Context): Boolean {
        val service = ComponentName(context, OverlayAccessService::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // The setting is a colon-separated list of component names and may be null. Comparing
        // unflattened ComponentNames matches both the short form "pkg/.Svc" and the full form
        // "pkg/pkg.Svc".
        return enabled.orEmpty().split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
