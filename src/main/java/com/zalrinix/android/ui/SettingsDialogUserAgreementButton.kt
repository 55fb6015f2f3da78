/*
 * RowScope content lambda rendering the fixed label "用户服务协议" (user service agreement).
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsDialogUserAgreementButton: @Composable RowScope.() -> Unit = {
    Text("用户服务协议")
}
