package com.zalrinix.android.ui

internal fun ChatViewModel.clearPendingToolConfirm() {
    // Only pendingToolConfirm is cleared; copy keeps every other state field.
    updateState { it.copy(pendingToolConfirm = null) }
}
