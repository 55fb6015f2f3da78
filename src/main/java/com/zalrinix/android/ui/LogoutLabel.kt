/*
 * Captions the logout button from a shared flag. It shows a progress caption while loggingOut is
 * true and the normal caption otherwise.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LogoutLabel(private val loggingOut: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (loggingOut.value) "退出中..." else "退出登录")
    }
}
