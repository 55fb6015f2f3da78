/*
 * RowScope content lambda rendering the fixed label "隐私政策" (privacy policy).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogPrivacyPolicyButton: @Composable RowScope.() -> Unit = {
    Text("隐私政策")
}
