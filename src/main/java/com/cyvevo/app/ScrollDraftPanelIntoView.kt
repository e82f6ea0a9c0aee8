package com.cyvevo.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Brings the draft panel into view. */
internal suspend fun scrollDraftPanelIntoView(
    draftPanel: BringIntoViewRequester,
) {
    // Suspends until scrolling ends; does nothing if the requester is attached to no layout.
    draftPanel.bringIntoView()
}
