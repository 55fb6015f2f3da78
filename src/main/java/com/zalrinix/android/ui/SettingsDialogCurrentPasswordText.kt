/*
 * Label lambda without a receiver that shows "当前密码" (current password).
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogCurrentPasswordText: @Composable () -> Unit = { Text("当前密码") }
