/*
 * Wires a text button to the shared saving and confirming states, and passes confirming on to
 * NewWorkOrderCancelLabel for its text.
 */
package com.zalrinix.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 新建工单对话框的取消按钮：确认阶段时返回修改，否则关闭对话框；保存中不可点击。 */
internal class NewWorkOrderCancelButton(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val confirming: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { if (confirming.value) confirming.value = false else onDismiss() },
            enabled = !saving.value,
        ) { with(NewWorkOrderCancelLabel(confirming)) { invoke() } }
    }
}
