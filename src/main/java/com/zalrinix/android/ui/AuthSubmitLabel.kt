/*
 * Chooses the submit button caption from two shared states, and recomposes when either one
 * changes.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class AuthSubmitLabel(
    private val authBusy: MutableState<Boolean>,
    private val authMode: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Busy takes priority over mode. While authBusy is true, the progress caption shows
        // whether or not the mode is "login".
        Text(when {
            authBusy.value -> "处理中..."
            authMode.value == "login" -> "登录"
            else -> "注册并登录"
        })
    }
}
