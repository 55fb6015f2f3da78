/*
 * Runs an AI-requested tool through executeGuarded, pins order-scoped tools to the active case,
 * and records in the shared flag whether untrusted content was read.
 */
package com.zalrinix.android.ui

import com.zalrinix.android.ai.ToolPolicy
import com.zalrinix.android.db.DbManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun ChatViewModel.runAiTool(
    toolName: String,
    args: JSONObject,
    activeCaseId: String?,
    untrustedContentSeen: Ref.BooleanRef
): JSONObject {
    if (activeCaseId != null && toolName in DbManager.ORDER_SCOPED_TOOLS) {
        args.put("order_id", activeCaseId)
    }
    val result = executeGuarded(toolName, args, untrustedContentSeen.element, activeCaseId)
    // This is set after the call, so the guard sees only reads by earlier tools.
    if (ToolPolicy.readsUntrustedContent(toolName)) {
        untrustedContentSeen.element = true
    }
    return result
}
