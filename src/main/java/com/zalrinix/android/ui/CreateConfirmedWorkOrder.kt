/*
 * Creates a server work order from confirmed device details and turns a new conversation into its
 * thread. On failure, onDone receives an error text and nothing local changes. On success,
 * newWorkOrder starts a conversation whose entry is retitled with the order id and device name,
 * marked as a work order and persisted. It is then greeted with an assistant message and saved
 * before onDone(null).
 */
package com.zalrinix.android.ui

import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ChatViewModel.createConfirmedWorkOrder(
    deviceType: String,
    boardNo: String,
    brandModel: String,
    symptom: String,
    idempotencyKey: String,
    onDone: (error: String?) -> Unit
) {
    // Blank parts are dropped, so " B12 " with an empty brandModel gives "B12".
    val deviceName = listOf(boardNo.trim(), brandModel.trim()).filter { it.isNotEmpty() }.joinToString(" ")

    val createPayload = JSONObject()
        .put("device_type", deviceType)
        .put("board_no", boardNo.trim())
        .put("brand_model", brandModel.trim())
        .put("symptom", symptom.trim().take(2000))
        .put("clientIdempotencyKey", idempotencyKey)

    val result = createWorkOrderRecord(createPayload)
    // Success needs ok and a non-blank orderId; the error text falls back from message to error to
    // a fixed text.
    if (!result.optBoolean("ok", false) || result.optString("orderId", "").isBlank()) {
        onDone(result.optString("message", result.optString("error", "建立工单失败")))
        return
    }

    newWorkOrder()
    val conversationId = state.currentConvId
    val orderId = result.optString("orderId")
    val updatedConversations = state.conversations.map {
        if (it.id == conversationId) {
            it.copy(title = "$orderId $deviceName", isWorkOrder = true, serverOrderId = orderId)
        } else {
            it
        }
    }
    state = state.copy(conversations = updatedConversations)
    persist()

    val referenceNote = result.optString("referenceNote", "")
    addMessage(
        Message(
            id = ++msgSeq,
            role = "assistant",
            content = "已建立工单 $orderId（$deviceName）。\n" +
                (if (referenceNote.isNotBlank()) "提示：$referenceNote\n" else "") +
                "接着说说现在测到了什么、做了哪些处理。"
        )
    )
    saveConversation()
    onDone(null)
}
