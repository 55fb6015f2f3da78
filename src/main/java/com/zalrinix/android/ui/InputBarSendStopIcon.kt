/*
 * Picks one icon from isStreaming: a close icon described as 停止 while streaming, otherwise the
 * auto-mirrored send icon described as 发送.
 */
package com.zalrinix.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class InputBarSendStopIcon(private val isStreaming: Boolean) {
    @Composable
    operator fun invoke() {
        if (isStreaming) {
            Icon(Icons.Filled.Close, "停止")
        } else {
            Icon(Icons.AutoMirrored.Filled.Send, "发送")
        }
    }
}
