package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 永久注销按钮文字，使用错误色显示。 */
internal val SettingsDialogDeleteForeverButton: @Composable RowScope.() -> Unit = { Text("永久注销", color = MaterialTheme.colorScheme.error) }
