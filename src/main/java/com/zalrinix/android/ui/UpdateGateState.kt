/*
 * Models the update gate's phases as sealed states: checking, an offered update, an install in
 * progress, or a failure.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.update.UpdateInfo

sealed interface UpdateGateState {
    data object Checking : UpdateGateState
    data class Available(val update: UpdateInfo) : UpdateGateState
    data class Installing(val update: UpdateInfo) : UpdateGateState
    data class Failed(val message: String, val force: Boolean) : UpdateGateState
}
