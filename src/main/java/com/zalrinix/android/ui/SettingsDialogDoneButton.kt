package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "完成"按钮的文字。 */
internal val SettingsDialogDoneButton: @Composable RowScope.() -> Unit = { Text("完成") }
