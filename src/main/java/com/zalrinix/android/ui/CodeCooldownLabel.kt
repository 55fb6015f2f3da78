/*
 * Captions a resend button from a shared countdown integer, and recomposes on each tick.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CodeCooldownLabel(private val codeCooldown: MutableState<Int>) {
    @Composable
    operator fun RowScope.invoke() {
        // A positive value such as 30 gives "30 秒后重发". Zero or any negative value shows the
        // request caption.
        Text(if (codeCooldown.value > 0) "${codeCooldown.value} 秒后重发" else "获取验证码")
    }
}
