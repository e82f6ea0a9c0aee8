package com.cyvevo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.cyvevo.app.R

/**
 * The screen's Material 3 theme: a green brand colour on the window colour of the launch theme,
 * with dark text on every light container.
 */
@Composable
fun ReplyFellaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF0B6E4F),
            onPrimary = Color.White,
            primaryContainer = Color(0xFFCDEFE0),
            onPrimaryContainer = Color(0xFF00281A),
            secondaryContainer = Color(0xFFE1E8F5),
            onSecondaryContainer = Color(0xFF182233),
            background = colorResource(R.color.replyfella_window),
            onBackground = Color(0xFF17201C),
            surface = Color.White,
            onSurface = Color(0xFF17201C),
            onSurfaceVariant = Color(0xFF46524C),
            outlineVariant = Color(0xFFC4CDC8),
        ),
        content = content,
    )
}
