package com.cyvevo.app

/** Setup step with an instruction and a labelled action. */
internal data class SetupPrompt(
    val instruction: String,
    val actionLabel: String,
    val action: () -> Unit,
)
