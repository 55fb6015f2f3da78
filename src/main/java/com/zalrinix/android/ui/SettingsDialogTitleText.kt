package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "设置"文字。 */
internal val SettingsDialogTitleText: @Composable () -> Unit = { Text("设置") }
