package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "撤回隐私同意"文字。 */
internal val SettingsDialogWithdrawConsentText: @Composable () -> Unit = { Text("撤回隐私同意") }
