package com.cyvevo.app

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Brings the test-numbers panel into view. */
internal suspend fun scrollTestNumbersPanelIntoView(
    testNumbersPanel: BringIntoViewRequester,
) {
    // Call from a coroutine, such as one from rememberCoroutineScope; the scroll animates before
    // returning.
    testNumbersPanel.bringIntoView()
}
