/*
 * Renders the body of the new-work-order dialog as one of two views, chosen by the caller-owned
 * confirming flag: an editable form, or a read-only summary of the entered fields. All state
 * arrives as MutableState from the caller. The form writes only deviceType, boardNo, brandModel
 * and symptom. Preview and previewing are only read here, so whatever loads the preview must set
 * them. Any error message shows under both views.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the new-work-order dialog: the input form, or a summary of the
// entered fields while the user is confirming.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewWorkOrderDialogContent(
    deviceLabel: String,
    confirming: MutableState<Boolean>,
    boardNo: MutableState<String>,
    brandModel: MutableState<String>,
    symptom: MutableState<String>,
    preview: MutableState<CreatePlanPreview?>,
    previewing: MutableState<Boolean>,
    deviceType: MutableState<String>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (confirming.value) {
            Text("设备类型：${deviceLabel}")
            // Trimming before ifEmpty means whitespace-only input such as "  " shows the
            // not-filled label, while the stored value itself stays untrimmed.
            Text("板号：${boardNo.value.trim().ifEmpty { "未填写" }}")
            Text("整机型号：${brandModel.value.trim().ifEmpty { "未填写" }}")
            Text("故障现象：${symptom.value.trim().ifEmpty { "未填写" }}")
            // The confirm step shows this board's reference and the remaining quota.
            val pv = preview.value
            // The loading text wins over an existing preview, so a stale pv is hidden while
            // previewing is true.
            if (previewing.value) {
                Text(
                    "正在查这块板的资料和你的剩余额度…",
                    fontSize = 12.sp,
                )
            } else if (pv != null) {
                Text(pv.referenceLine, fontSize = 12.sp)
                // The error colour needs both flags: quotaKnown true with remaining 0 turns red,
                // but remaining 0 with quotaKnown false keeps the muted colour.
                Text(
                    pv.quotaLine,
                    fontSize = 12.sp,
                    color = if (pv.quotaKnown && pv.remaining <= 0)
                        MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Reached when not previewing and no preview is present, for example after a
                // failed lookup.
                Text(
                    "暂时查不到这块板的资料和剩余额度；确认创建后会占用 1 个专业维修工单额度。",
                    fontSize = 12.sp,
                )
            }
        } else {
            // Device-type picker
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair is a stored key and its chip label; if deviceType holds any other key,
                // no chip shows as selected.
                listOf("laptop" to "笔记本", "desktop" to "台式机", "phone" to "手机").forEach { (v, l) ->
                    FilterChip(
                        selected = deviceType.value == v,
                        onClick = { deviceType.value = v },
                        label = { Text(l) },
                    )
                }
            }
            OutlinedTextField(
                value = boardNo.value,
                onValueChange = { boardNo.value = it.take(120) },
                label = { Text("板号（本工单新字段）") },
                placeholder = { Text("例如 BIOS-…/MB-…") },
                singleLine = true,
            )
            OutlinedTextField(
                value = brandModel.value,
                onValueChange = { brandModel.value = it.take(200) },
                label = { Text("整机型号（本工单新字段）") },
                placeholder = { Text("例如 Lenovo Y9000P 2024") },
                singleLine = true,
            )
            // Without singleLine, the symptom field accepts line breaks.
            OutlinedTextField(
                value = symptom.value,
                onValueChange = { symptom.value = it.take(2000) },
                label = { Text("故障现象（本工单新字段，必填）") },
                placeholder = { Text("例如 开机 logo 蓝屏，进不了系统") },
            )
        }
        // A null error hides this line.
        error.value?.let {
            Text("❌ $it",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp)
        }
    }
}
