/*
 * RowScope content lambda reading "撤回隐私同意并停止使用" (withdraw privacy consent and stop using).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogWithdrawConsentButton: @Composable RowScope.() -> Unit = {
    Text("撤回隐私同意并停止使用")
}
