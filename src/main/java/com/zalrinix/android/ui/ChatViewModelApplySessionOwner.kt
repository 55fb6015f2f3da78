/*
 * Passes the given session owner, possibly null, straight to switchSessionOwner.
 */
package com.zalrinix.android.ui

internal fun ChatViewModel.applySessionOwner(owner: String?) {
    switchSessionOwner(owner)
}
