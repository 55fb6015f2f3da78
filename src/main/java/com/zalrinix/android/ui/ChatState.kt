/*
 * Holds one immutable snapshot of chat screen state, with defaults on every field, so that
 * ChatState() gives an empty, idle state.
 */
package com.zalrinix.android.ui

/**
 * Equality compares all twelve fields, and copy() changes a few of them; isAiConfigured is the
 * only flag that defaults to true.
 */
data class ChatState(
    val conversations: List<Conversation> = emptyList(),
    val currentConvId: Long? = null,
    val messages: List<Message> = emptyList(),
    val isStreaming: Boolean = false,
    val isDbConnected: Boolean = false,
    val isAiConfigured: Boolean = true,
    val creditRemainingPercent: Int? = null,
    val serverWorkOrders: List<ServerWorkOrder> = emptyList(),
    val serverWorkOrdersLoading: Boolean = false,
    val serverWorkOrdersError: String? = null,
    val pendingToolConfirm: PendingToolConfirm? = null,
    val pendingDeepUpgrade: PendingDeepUpgrade? = null
)
