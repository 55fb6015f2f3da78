/*
 * Restarts edge auto-scroll tracking for every gesture, handing the tracker the coroutine scope
 * that owns its per-gesture frame-driven scroll job.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

internal suspend fun PointerInputScope.awaitSelectionEdgeAutoScroll(scrollState: ScrollState) = coroutineScope {
    awaitEachGesture { trackSelectionEdgeAutoScroll(this@coroutineScope, scrollState) }
}
