/*
 * RowScope content lambda rendering "导出我的账号数据" (export my account data).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogExportDataButton: @Composable RowScope.() -> Unit = {
    Text("导出我的账号数据")
}
