/*
 * Auto-scrolls a ScrollState while a dragged pointer sits near the top or bottom edge. The tracker
 * writes a signed per-frame speed into a shared FloatRef, which a launched job reads each frame to
 * scroll; the job is cancelled when no pointer stays pressed or the gesture aborts.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.trackSelectionEdgeAutoScroll(
    scope: CoroutineScope,
    scrollState: ScrollState
) {
    // The Final pass with requireUnconsumed false still sees a down that earlier handlers
    // consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val velocity = Ref.FloatRef()
    val edgePx = 72.dp.toPx()
    val movementSlopePx = 8.dp.toPx()
    val job = scope.launch { selectionEdgeScrollJob(velocity, scrollState) }
    var dragging = false
    try {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            val change = event.changes.firstOrNull { it.pressed } ?: break
            // Until movement reaches the slop, velocity stays 0, so a tap near an edge does not
            // scroll.
            if (!dragging && (change.position - down.position).getDistance() >= movementSlopePx) dragging = true
            val y = change.position.y
            // Velocity grows with how deep the pointer sits inside the top or bottom edge zone.
            velocity.element = if (!dragging) {
                0f
            } else when {
                // With edgePx 72, y = 36 gives -4 - 0.5*24 = -16 px per frame; the speed's size is
                // clamped between 4 and 28.
                y < edgePx -> -4f - ((edgePx - y) / edgePx).coerceIn(0f, 1f) * 24f
                y > size.height - edgePx -> {
                    4f + ((y - (size.height - edgePx)) / edgePx).coerceIn(0f, 1f) * 24f
                }
                else -> 0f
            }
        }
    } finally {
        job.cancel()
    }
}

// Runs until the gesture ends and cancels it, moving the text by the current velocity once a frame.
private suspend fun CoroutineScope.selectionEdgeScrollJob(velocity: Ref.FloatRef, scrollState: ScrollState) {
    while (isActive) {
        withFrameNanos { }
        if (velocity.element != 0f) scrollState.scrollBy(velocity.element)
    }
}
