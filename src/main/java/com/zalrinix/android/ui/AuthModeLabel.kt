/*
 * Shows the caption for the auth-mode toggle from shared state, so the caption recomposes whenever
 * the mode changes.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AuthModeLabel(private val authMode: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the exact value "login" picks the first caption. Any other value picks the second.
        Text(if (authMode.value == "login") "注册账号" else "已注册？去登录")
    }
}
