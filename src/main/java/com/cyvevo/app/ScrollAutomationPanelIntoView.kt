package com.cyvevo.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Brings the automation panel into view. */
internal suspend fun scrollAutomationPanelIntoView(
    automationPanel: BringIntoViewRequester,
) {
    // Scrolls every enclosing scrollable parent as needed, returning only after the panel is
    // visible.
    automationPanel.bringIntoView()
}
