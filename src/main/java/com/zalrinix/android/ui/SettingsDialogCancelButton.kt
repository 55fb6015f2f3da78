package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 取消按钮文字。 */
internal val SettingsDialogCancelButton: @Composable RowScope.() -> Unit = { Text("取消") }
