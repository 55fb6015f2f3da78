package com.zalrinix.android.ui

internal fun ChatViewModel.markConfirmationAwaited() {
    // Only pendingToolConfirm is cleared; copy keeps every other state field.
    updateState { it.copy(pendingToolConfirm = null) }
}
