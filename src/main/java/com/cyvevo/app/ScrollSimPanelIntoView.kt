package com.cyvevo.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Brings the sim panel into view. */
internal suspend fun scrollSimPanelIntoView(
    simPanel: BringIntoViewRequester,
) {
    // Does nothing unless the requester was passed to Modifier.bringIntoViewRequester on the sim
    // panel.
    simPanel.bringIntoView()
}
