/*
 * Holds fixed Compose content lambdas that each draw one piece of label text, so a screen can pass
 * the same lambda instance on every recomposition instead of building a new one. Most take a
 * RowScope receiver, which matches the content slot of Material 3 buttons; two take no receiver.
 */
package com.cyvevo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because this is an object, every property is built once, when the object is first accessed, and
 * then shared for the rest of the process.
 */
internal object ComposableSingletons {
    val continueLabel: @Composable RowScope.() -> Unit = { Text("Continue") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val previewSalesReplyLabel: @Composable RowScope.() -> Unit = { Text("Preview a sales reply") }
    val stopTestingLabel: @Composable RowScope.() -> Unit = { Text("Stop testing") }
    val reviewSmsPermissionLabel: @Composable RowScope.() -> Unit = {
        Text("Review incoming SMS permission")
    }
    val requestPermissionsLabel: @Composable RowScope.() -> Unit = {
        Text("Request required permissions")
    }
    val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Open Android app settings")
    }
    /**
     * This lambda and the next have no receiver, so they fit slots typed as plain () -> Unit
     * rather than row-scoped content.
     */
    val testNumberAllowlistTitle: @Composable () -> Unit = { Text("Test-number allowlist") }
    val auMobileHint: @Composable () -> Unit = { Text("One AU mobile per line, up to 20. Use 04… or +614….") }
    val saveAllowlistLabel: @Composable RowScope.() -> Unit = { Text("Save allowlist") }
    val openMessagesLabel: @Composable RowScope.() -> Unit = { Text("Open Messages") }
    val resumeFutureCallsLabel: @Composable RowScope.() -> Unit = {
        Text("Resume for future calls")
    }
    val takeOverInMessagesLabel: @Composable RowScope.() -> Unit = {
        Text("Take over in Messages")
    }
    val refreshStatusLabel: @Composable RowScope.() -> Unit = { Text("Refresh status") }
    val clearDiagnosticLogLabel: @Composable RowScope.() -> Unit = {
        Text("Clear diagnostic log")
    }
    val privacyPolicyLabel: @Composable RowScope.() -> Unit = { Text("Privacy policy") }
}
