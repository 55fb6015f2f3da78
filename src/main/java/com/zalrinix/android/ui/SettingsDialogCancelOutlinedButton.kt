/*
 * Button content lambda with a RowScope receiver that renders the fixed label "取消" (Cancel).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogCancelOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("取消")
}
