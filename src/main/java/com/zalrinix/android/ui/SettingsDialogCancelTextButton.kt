/*
 * Same Cancel label "取消", held as its own RowScope content lambda, separate from the outlined
 * variant.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogCancelTextButton: @Composable RowScope.() -> Unit = {
    Text("取消")
}
