/*
 * RowScope content lambda labelled "开发环境模拟付款" (simulated payment in the development environment).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogMockPaymentButton: @Composable RowScope.() -> Unit = {
    Text("开发环境模拟付款")
}
