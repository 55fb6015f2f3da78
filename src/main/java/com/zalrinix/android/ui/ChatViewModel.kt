/*
 * Holds the chat screen's state for one account and drives each AI turn, from the user's text to a
 * finished assistant message. Conversations, the visible message list and two id counters (msgSeq
 * for messages, convSeq for conversations) live in memory and are written through ChatSessionStore
 * after changes. Switching owner replaces all of them. A turn adds a placeholder thinking message
 * and runs aiService.chatWithTools. That call is given a tool executor that routes every call
 * through executeGuarded, and the placeholder is then replaced by equality. Tool confirmations and
 * paid deep-upgrade confirmations pause the turn until the UI calls resolveToolConfirmation or
 * resolveDeepUpgrade, and activeJob lets a turn be cancelled.
 */
package com.zalrinix.android.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrinix.android.ai.AiService
import com.zalrinix.android.ai.DeepUpgradeRequiredException
import com.zalrinix.android.ai.ToolExecutor
import com.zalrinix.android.ai.ToolPolicy
import com.zalrinix.android.ai.ToolResultFormatter
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.zalrinix.android.ui.createConfirmedWorkOrder as createConfirmedWorkOrderExt
import com.zalrinix.android.ui.previewWorkOrder as previewWorkOrderExt

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    internal val app = application
    private val aiService = AiService(application)
    private val toolExecutor = ToolExecutor(application)

    /**
     * Compose-observable screen state. Only this class writes it, and most writers follow up with
     * persist or saveConversation so the stored copy keeps up.
     */
    var state by mutableStateOf(ChatState())
        internal set

    /**
     * Key under which sessions are loaded and saved. It starts as the signed-in AuthManager user
     * and is replaced in switchSessionOwner.
     */
    internal var sessionOwnerId = AuthManager.userId

    /**
     * Last message id handed out. Callers increment it before building a Message, so after a reset
     * to 0 the next id is 1.
     */
    internal var msgSeq = 0L
    /**
     * Last conversation id handed out. It is incremented before each new Conversation, so ids stay
     * unique within the loaded list.
     */
    internal var convSeq = 0L

    private val ownerListener: (String?) -> Unit = { owner ->
        viewModelScope.launch(Dispatchers.Main.immediate) {
            applySessionOwner(owner)
        }
    }

    init {
        // Registered before the stored session is read, so an owner change arriving during
        // construction still reaches this ViewModel.
        AuthManager.addOwnerListener(ownerListener)
        try {
            ChatSessionStore.load(application, sessionOwnerId)?.let { (list, selectedId) ->
                msgSeq = list.maxOfOrNull { conv -> conv.messages.maxOfOrNull { it.id } ?: 0L } ?: 0L
                convSeq = list.maxOfOrNull { it.id } ?: 0L
                val currentMessages = selectedId
                    ?.let { id -> list.firstOrNull { it.id == id } }
                    ?.messages
                    .orEmpty()
                state = ChatState(
                    conversations = list,
                    currentConvId = selectedId,
                    messages = currentMessages,
                    isDbConnected = DbManager.isConnected(),
                )
            }
        } catch (_: Exception) {
            // 存储不可用不阻断聊天；UI 仍从空白会话开始
        }
        // The gateway check runs asynchronously and uses DEFAULT_CONFIG when no config is saved. A
        // result without "ok" counts as disconnected.
        viewModelScope.launch {
            val config = DbManager.config ?: DbManager.DEFAULT_CONFIG
            val result = connectDbResult(config)
            updateState { it.copy(isDbConnected = result.optBoolean("ok", false)) }
        }
        // Credit is only fetched when logged in; otherwise refreshCredit clears the percentage.
        refreshCredit()
    }

    // ===== 每用户会话隔离 =====

    fun updateState(transform: (ChatState) -> ChatState) {
        // Every updateState call persists, including updates that only touch transient flags such
        // as isStreaming or pendingToolConfirm.
        state = transform(state)
        persist()
    }

    /** 会话变更后落盘 */
    internal fun persist() {
        try {
            // Only the conversation list and the selected id are saved. The visible messages reach
            // storage only after saveConversation copies them into their conversation.
            ChatSessionStore.save(app, sessionOwnerId, state.conversations, state.currentConvId)
        } catch (_: Exception) {
            // 存储不可用不阻断聊天
        }
    }

    /**
     * 云端用户切换 → 切换接手 AI 聊天的账号，并立刻恢复对应会话。
     */
    internal fun switchSessionOwner(owner: String?) {
        if (owner == sessionOwnerId) return
        // The running turn is cancelled first, so it cannot keep writing messages into the next
        // owner's state.
        activeJob?.cancel()
        sessionOwnerId = owner
        msgSeq = 0L
        convSeq = 0L
        // State and counters are cleared before loading. If the new owner has no stored session,
        // or loading throws, the UI starts blank instead of showing the previous owner's
        // conversations.
        state = ChatState(
            isDbConnected = DbManager.isConnected(),
        )
        // The store is switched to the new owner before reading its session.
        ChatSessionStore.activate(owner)
        // 立刻加载该账号自己的会话
        try {
            ChatSessionStore.load(app, owner)?.let { (list, selectedId) ->
                msgSeq = list.maxOfOrNull { conv -> conv.messages.maxOfOrNull { it.id } ?: 0L } ?: 0L
                convSeq = list.maxOfOrNull { it.id } ?: 0L
                val currentMessages = selectedId
                    ?.let { id -> list.firstOrNull { it.id == id } }
                    ?.messages
                    .orEmpty()
                state = ChatState(
                    conversations = list,
                    currentConvId = selectedId,
                    messages = currentMessages,
                    isDbConnected = DbManager.isConnected(),
                )
                return
            }
        } catch (_: Exception) {
        }
    }

    override fun onCleared() {
        // Unregisters the listener, so AuthManager stops calling into this ViewModel's scope after
        // it is cleared.
        AuthManager.removeOwnerListener(ownerListener)
        super.onCleared()
    }

    /** 当前正在运行的生成任务（流式 AI 请求 + 后续工具执行），停止时取消 */
    internal var activeJob: Job? = null

    fun newConversation() {
        // 新建对话时先把上一个会话的流式生成停掉
        activeJob?.cancel()
        msgSeq = 0L
        // The new conversation is prepended, so the list runs newest first. msgSeq restarts
        // because the new conversation has no messages.
        convSeq++
        val conv = Conversation(id = convSeq, title = "新会话 $convSeq")
        state = state.copy(
            conversations = listOf(conv) + state.conversations,
            currentConvId = conv.id,
            messages = emptyList(),
            isStreaming = false,
            isDbConnected = DbManager.isConnected(),
        )
        persist()
    }

    /** 新建维修工单：独立空白上下文 */
    fun newWorkOrder() {
        activeJob?.cancel()
        convSeq++
        msgSeq = 0L
        val conv = Conversation(id = convSeq, title = "维修工单 $convSeq", isWorkOrder = true)
        state = state.copy(conversations = listOf(conv) + state.conversations, currentConvId = conv.id, messages = emptyList(), isStreaming = false)
        persist()
    }

    /** 打开工单：恢复该工单自己的消息 */
    fun openWorkOrder(convId: Long) {
        // Switching is refused during a turn, because the running job writes into state.messages.
        if (state.isStreaming) return
        // 本地找不到该工单时，新建一张本地工单继续。
        val conversation = state.conversations.firstOrNull { it.id == convId } ?: run {
            // With no local match, a fresh work order is created and given a notice message.
            // saveConversation then copies that message into the new conversation entry.
            newWorkOrder()
            msgSeq++
            addMessage(Message(id = msgSeq, role = "assistant", content = "旧会话已删除，已在新会话中为你建立维修工单。"))
            saveConversation()
            return
        }
        // Opening any conversation through this path marks it as a work order from then on.
        val workOrderConversation = conversation.copy(isWorkOrder = true)
        state = state.copy(
            conversations = state.conversations.map { if (it.id == convId) workOrderConversation else it },
            currentConvId = workOrderConversation.id,
            messages = workOrderConversation.messages,
        )
        // msgSeq resumes after the highest id in the restored messages, or 0 when the work order
        // is empty.
        msgSeq = workOrderConversation.messages.maxOfOrNull { it.id } ?: 0L
        persist()
    }

    fun refreshServerWorkOrders() {
        // The loading flag blocks overlapping fetches until the launched call clears it.
        if (state.serverWorkOrdersLoading) return
        if (!AuthManager.isLoggedIn) {
            state = state.copy(serverWorkOrders = emptyList(), serverWorkOrdersLoading = false, serverWorkOrdersError = "请先登录后查看服务端工单")
            return
        }
        // The owner at request time is captured and handed to the fetch along with this ViewModel.
        val requestOwner = sessionOwnerId
        state = state.copy(serverWorkOrdersLoading = true, serverWorkOrdersError = null)
        viewModelScope.launch { refreshServerWorkOrders(requestOwner, this@ChatViewModel) }
    }

    fun openServerWorkOrder(orderId: String, onDone: (Boolean) -> Unit) {
        val normalized = orderId.trim()
        if (normalized.isBlank() || !AuthManager.isLoggedIn) {
            state = state.copy(serverWorkOrdersError = "请先登录后打开服务端工单")
            onDone(false)
            return
        }
        // Looks for a local conversation already linked to the trimmed server id. If one exists it
        // is reopened directly, with no server request.
        val existing = state.conversations.firstOrNull { it.serverOrderId == normalized }
        if (existing != null) { openWorkOrder(existing.id); onDone(true); return }
        val requestOwner = sessionOwnerId
        state = state.copy(serverWorkOrdersLoading = true, serverWorkOrdersError = null)
        viewModelScope.launch { openServerWorkOrder(requestOwner, onDone, normalized) }
    }

    internal fun serverWorkOrderFromJson(row: JSONObject): ServerWorkOrder? {
        // The id comes from "id" and falls back to "order_id" when "id" is absent. A blank id
        // returns null.
        val id = row.optString("id", row.optString("order_id", "")).trim()
        if (id.isBlank()) return null
        return ServerWorkOrder(
            id = id,
            status = row.optStringOrBlank("status").ifBlank { "open" },
            deviceType = row.optStringOrBlank("device_type"),
            brandModel = row.optStringOrBlank("brand_model"),
            boardNo = row.optStringOrBlank("board_no"),
            symptom = row.optStringOrBlank("symptom"),
            conclusion = row.optStringOrBlank("conclusion"),
            createdAt = row.optStringOrBlank("created_at"),
            updatedAt = row.optStringOrBlank("updated_at"),
        )
    }

    // Android JSONObject.optString() 在显式 JSON null 时返回字符串 "null"。
    // 这里把文本 null 视作空值，并去掉首尾空白。
    private fun JSONObject.optStringOrBlank(key: String): String {
        val value = optString(key, "").takeUnless { it == "null" }.orEmpty()
        return value.trim()
    }

    /**
     * Case-insensitive mapping. For example, "DONE" becomes "done" and maps to 已结案. An
     * unrecognised value such as "paused" is shown unchanged, and a blank value shows 未知.
     */
    internal fun serverOrderStatusText(status: String) = when (status.lowercase()) {
        "open" -> "待检修"
        "diagnosing" -> "诊断中"
        "repairing" -> "维修中"
        "verifying" -> "验证中"
        "completed", "done", "closed" -> "已结案"
        "abandoned" -> "已放弃"
        else -> status.ifBlank { "未知" }
    }

    /** 快捷工具：直接执行指定工具，并把结果写入当前会话 */
    fun runNamedTool(toolName: String, label: String) {
        if (state.isStreaming) return
        if (!AuthManager.isLoggedIn) {
            msgSeq++
            addMessage(Message(id = msgSeq, role = "assistant", content = "🔐 请先登录后再使用。"))
            saveConversation()
            return
        }
        // A quick tool run with no conversation selected starts one, titled with the first 20
        // characters of the label.
        if (state.currentConvId == null) {
            convSeq++
            val conv = Conversation(id = convSeq, title = label.take(20))
            state = state.copy(conversations = listOf(conv) + state.conversations, currentConvId = conv.id)
        }
        msgSeq++
        addMessage(Message(id = msgSeq, role = "user", content = label))
        msgSeq++
        val thinkingMsg = Message(id = msgSeq, role = "assistant", content = "", type = "thinking")
        addMessage(thinkingMsg)
        saveConversation()

        activeJob = viewModelScope.launch {
            updateState { it.copy(isStreaming = true) }
            try {
                // Only get_app_list gets arguments: thirdPartyOnly is set to true. Every other
                // quick tool runs with an empty object.
                val args = if (toolName == "get_app_list") JSONObject().put("thirdPartyOnly", true) else JSONObject()
                // Tool calls are tied to a server work order only when the current conversation
                // has a non-blank serverOrderId.
                val workOrderId = state.currentConvId?.let { currentId -> state.conversations.firstOrNull { it.id == currentId } }?.serverOrderId?.takeIf { it.isNotBlank() }
                // untrustedSeen is false because a quick tool is started directly by the user, not
                // by model output. Confirmation rules still apply.
                val toolResult = executeGuarded(toolName, args, untrustedSeen = false, workOrderId = workOrderId)
                val text = ToolResultFormatter.format(toolName, label, toolResult)
                replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = text, type = "tool_result", toolName = toolName))
            } catch (e: kotlinx.coroutines.CancellationException) {
                replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = "⏹ 已停止"))
            } catch (e: Exception) {
                replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = "❌ $label 失败：${e.message ?: e.javaClass.simpleName}", type = "tool_result", toolName = toolName))
            } finally {
                // finally runs after stop, error or success alike, so the busy flag is always
                // released and credit refreshed.
                updateState { it.copy(isStreaming = false) }
                refreshCredit()
            }
        }
    }

    /** 替换一条消息（按消息相等定位，找不到则忽略） */
    private fun replaceMessage(old: Message, replacement: Message) {
        val list = state.messages.toMutableList()
        // If the placeholder is no longer in the visible list, for example because the
        // conversation was deleted, the replacement is dropped.
        val idx = list.indexOf(old)
        if (idx < 0) return
        list[idx] = replacement
        state = state.copy(messages = list)
        saveConversation()
    }

    /** 当前维修会话确认修好：结案并请求 AI 结合本工单全部记录整理总结 */
    fun completeCurrentWorkOrderAndSummarize() {
        val convId = state.currentConvId ?: return
        // The conversation is marked as a completed work order before the summary request is sent.
        // sendMessage does nothing while another turn is streaming.
        state = state.copy(conversations = state.conversations.map { if (it.id == convId) it.copy(isWorkOrder = true, isCompleted = true) else it })
        persist()
        sendMessage("当前工单已确认完成。请结合本工单全部会话记录，整理维修总结：故障现象、检测与测量、根因、实际处理、验证结果、遗留风险。没有证据的内容不要编造。")
    }

    /** 刷新额度用量 */
    fun refreshCredit() {
        if (!AuthManager.isLoggedIn) {
            updateState { it.copy(creditRemainingPercent = null) }
            return
        }
        viewModelScope.launch {
            val me = withContext(Dispatchers.IO) { fetchCurrentUser() }
            // A missing membership object or percent gives -1, which clears the value, as does
            // "ok" being false. A server value of 150 with "ok" true is shown as 100.
            val percent = me.optJSONObject("membership")?.optInt("percent", -1) ?: -1
            updateState {
                it.copy(
                    creditRemainingPercent = percent.takeIf { value -> me.optBoolean("ok", false) && value >= 0 }?.coerceIn(0, 100),
                )
            }
        }
    }

    fun switchConversation(convId: Long) {
        // 流式生成中切换会话：只允许查看空闲会话，避免 activeJob 仍向旧消息列表写入
        if (state.isStreaming) return
        // Ignore unknown IDs. Never reset the current conversation before the target is known.
        val conversation = state.conversations.firstOrNull { it.id == convId } ?: return
        // msgSeq follows the selected conversation's highest id, so new messages there continue
        // its sequence.
        msgSeq = conversation.messages.maxOfOrNull { it.id } ?: 0L
        state = state.copy(currentConvId = conversation.id, messages = conversation.messages)
        persist()
    }

    fun deleteConversation(convId: Long) {
        val remaining = state.conversations.filter { it.id != convId }
        state = state.copy(conversations = remaining)
        // Deleting the selected conversation selects the first remaining one, which is the most
        // recently created. If none remain, newConversation starts a blank one and persists it.
        if (state.currentConvId == convId) {
            if (remaining.isEmpty()) {
                newConversation()
                return
            }
            val next = remaining.first()
            msgSeq = next.messages.maxOfOrNull { it.id } ?: 0L
            state = state.copy(currentConvId = next.id, messages = next.messages)
        }
        persist()
    }

    /**
     * 停止当前 AI 生成：取消整个 activeJob，不再打出后续气泡/工具卡，
     * 并取消等待中的确认弹窗。
     */
    fun stopGenerating() {
        // The waiting confirmation is completed as declined first, so a coroutine suspended in
        // awaitUserConfirmation resumes before the job is cancelled.
        cancelPendingToolConfirm()
        activeJob?.cancel()
        activeJob = null
        updateState { it.copy(isStreaming = false) }
    }

    internal fun saveConversation() {
        val convId = state.currentConvId ?: return
        state = state.copy(conversations = state.conversations.map {
            // Copies the visible messages back into the selected conversation entry, giving a
            // blank title the default 会话.
            if (it.id == convId) it.copy(title = it.title.ifBlank { "会话" }, messages = state.messages) else it
        })
        persist()
    }

    internal fun addMessage(msg: Message) {
        // Appends only to the visible list. The conversation entry is updated when
        // saveConversation runs next.
        val messages = state.messages + msg
        state = state.copy(messages = messages)
        persist()
    }

    fun sendMessage(text: String) {
        if (text.isBlank() || state.isStreaming) return
        if (!AuthManager.isLoggedIn) {
            msgSeq++
            addMessage(Message(id = msgSeq, role = "assistant", content = "🔐 请先登录后再使用。\n\n点击右上角「未登录」或 ⚙ 设置 → 用户登录，即可开始 AI 诊断、维修数据库和手机操作。"))
            saveConversation()
            return
        }
        // The first message of a session creates a conversation titled with the first 20
        // characters of the text.
        if (state.currentConvId == null) {
            convSeq++
            val conv = Conversation(id = convSeq, title = text.take(20))
            state = state.copy(conversations = listOf(conv) + state.conversations, currentConvId = convSeq)
        }
        msgSeq++
        val userMsg = Message(id = msgSeq, role = "user", content = text)
        addMessage(userMsg)
        saveConversation()
        // The connection flag is refreshed before the turn starts.
        updateState { it.copy(isDbConnected = DbManager.isConnected()) }
        handleAiChat(text)
    }

    internal fun previewWorkOrder(boardNo: String, brandModel: String, onDone: (CreatePlanPreview?) -> Unit) {
        viewModelScope.launch { previewWorkOrderExt(boardNo, brandModel, onDone) }
    }

    /**
     * The extension receives deviceType first, in its own parameter order, not in the order this
     * method declares.
     */
    fun createConfirmedWorkOrder(boardNo: String, brandModel: String, symptom: String, deviceType: String, idempotencyKey: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            // onDone gets null on success or the error text. The server list is refreshed only when creation succeeded.
            createConfirmedWorkOrderExt(deviceType, boardNo, brandModel, symptom, idempotencyKey) { error ->
                if (error == null) refreshServerWorkOrders()
                onDone(error)
            }
        }
    }

    private fun handleAiChat(text: String, deepUpgradeConfirmationId: String? = null) {
        // 让 stopGenerating() 可以取消本轮：把生成整段当作一个可取消任务运行
        activeJob = viewModelScope.launch {
        // isStreaming is set inside the job, so stopGenerating and the finally block both reset
        // the state that this job set.
        updateState { it.copy(isStreaming = true) }

        // The placeholder takes the next id after the user message. Its equality with the stored
        // copy is what later locates it.
        msgSeq++
        val thinkingMsg = Message(id = msgSeq, role = "assistant", content = "", type = "thinking")
        addMessage(thinkingMsg)
        saveConversation()

        // 本轮开始前的准备放在 IO 线程，避免阻塞主线程。
        beginCorrelation()

        // Filtering happens before takeLast, so thinking placeholders, tool_result cards and blank
        // replies never use up the 10 slots. The user text just added is included.
        try {
            // 只取最近 10 条可见的用户消息与助手文本消息作为上下文。
            val apiMessages = state.messages
                .filter { it.role == "user" || (it.role == "assistant" && it.type == "text" && it.content.isNotBlank()) }
                .map {
                    AiService.ChatMessage(
                        role = it.role,
                        content = it.content,
                        // 助手消息原样带回已保存的 reasoning_content。
                        reasoningContent = if (it.role == "assistant") it.reasoningContent else null,
                    )
                }
                .takeLast(10)

            val convId = state.currentConvId
            // Same linking rule as quick tools: only a non-blank serverOrderId is passed on.
            val workOrderId = convId?.let { currentId -> state.conversations.firstOrNull { it.id == currentId } }?.serverOrderId?.takeIf { it.isNotBlank() }
            // 本轮是否已出现不可信内容：runAiTool 记录，executeGuarded 判断。
            val untrustedSeen = kotlin.jvm.internal.Ref.BooleanRef()
            // executor runs once per tool call, and every call passes through the same guard.
            val result = aiService.chatWithTools(
                history = apiMessages,
                workOrderId = workOrderId,
                deepUpgradeConfirmationId = deepUpgradeConfirmationId,
                executor = { name, args: JSONObject ->
                    // 安全门：不可信内容 / 破坏性确认。拒绝以合法工具结果返回，
                    // 模型能正常回答，且绝不执行被拦的工具。
                    runAiTool(name, args, workOrderId, untrustedSeen)
                },
            )

            // 用 indexOf 重新定位思考中消息，找不到就放弃替换
            val finalMsgs = state.messages.toMutableList()
            // If the placeholder is gone, the turn ends without writing a reply.
            val aiIdx = finalMsgs.indexOf(thinkingMsg)
            if (aiIdx < 0) return@launch

            val cardToolCalls = result.toolCalls.filter { !ToolPolicy.answeredByGatewayModel(it.name) }
            val hasTools = cardToolCalls.isNotEmpty()
            // Tool calls the gateway model answers itself get no card. For example, two calls with
            // one card give a card followed by the model reply. Calls that all produce cards give
            // cards only, and no calls give the reply text.
            val gatewayAnsweredSomeTools = cardToolCalls.size < result.toolCalls.size || result.toolCalls.isEmpty()
            val modelReply = AiOutputFilter.sanitize(result.reply)
            val content = cardToolCalls
                .joinToString("\n\n") { call -> ToolResultFormatter.format(call.name, toolLabel(call.name), call.result) }
                .let { joined -> if (!hasTools) modelReply.ifBlank { "完成。" } else joined }
                .let { formatted ->
                    if (!hasTools || !gatewayAnsweredSomeTools || modelReply.isBlank()) formatted
                    else "$formatted\n\n$modelReply"
                }
            // The type is tool_result only when every call produced a card. Such messages are then
            // left out of the next turn's history.
            finalMsgs[aiIdx] = Message(
                id = thinkingMsg.id, role = "assistant", content = content,
                type = if (hasTools && !gatewayAnsweredSomeTools) "tool_result" else "text",
                reasoningContent = result.reasoningContent
            )
            state = state.copy(messages = finalMsgs)
            saveConversation()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 用户点停止：只结束当前回复。
            replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = "⏹ 已停止"))
        } catch (e: DeepUpgradeRequiredException) {
            replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = "⏸ ${e.message}\n请在下方确认后继续。"))
            // The original text is kept so that resolveDeepUpgrade can resend it once the user
            // confirms.
            updateState { it.copy(pendingDeepUpgrade = PendingDeepUpgrade(e.workOrderId, e.confirmationId, e.requiredUnits, e.message)) }
            pendingDeepUpgradeText = text
        } catch (e: Exception) {
            replaceMessage(thinkingMsg, Message(id = thinkingMsg.id, role = "assistant", content = "❌ ${e.message}"))
        } finally {
            // Clear a confirmation card stranded by cancellation before releasing busy.
            cancelPendingToolConfirm()
            // Every turn that reached beginCorrelation ends its correlation round here, whether it
            // succeeded, failed or was cancelled.
            DbManager.endCorrelationRound()
            updateState { it.copy(isStreaming = false) }
            refreshCredit() // 每轮 AI 对话结束后刷新额度用量
        }
        }
    }

    // 待确认的深度续级上下文（等用户选 continue/abandon）
    private var pendingDeepUpgradeText: String? = null

    /** 深度续级确认弹层的用户回调 */
    fun resolveDeepUpgrade(approved: Boolean) {
        // Clearing the pending card before any network call means a second tap returns here and
        // does nothing.
        val p = state.pendingDeepUpgrade ?: return
        val text = pendingDeepUpgradeText
        updateState { it.copy(pendingDeepUpgrade = null) }
        pendingDeepUpgradeText = null
        if (approved && !text.isNullOrBlank()) {
            // 用户确认：确认成功后才用 confirmationId 重发原请求。
            // 确认失败则停止并显式告知，避免用户以为已批准。
            viewModelScope.launch {
                // The confirmation call runs on the IO dispatcher. A result without "ok" counts as
                // a failure, and the original request is not resent.
                val confirm = withContext(Dispatchers.IO) { confirmDeepUpgrade(p) }
                if (!confirm.optBoolean("ok", false)) {
                    msgSeq++
                    addMessage(Message(id = msgSeq, role = "assistant", content = "❌ 追加额度确认失败：${confirm.optString("message", "未知原因")}，本次没有继续。"))
                    saveConversation()
                    return@launch
                }
                // The turn is resent without adding the user message again, because the original
                // text is already in the history.
                handleAiChat(text, p.confirmationId)
            }
        } else {
            msgSeq++
            addMessage(Message(id = msgSeq, role = "assistant", content = "已取消：没有消耗额外额度，本次深度分析没有继续。"))
            saveConversation()
        }
    }

    // ====== 写操作确认弹窗 ======

    private var confirmWaiter: CompletableDeferred<Boolean>? = null

    /**
     * 每一步工具调用的安全门。优先级：不可信内容中止 → 破坏性操作确认 → 执行。
     * 各门拒绝都以合法 tool 结果返回（模型能正常收尾）。
     */
    internal suspend fun executeGuarded(
        name: String,
        args: JSONObject,
        untrustedSeen: Boolean,
        workOrderId: String? = null,
    ): JSONObject {
        // 1. 本轮已见过不可信内容后的修改类工具 → 视作注入，中止而不是请求确认。
        if (untrustedSeen && ToolPolicy.isMutating(name)) {
            return ToolPolicy.untrustedContentResult(name)
        }
        // 2. 需确认的工具：每次单独确认。
        if (ToolPolicy.requiresConfirmation(name) && !awaitUserConfirmation(name, args)) {
            return ToolPolicy.declinedResult(name)
        }
        return toolExecutor.execute(name, args, workOrderId)
    }

    /** 展示确认弹窗并挂起等待用户选择：同意 → true，拒绝/取消 → false */
    private suspend fun awaitUserConfirmation(name: String, args: JSONObject): Boolean {
        val waiter = CompletableDeferred<Boolean>()
        // The waiter is published before the dialog appears, so resolveToolConfirmation can always
        // find it once the user sees the card.
        confirmWaiter = waiter
        val plan = ToolPolicy.describePlan(name, args)
        withContext(Dispatchers.Main) {
            updateState { it.copy(pendingToolConfirm = PendingToolConfirm(toolName = name, label = toolLabel(name), plan = plan)) }
        }
        return try {
            waiter.await()
        } finally {
            confirmWaiter = null
            // NonCancellable lets the card be cleared even when the turn was cancelled while
            // waiting.
            withContext(NonCancellable + Dispatchers.Main) {
                clearPendingToolConfirm()
            }
        }
    }

    /** 用户在确认弹窗点同意/取消 */
    fun resolveToolConfirmation(approved: Boolean) {
        val w = confirmWaiter ?: return
        // Clearing the waiter first means a repeated tap finds null and returns, so the deferred
        // is completed only once.
        confirmWaiter = null
        updateState { it.copy(pendingToolConfirm = null) }
        w.complete(approved)
    }

    /** 取消等待中的确认（按拒绝处理），避免 activeJob 卡在等待上 */
    private fun cancelPendingToolConfirm() {
        val w = confirmWaiter ?: return
        confirmWaiter = null
        updateState { it.copy(pendingToolConfirm = null) }
        // Completing with false makes executeGuarded return the declined result instead of leaving
        // the coroutine suspended.
        w.complete(false)
    }

    /** 工具名转中文标签供弹窗展示 */
    private fun toolLabel(name: String): String = when (name) {
        "query_board_data" -> "维修资料查询"
        "get_app_list" -> "应用清单"
        "uninstall_app" -> "卸载应用"
        "toggle_bluetooth" -> "开关蓝牙"
        "web_search" -> "联网搜索"
        "open_app_details" -> "应用详情页"
        "get_storage_info" -> "存储分析"
        "get_network_info" -> "网络诊断"
        "get_battery_info" -> "电池诊断"
        "get_device_info" -> "设备信息"
        "open_app" -> "打开应用"
        "open_settings" -> "系统设置页"
        "set_volume" -> "设置音量"
        "toggle_airplane" -> "飞行模式"
        "get_database_schema" -> "数据库概览"
        else -> name
    }

    fun testDbConnection(gatewayUrl: String): String {
        // Connects with only a gateway URL and reports the outcome as text. For example, success
        // with no server message gives "✅ 网关与数据库连接正常".
        val result = DbManager.connect(DbManager.DbConfig(gatewayUrl))
        val ok = result.optBoolean("ok", false)
        return (if (ok) "✅ " else "❌ ") + result.optString("message", if (ok) "网关与数据库连接正常" else "连接失败")
    }

    /**
     * Re-reads the connection status from DbManager and persists it along with the state.
     */
    fun refreshDbState() { updateState { it.copy(isDbConnected = DbManager.isConnected()) } }
    /**
     * The flag is set to false directly instead of being read back from DbManager after
     * disconnecting.
     */
    fun disconnectDb() { DbManager.disconnect(); updateState { it.copy(isDbConnected = false) } }
}
