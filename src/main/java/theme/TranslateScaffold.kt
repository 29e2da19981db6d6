/*
 * Wraps the given content in MaterialTheme with its default colours, typography and shapes.
 */
package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TranslateScaffold(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
