/*
 * Shows 返回修改 while confirming is true and 取消 otherwise; because the state is read during
 * composition, the text updates when it flips.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NewWorkOrderCancelLabel(private val confirming: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (confirming.value) "返回修改" else "取消")
    }
}
