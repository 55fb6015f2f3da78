/*
 * RowScope content showing "永久注销账号" (permanently delete account), tinted with the error color of
 * the active MaterialTheme scheme.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogDeleteAccountButton: @Composable RowScope.() -> Unit = {
    Text("永久注销账号", color = MaterialTheme.colorScheme.error)
}
