package com.zalrinix.android.ui

internal fun ChatViewModel.markConfirmationAwaited() {
    // Only pendingConfirmation is cleared; copy keeps every other state field.
    updateState { it.copy(pendingConfirmation = null) }
}
