/*
 * RowScope content lambda showing "确认购买" (confirm purchase), matching the content slot type of
 * Material3 buttons.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogConfirmPurchaseButton: @Composable RowScope.() -> Unit = {
    Text("确认购买")
}
