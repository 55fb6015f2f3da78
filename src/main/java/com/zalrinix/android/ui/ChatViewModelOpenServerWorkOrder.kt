/*
 * Loads one server work order on the IO dispatcher. If the session owner is unchanged and the
 * response matches the requested id, it cancels any running job and opens a new work-order
 * conversation seeded with a summary message. That conversation goes to the front of the list and
 * becomes current, and the cached list entry for that order is replaced. State is then persisted
 * and onDone gets true, while each failure path gives false.
 */
package com.zalrinix.android.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.openServerWorkOrder(
    ownerAtStart: String?,
    onDone: (Boolean) -> Unit,
    normalizedId: String,
) {
    val obj = withContext(Dispatchers.IO) { fetchServerWorkOrder(normalizedId) }
    // The session owner changed while the request was running; drop the result.
    if (ownerAtStart != sessionOwnerId) {
        onDone(false)
        return
    }
    val order = obj.optJSONObject("data")?.let(::serverWorkOrderFromJson)
    // A reply whose order id differs from normalizedId is treated as a failure. The error text
    // uses the server's message first, then its error field, then a fixed fallback.
    if (!obj.optBoolean("ok") || order == null || order.id != normalizedId) {
        state = state.copy(
            serverWorkOrdersLoading = false,
            serverWorkOrdersError = obj.optString("message").ifBlank { obj.optString("error", "服务端工单读取失败") },
        )
        onDone(false)
        return
    }
    activeJob?.cancel()
    // Message ids restart at 1 for each new conversation, while convSeq keeps rising so
    // conversation ids stay distinct.
    msgSeq = 1L
    val conv = Conversation(
        id = ++convSeq,
        title = "${order.id} ${order.brandModel.ifBlank { order.deviceType.ifBlank { "未填写设备" } }}".take(80),
        isWorkOrder = true,
        serverOrderId = order.id,
        isCompleted = order.status in setOf("done", "closed", "completed", "abandoned"),
        messages = listOf(
            Message(
                id = msgSeq,
                role = "assistant",
                content = buildString {
                    append("已接上服务端工单 ${order.id}（${order.brandModel.ifBlank { order.deviceType.ifBlank { "未填写设备" } }}）。\n")
                    append("板号：${order.boardNo.ifBlank { "未填写" }}\n")
                    append("故障现象：${order.symptom.ifBlank { "暂无记录" }}\n")
                    append("当前状态：${serverOrderStatusText(order.status)}\n")
                    append("目前结论：${order.conclusion.ifBlank { "尚未形成结论" }}\n")
                    append("接着说说现在测到了什么、做了哪些处理。")
                },
            ),
        ),
    )
    state = state.copy(
        conversations = listOf(conv) + state.conversations,
        currentConvId = conv.id,
        messages = conv.messages,
        serverWorkOrders = state.serverWorkOrders.map { if (it.id == order.id) order else it },
        serverWorkOrdersLoading = false,
        serverWorkOrdersError = null,
    )
    persist()
    onDone(true)
}
