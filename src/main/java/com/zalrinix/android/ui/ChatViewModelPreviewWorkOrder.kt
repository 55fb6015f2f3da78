/*
 * Fetches a work-order preview on the IO dispatcher inside a correlation round that is closed even
 * if the call throws. It hands onDone a CreatePlanPreview, or null when ok is false or data is
 * absent.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.previewWorkOrder(
    boardNo: String,
    brandModel: String,
    onDone: (CreatePlanPreview?) -> Unit,
) {
    val obj = withContext(Dispatchers.IO) {
        DbManager.beginCorrelationRound()
        try { DbManager.previewWorkOrder(boardNo.trim(), brandModel.trim()) }
        finally { DbManager.endCorrelationRound() }
    }
    val d = obj.optJSONObject("data")
    onDone(
        if (obj.optBoolean("ok") && d != null) {
            CreatePlanPreview(
                referenceLine = d.optString("referenceLine", ""),
                quotaLine = d.optString("quotaLine", ""),
                quotaKnown = d.optBoolean("quotaKnown", false),
                remaining = d.optInt("remaining", 0),
            )
        } else null,
    )
}
