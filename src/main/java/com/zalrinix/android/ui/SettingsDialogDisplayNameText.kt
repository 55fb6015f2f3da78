/*
 * Receiverless label "显示名（可选）", which marks the display name as optional.
 */
package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogDisplayNameText: @Composable () -> Unit = { Text("显示名（可选）") }
