/*
 * Builds the main assistant screen in Compose from a top bar, a status line, a chat/tools tab
 * pair, an input bar and a set of dialogs, all driven by one ChatViewModel. The screen reads
 * vm.state as it composes and turns taps into view-model calls such as sendMessage, runNamedTool,
 * resolveToolConfirmation or the work-order calls. Most of those callbacks also set the tab back
 * to 0, so the chat is visible when a reply starts. Login state is copied from AuthManager into
 * local Compose state by an owner listener, which stays registered only while the screen is
 * composed. Each dialog is shown by a local flag that its own close callback clears.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Quick tools: toolName is the tool name handed to runNamedTool, title is the label it shows.
private val QUICK_CARDS = listOf(
    QuickCard("📱", "设备信息", "型号、系统与内存", "get_device_info"),
    QuickCard("🔋", "电池诊断", "电量、温度与健康", "get_battery_info"),
    QuickCard("💾", "存储分析", "空间占用情况", "get_storage_info"),
    QuickCard("🌐", "网络诊断", "连通性与延迟", "get_network_info"),
    QuickCard("📦", "应用清单", "第三方应用与可疑项", "get_app_list"),
    QuickCard("🗄", "数据库概览", "维修资料库的表与用途", "get_database_schema"),
)

/**
 * Each entry is an icon, a title and a subtitle. This list and FEATURE_PROMPTS are passed side by
 * side to FeatureTabActionItem, and the tools tab asks it for FEATURE_ACTIONS.size rows, so the
 * two lists hold four entries each in matching order.
 */
private val FEATURE_ACTIONS = listOf(
    Triple(Icons.Filled.Search, "查维修资料", "按板号查点位、时序与常见故障"),
    Triple(Icons.Filled.Build, "手机综合体检", "一次看电池、存储和网络"),
    Triple(Icons.Filled.Warning, "排查可疑应用", "列出第三方应用并标出可疑项"),
    Triple(Icons.Filled.Info, "联网查经验", "搜索公开的维修经验"),
)

/**
 * These are the ready-made chat messages for the feature actions. The callback given to
 * FeatureTabActionItem sends the chosen prompt through vm.sendMessage and then switches to the
 * chat tab.
 */
private val FEATURE_PROMPTS = listOf(
    "我想查一块主板的维修资料，需要提供板号、型号还是故障现象？",
    "帮我给这台手机做一次综合体检，看看电池、存储和网络有没有问题。",
    "帮我检查一下手机里的第三方应用，有没有可疑的应用。",
    "帮我联网搜索这个故障的常见原因和维修经验。",
)

/**
 * Turns a device-type key into display text for NewWorkOrderDialog. A key missing from the map is
 * shown as the raw key, so "tablet" would display as "tablet".
 */
private val DEVICE_TYPE_TEXT = mapOf("laptop" to "笔记本", "desktop" to "台式机", "phone" to "手机")

/**
 * Root composable of the chat. onSettingsClick is wired to both the gear icon and the account chip
 * in the status line, so either one opens settings.
 */
@Composable
fun ChatScreen(onSettingsClick: () -> Unit) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so it survives
    // recomposition and configuration changes. Every dialog below receives this same instance.
    val vm: ChatViewModel = viewModel()
    val state = vm.state
    // current is null when no conversation matches currentConvId. In that case the title falls
    // back to the default label and the complete chip is hidden.
    val current = state.conversations.firstOrNull { it.id == state.currentConvId }
    // tab 0 is the chat and tab 1 the tools list. These values use remember rather than
    // rememberSaveable, so they reset to their defaults when the activity is recreated.
    var tab by remember { mutableStateOf(0) }
    var input by remember { mutableStateOf("") }
    // Each dialog flag shows its dialog at the end of ChatScreen while it is true. Only that
    // dialog's close callback sets the flag back to false.
    var showConversations by remember { mutableStateOf(false) }
    var showNewWorkOrder by remember { mutableStateOf(false) }
    var showServerOrders by remember { mutableStateOf(false) }
    var showGateway by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }

    // AuthManager is not observable; its owner listener tells of every sign-in and sign-out.
    val loggedUser = remember { mutableStateOf(AuthManager.userName) }
    // The starting values are read once, when the state is first remembered. Every later change
    // arrives only through the listener below.
    var loggedIn by remember { mutableStateOf(AuthManager.isLoggedIn) }
    // Keyed on Unit, so the listener is added once when the screen enters composition and removed
    // when it leaves. Without onDispose, AuthManager would keep calling into state from a screen
    // that is gone.
    DisposableEffect(Unit) {
        // The owner argument is ignored, and both values are read again from AuthManager. The
        // listener therefore stays correct whatever the argument carries.
        val listener: (String?) -> Unit = { loggedUser.value = AuthManager.userName; loggedIn = AuthManager.isLoggedIn }
        AuthManager.addOwnerListener(listener)
        onDispose { AuthManager.removeOwnerListener(listener) }
    }

    // Remembered per vm, so the callback keeps a stable identity across recompositions. The
    // callback writes tab through the delegated var, which updates the same remembered state that
    // the TabRow reads.
    val featureItem = remember(vm) { FeatureTabActionItem(FEATURE_ACTIONS, { prompt -> vm.sendMessage(prompt); tab = 0 }, FEATURE_PROMPTS) }

    // All visible content sits in one full-size Surface. The dialogs are emitted after it and
    // appear above it as separate windows.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar: current conversation, conversation list, the administrator and settings.
            Row(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A completed conversation gets a closed-case suffix after its title. With no
                // current conversation, a generic title is shown.
                Text(
                    current?.let { it.title + if (it.isCompleted) "（已结案）" else "" } ?: "维修助手",
                    modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Opens ConversationsDialog. Picking an entry there switches the conversation and
                // returns to the chat tab.
                IconButton(onClick = { showConversations = true }) { Icon(Icons.AutoMirrored.Filled.List, "会话列表") }
                IconButton(onClick = { showFeedback = true }) { Icon(Icons.Filled.Email, "联系管理员") }
                IconButton(onClick = onSettingsClick) { Icon(Icons.Filled.Settings, "设置") }
            }
            // Status line: account, credit and gateway.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The account chip goes to settings just as the gear icon does. It shows either
                // the user label or a not-logged-in text, depending on loggedIn.
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.clickable(onClick = onSettingsClick)) {
                    // LoggedUserLabel is given the MutableState itself rather than its current
                    // value, and the result is invoked at once within this composition.
                    if (loggedIn) LoggedUserLabel(loggedUser)()
                    else Text("未登录", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                }
                // Shown only when the view model reports a credit percentage. A null value hides
                // the text entirely.
                state.creditRemainingPercent?.let { Text("剩余额度 $it%", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                // Tapping the database status opens GatewayDialog, where the connection can be
                // tested or dropped. The text and its color both follow isDbConnected.
                TextButton(onClick = { showGateway = true }) {
                    Text(if (state.isDbConnected) "数据库已连接" else "数据库未连接", fontSize = 12.sp, color = if (state.isDbConnected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error)
                }
            }
            // The tabs only change the local index. Several actions elsewhere also set tab = 0, so
            // the user lands on the chat after starting something.
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("对话") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("工具") })
            }
            // weight(1f) gives the tab content all the height left after the bars and the input
            // bar. This keeps the input bar pinned to the bottom.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Tab 0 shows the messages. Any other value shows the tools list, which is built
                // lazily from the card and feature lists.
                if (tab == 0) MessageList(state.messages) else LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(12.dp),
                ) {
                    item { Text("快捷检测", fontWeight = FontWeight.Medium) }
                    // chunked(2) turns the six cards into three rows of two. Each card takes an
                    // equal share of its row through weight(1f).
                    QUICK_CARDS.chunked(2).forEach { pair ->
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Running a quick tool passes both the tool name and its title to
                                // the view model, then switches to the chat tab.
                                pair.forEach { card ->
                                    QuickCardItem(card, Modifier.weight(1f)) { vm.runNamedTool(card.toolName, card.title); tab = 0 }
                                }
                            }
                        }
                    }
                    item { Text("常用功能", fontWeight = FontWeight.Medium) }
                    // The feature rows are rendered by index through FeatureTabActionItem's
                    // invoke, which is called with featureItem as the receiver inside each lazy
                    // item.
                    items(FEATURE_ACTIONS.size) { index -> with(featureItem) { invoke(index) } }
                }
            }
            // The send callback trims the text before sending and then clears the field. The
            // complete chip is offered only for a current conversation that is an open work order.
            InputBar(
                input = input,
                onInput = { input = it },
                isStreaming = state.isStreaming,
                showComplete = current != null && current.isWorkOrder && !current.isCompleted,
                onSend = { vm.sendMessage(input.trim()); input = ""; tab = 0 },
                onStop = { vm.stopGenerating() },
                onNewConversation = { vm.newConversation(); tab = 0 },
                onNewWorkOrder = { showNewWorkOrder = true },
                onServerOrders = { showServerOrders = true },
                onComplete = { vm.completeCurrentWorkOrderAndSummarize(); tab = 0 },
            )
        }
    }

    // The confirm dialog is present while pendingToolConfirm is non-null. Every way of closing it
    // calls resolveToolConfirmation: tapping outside or refusing passes false, and only the agree
    // button passes true.
    state.pendingToolConfirm?.let { pending ->
        AlertDialog(
            onDismissRequest = { vm.resolveToolConfirmation(false) },
            title = { Text("确认操作：${pending.label}") },
            text = { Text(pending.plan, fontSize = 14.sp) },
            confirmButton = { Button(onClick = { vm.resolveToolConfirmation(true) }) { with(ActionButtonLabel("同意执行")) { invoke() } } },
            dismissButton = { OutlinedButton(onClick = { vm.resolveToolConfirmation(false) }) { with(OutlinedActionButtonLabel("拒绝")) { invoke() } } },
        )
    }
    // A deep upgrade follows the same pattern, with requiredUnits shown in the message text. Only
    // the confirm button passes true to resolveDeepUpgrade.
    state.pendingDeepUpgrade?.let { pending ->
        AlertDialog(
            onDismissRequest = { vm.resolveDeepUpgrade(false) },
            title = { Text("需要追加额度") },
            text = { Text("${pending.message}\n本次需要 ${pending.requiredUnits} 个工单额度。", fontSize = 14.sp) },
            confirmButton = { Button(onClick = { vm.resolveDeepUpgrade(true) }) { with(ActionButtonLabel("确认追加")) { invoke() } } },
            dismissButton = { OutlinedButton(onClick = { vm.resolveDeepUpgrade(false) }) { with(OutlinedActionButtonLabel("取消追加")) { invoke() } } },
        )
    }
    // Each dialog's close callback clears its own flag. These three also return to the chat tab,
    // while the gateway and feedback dialogs leave the tab as it was.
    if (showConversations) ConversationsDialog(vm) { showConversations = false; tab = 0 }
    if (showNewWorkOrder) NewWorkOrderDialog(vm) { showNewWorkOrder = false; tab = 0 }
    if (showServerOrders) ServerWorkOrdersDialog(vm) { showServerOrders = false; tab = 0 }
    if (showGateway) GatewayDialog(vm) { showGateway = false }
    if (showFeedback) FeedbackDialog(onDismiss = { showFeedback = false })
}

/** The conversation's messages in one scrolling, selectable column that scrolls on its own while a selection is dragged to an edge. */
@Composable
private fun MessageList(messages: List<Message>) {
    // One scroll state is shared by the auto-scroll effect, the selection-drag handler and
    // verticalScroll, so all three move the same viewport.
    val scrollState = rememberScrollState()
    // Keyed on the message count and the last message's type. It jumps to the bottom when a
    // message is added or the last one changes type, for example from thinking to a reply, but not
    // while text grows inside the same message.
    LaunchedEffect(messages.size, messages.lastOrNull()?.type) { scrollState.scrollTo(scrollState.maxValue) }
    Column(
        modifier = Modifier.fillMaxSize()
            .pointerInput(scrollState) { awaitSelectionEdgeAutoScroll(scrollState) }
            .verticalScroll(scrollState)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The empty-state hint is outside the SelectionContainer, so it cannot be selected.
        if (messages.isEmpty()) {
            Text("有什么可以帮你？在下方描述故障或提问，也可以到「工具」页运行快捷检测。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // One SelectionContainer wraps all the messages, which lets a single selection span
        // several bubbles.
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                messages.forEach { message -> MessageItem(message) }
            }
        }
    }
}

@Composable
private fun MessageItem(message: Message) {
    // Only role "user" aligns right. Every other role aligns left.
    val fromUser = message.role == "user"
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start) {
        // type is checked before role. A thinking or tool_result message gets its own look whoever
        // sent it, and every other type falls to a bubble.
        when {
            message.type == "thinking" -> Text("正在思考…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(4.dp))
            // A tool result spans the full width, with a border and a header. Plain bubbles are
            // capped at 300 dp instead.
            message.type == "tool_result" -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("🔧 工具结果", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(message.content, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
            else -> Surface(
                modifier = Modifier.widthIn(max = 300.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            ) { Text(message.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 14.sp, lineHeight = 20.sp) }
        }
    }
}

/**
 * The caller's modifier already carries the row weight. clickable is added to it, so the whole
 * card is the tap target.
 */
@Composable
private fun QuickCardItem(card: QuickCard, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("${card.icon} ${card.title}", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(card.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * Stateless: the text, the streaming flag and every action come from ChatScreen, and the bar only
 * reports taps and edits back.
 */
@Composable
private fun InputBar(
    input: String,
    onInput: (String) -> Unit,
    isStreaming: Boolean,
    showComplete: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onNewConversation: () -> Unit,
    onNewWorkOrder: () -> Unit,
    onServerOrders: () -> Unit,
    onComplete: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The complete chip comes first and appears only when showComplete is true. The
                // other three chips are always shown and wrap through FlowRow on narrow screens.
                if (showComplete) InputChip(InputBarIconLabel("✅", "确认修好并总结"), onComplete)
                InputChip(InputBarIconLabel("🆕", "新会话"), onNewConversation)
                InputChip(InputBarIconLabel("📋", "新建工单"), onNewWorkOrder)
                InputChip(InputBarIconLabel("🗂", "服务端工单"), onServerOrders)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // heightIn caps the field at 140 dp, so long multi-line input scrolls inside the
                // field instead of pushing the chips off screen.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInput,
                    modifier = Modifier.weight(1f).heightIn(max = 140.dp),
                    placeholder = { Text("描述故障或提问…") },
                )
                // One button: stop while a reply runs, send otherwise.
                IconButton(onClick = { if (isStreaming) onStop() else onSend() }, enabled = isStreaming || input.isNotBlank()) {
                    // The icon object is rebuilt from isStreaming on each recomposition and
                    // invoked at once, so it flips together with the button's action.
                    InputBarSendStopIcon(isStreaming)()
                }
            }
        }
    }
}

/**
 * A pill-shaped, clickable Surface around the label. The whole chip takes the tap.
 */
@Composable
private fun InputChip(label: InputBarIconLabel, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.clickable(onClick = onClick)) { label() }
}

/**
 * Lists every conversation. Tapping a row opens it and closes the dialog, while the delete icon
 * removes the entry without closing.
 */
@Composable
private fun ConversationsDialog(vm: ChatViewModel, onClose: () -> Unit) {
    val state = vm.state
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("会话列表") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The empty note is shown only for an empty list. Otherwise each conversation gets
                // a divider above its row.
                if (state.conversations.isEmpty()) Text("还没有会话。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                state.conversations.forEach { conv ->
                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            modifier = Modifier.weight(1f).clickable {
                                // Work-order conversations open as work orders; switching is refused while a reply runs.
                                if (conv.isWorkOrder) vm.openWorkOrder(conv.id) else vm.switchConversation(conv.id)
                                // onClose runs right after the call, whether or not the view model
                                // accepted the switch.
                                onClose()
                            }.padding(vertical = 10.dp),
                        ) {
                            // The current conversation's title is bold. Long titles are cut to one
                            // line with an ellipsis.
                            Text(conv.title, fontSize = 14.sp, fontWeight = if (conv.id == state.currentConvId) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (conv.isWorkOrder) Text(if (conv.isCompleted) "维修工单 · 已结案" else "维修工单", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                        }
                        // Deleting keeps the dialog open, so the list redraws from the updated
                        // state.
                        IconButton(onClick = { vm.deleteConversation(conv.id) }) { Icon(Icons.Filled.Delete, "删除 ${conv.title}") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.newConversation(); onClose() }) { Text("新会话") } },
        dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

/**
 * Works in two stages. "Next" asks for a preview and enters the confirm stage, then the save
 * button creates the order. Every field is held as a MutableState object and handed to
 * NewWorkOrderDialogContent and the button classes rather than as plain values.
 */
@Composable
private fun NewWorkOrderDialog(vm: ChatViewModel, onClose: () -> Unit) {
    val confirming = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val boardNo = remember { mutableStateOf("") }
    val brandModel = remember { mutableStateOf("") }
    val symptom = remember { mutableStateOf("") }
    val preview: MutableState<CreatePlanPreview?> = remember { mutableStateOf(null) }
    val previewing = remember { mutableStateOf(false) }
    // Starts as "laptop", so the device type shows the laptop label until it is changed.
    val deviceType = remember { mutableStateOf("laptop") }
    val error: MutableState<String?> = remember { mutableStateOf(null) }
    // One key per opened dialog, so a retried creation is not counted twice.
    val idempotencyKey = remember { UUID.randomUUID().toString() }
    AlertDialog(
        onDismissRequest = { if (!saving.value) onClose() },
        title = { NewWorkOrderTextLabel("新建维修工单")() },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The device type is passed in display form through DEVICE_TYPE_TEXT, with the raw
                // key as fallback, together with the raw state for editing.
                NewWorkOrderDialogContent(DEVICE_TYPE_TEXT[deviceType.value] ?: deviceType.value, confirming, boardNo, brandModel, symptom, preview, previewing, deviceType, error)
            }
        },
        confirmButton = {
            if (!confirming.value) {
                // Clears any old preview and error before asking again. previewing stays true
                // until the preview callback stores its result, and that keeps the save button
                // disabled meanwhile.
                TextButton(onClick = {
                    error.value = null
                    preview.value = null
                    previewing.value = true
                    confirming.value = true
                    vm.previewWorkOrder(boardNo.value, brandModel.value) { preview.value = it; previewing.value = false }
                }) { NewWorkOrderTextLabel("下一步")() }
            } else {
                // Enabled only when neither a save nor a preview is running. A second save cannot
                // start while the first is pending, and no save can start before the preview
                // returns.
                TextButton(
                    onClick = {
                        saving.value = true
                        error.value = null
                        vm.createConfirmedWorkOrder(boardNo.value, brandModel.value, symptom.value, deviceType.value, idempotencyKey) { failure ->
                            saving.value = false
                            // null: the order has opened as the current conversation; any refusal, even a blank one, stays in the dialog.
                            if (failure == null) onClose() else error.value = failure
                        }
                    },
                    enabled = !saving.value && !previewing.value,
                ) { with(NewWorkOrderSaveLabel(saving)) { invoke() } }
            }
        },
        dismissButton = { NewWorkOrderCancelButton(onClose, saving, confirming)() },
    )
}

/**
 * Shows the server's work orders. It loads when opened, reloads on Refresh and opens a tapped
 * order through the view model.
 */
@Composable
private fun ServerWorkOrdersDialog(vm: ChatViewModel, onClose: () -> Unit) {
    val state = vm.state
    // LaunchedEffect(Unit) loads once each time the dialog enters composition. Later loads come
    // only from the Refresh button.
    LaunchedEffect(Unit) { vm.refreshServerWorkOrders() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("服务端工单") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The loading text, the error line and the list can appear together. Each one
                // reads its own state field.
                if (state.serverWorkOrdersLoading) Text("加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                state.serverWorkOrdersError?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                // The empty note needs all three conditions, so it does not flash while loading or
                // appear alongside an error.
                if (!state.serverWorkOrdersLoading && state.serverWorkOrdersError == null && state.serverWorkOrders.isEmpty()) {
                    Text("暂无服务端工单", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                state.serverWorkOrders.forEach { order ->
                    HorizontalDivider()
                    // Rows ignore taps during a load. The dialog closes only when the callback
                    // reports true, so a failed open leaves the list showing.
                    Column(modifier = Modifier.fillMaxWidth().clickable(enabled = !state.serverWorkOrdersLoading) {
                        vm.openServerWorkOrder(order.id) { opened -> if (opened) onClose() }
                    }.padding(vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The heading falls back from brandModel to deviceType to the id,
                            // moving on whenever the previous value is blank.
                            Text(order.brandModel.ifBlank { order.deviceType.ifBlank { order.id } }, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The raw status is turned into text by the view model, not here.
                            Text(vm.serverOrderStatusText(order.status), color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                        }
                        // A blank symptom is replaced by a placeholder. The id stays visible on
                        // the second line either way.
                        Text("${order.id} · ${order.symptom.ifBlank { "暂无故障描述" }}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.refreshServerWorkOrders() }, enabled = !state.serverWorkOrdersLoading) { Text("刷新") } },
        dismissButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}

/**
 * Lets the user check or drop the data gateway connection. The URL typed here is used only for the
 * test call.
 */
@Composable
private fun GatewayDialog(vm: ChatViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the stored config's gatewayUrl, or from the default config's when none is
    // stored. Edits stay in this local state.
    var url by remember { mutableStateOf((DbManager.config ?: DbManager.DEFAULT_CONFIG).gatewayUrl) }
    var testing by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("数据网关") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (vm.state.isDbConnected) "当前状态：已连接" else "当前状态：未连接", fontSize = 13.sp)
                OutlinedTextField(value = url, onValueChange = { url = it }, label = { Text("网关地址") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            testing = true
                            val target = url.trim()
                            scope.launch {
                                // The test is a network call, so it runs off the main thread.
                                result = withContext(Dispatchers.IO) { vm.testDbConnection(target) }
                                // testing is reset only after the result arrives, which re-enables
                                // the test button.
                                testing = false
                                // The state is read again after the test, so the status line here
                                // and on the main screen reflect any change the test made.
                                vm.refreshDbState()
                            }
                        },
                        enabled = !testing,
                    ) { with(ActionButtonLabel(if (testing) "测试中…" else "测试连接")) { invoke() } }
                    // Disconnecting also clears the last test message, so an old success text does
                    // not stay next to a dropped connection.
                    OutlinedButton(onClick = { vm.disconnectDb(); result = "" }) { with(OutlinedActionButtonLabel("断开连接")) { invoke() } }
                }
                // A result that starts with ❌ is drawn in the error color. Blank results are not
                // shown.
                if (result.isNotBlank()) Text(result, color = if (result.startsWith("❌")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
    )
}
