package ir.calrato.omidiptv.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val primaryColor = Color(0xFF1565C0)

/**
 * The dark theme of the app's Compose screens.
 */
@Composable
fun OmidiptvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = primaryColor, onPrimary = Color.White),
        content = content
    )
}
