/*
 * Shows a Compose dialog in which a logged-in user lists their feedback threads, opens one to read
 * and answer its messages, or writes a new one. FeedbackDialog keeps all screen state in
 * remembered Compose state and passes setter lambdas plus a current() getter to the suspend
 * helpers. Those helpers run network calls on Dispatchers.IO and write the results back through
 * the dialog's coroutine scope. Which view shows is decided in order: a non-null thread gives the
 * detail view, then creating gives the form, otherwise the list appears. Server answers are
 * JSONObjects read through an "ok" flag and an optional "message", and threadOf and messageOf turn
 * their rows into display values.
 */
package com.zalrinix.android.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrinix.android.db.AuthManager
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Character limits applied in the text fields' onValueChange. An edit that would go past the limit
 * is dropped whole, so the field keeps its previous text rather than being cut. BODY_MAX applies
 * to both the new-feedback description and replies.
 */
private const val BODY_MAX = 4000
private const val SUBJECT_MAX = 120

/**
 * Maps server status codes to display labels. Every lookup falls back with ?: to the raw code, so
 * an unknown status is shown as it came.
 */
private val FEEDBACK_STATUS_TEXT: Map<String, String> = mapOf(
    "waiting_admin" to "等待管理员回复",
    "waiting_user" to "管理员已回复",
    "resolved" to "已解决",
    "closed" to "已关闭",
)

/**
 * Minute precision with no zone. A value of 10:00 at +00:00 is shown as 18:00 on a device whose
 * default zone is +08:00.
 */
private val SHORT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Parses an ISO-8601 timestamp that carries an offset, moves it to the device's default zone and
 * formats it. Any parse failure gives an empty string, so the row simply shows no time; this
 * includes a blank value or one without an offset.
 */
private fun shortTime(value: String): String = try {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(SHORT_TIME)
} catch (_: Exception) {
    ""
}

/**
 * Builds the error line from the server's trimmed message, or from fallback when that message is
 * missing or blank. The dialog colours a status as an error only when it starts with "❌", so other
 * status texts must not begin with that mark.
 */
private fun failureText(obj: JSONObject, fallback: String): String {
    val message = obj.optString("message").trim()
    return "❌ " + message.ifBlank { fallback }
}

/**
 * onDismiss is called both by a tap outside the dialog and by the close button. Nothing else in
 * the dialog calls it.
 */
@Composable
fun FeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition, and that includes
    // in-flight sends and reloads.
    val scope = rememberCoroutineScope()
    // Read once and remembered without a key, so a login change made while the dialog is open is
    // not seen until the dialog is composed again.
    val isLoggedIn = remember { AuthManager.isLoggedIn }

    var threads by remember { mutableStateOf(listOf<FeedbackThread>()) }
    // Kept as a State object because FeedbackRefreshLabel is given the State itself. loading
    // delegates to the same object, so both always see one value.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    var status by remember { mutableStateOf("") }
    // Set to true synchronously in each onClick before the launch, so the send or create button is
    // disabled on the next recomposition and a second tap cannot submit twice.
    var busy by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // A non-null value selects the detail view. The { thread } lambdas passed as current() read
    // this variable, which lets late network results for a thread the user has left be dropped.
    var thread by remember { mutableStateOf<FeedbackThread?>(null) }
    var messages by remember { mutableStateOf(listOf<FeedbackMessage>()) }
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }

    // Sets loading, fetches on IO, then replaces threads back on the scope. On failure the old
    // list stays and only the status line changes. An "ok" answer without a "threads" array gives
    // an empty list, and rows that are not objects are skipped by mapNotNull.
    fun loadThreads() {
        loading = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { loadFeedbackThreads(context) }
            loading = false
            if (result.optBoolean("ok", false)) {
                val list = result.optJSONArray("threads")
                threads = (0 until (list?.length() ?: 0)).mapNotNull { index ->
                    list?.optJSONObject(index)?.let { threadOf(it) }
                }
            } else {
                status = failureText(result, "反馈列表读取失败")
            }
        }
    }

    // Keyed on isLoggedIn, which never changes while the dialog is open. The list is therefore
    // fetched once when the dialog opens, and only for a logged-in user.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) loadThreads()
    }

    // The title prefers the opened thread's subject, then the creation title, then the default
    // title.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                thread?.subject ?: if (creating) "新建反馈" else "联系管理员",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                when {
                    !isLoggedIn -> Text("请先在「设置」里登录，再联系管理员。反馈按账号保存，管理员回复后在这里查看。", fontSize = 13.sp, lineHeight = 19.sp)
                    else -> {
                        // The status line sits above every logged-in view, so each navigation step
                        // clears it to keep an old error from following the user.
                        if (status.isNotBlank()) {
                            Text(status, color = if (status.startsWith("❌")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                        }
                        when {
                            thread != null -> {
                                Text(FEEDBACK_STATUS_TEXT[thread!!.status] ?: thread!!.status, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                messages.forEach { message ->
                                    Surface(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(10.dp), color = if (message.fromAdmin) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
                                        FeedbackMessageContent(message)
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                                // Only "closed" hides the reply box. Every other status,
                                // "resolved" included, still accepts replies.
                                if (thread!!.status == "closed") {
                                    Text("该反馈已关闭，如有新问题请新建一条反馈。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                } else {
                                    OutlinedTextField(value = reply, onValueChange = { if (it.length <= BODY_MAX) reply = it }, modifier = Modifier.fillMaxWidth(), label = { Text("继续补充") }, minLines = 2)
                                    Spacer(Modifier.height(6.dp))
                                    // The trimmed reply is captured before the launch, so later
                                    // edits to the field do not change what is sent. sendReply is
                                    // given the thread shown at click time, and { thread } as
                                    // current() so its reload is discarded if the user has since
                                    // left.
                                    Button(
                                        onClick = {
                                            busy = true
                                            val text = reply.trim()
                                            scope.launch {
                                                sendReply(thread!!, context, text, { busy = it }, { reply = it }, { thread = it }, { messages = it }, { status = it }, { thread })
                                            }
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = !busy && reply.isNotBlank(),
                                    ) { SendLabel(busy) }
                                }
                            }
                            creating -> {
                                // singleLine keeps line breaks out of the subject. SUBJECT_MAX
                                // caps its length.
                                OutlinedTextField(value = subject, onValueChange = { if (it.length <= SUBJECT_MAX) subject = it }, modifier = Modifier.fillMaxWidth(), label = { Text("主题") }, singleLine = true)
                                Spacer(Modifier.height(6.dp))
                                OutlinedTextField(value = body, onValueChange = { if (it.length <= BODY_MAX) body = it }, modifier = Modifier.fillMaxWidth(), label = { Text("描述") }, placeholder = { Text("例如：无法连接服务器") }, minLines = 4)
                                Spacer(Modifier.height(8.dp))
                                // Both inputs are trimmed at click time. The button needs both to
                                // be non-blank, so neither trimmed value can be empty when sent.
                                // The scope is passed in so the helper can start the thread reload
                                // alongside its list refresh.
                                Button(
                                    onClick = {
                                        busy = true
                                        val text = subject.trim()
                                        val detail = body.trim()
                                        scope.launch {
                                            sendNewFeedback(context, text, detail, { busy = it }, { subject = it }, { body = it }, scope, { loading = it }, { threads = it }, { status = it }, { thread = it }, { creating = it }, { messages = it }, { reply = it }, { thread })
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy && subject.isNotBlank() && body.isNotBlank(),
                                ) { CreateLabel(busy) }
                            }
                            else -> {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // Clears any old error, but leaves the subject and body drafts
                                    // as they were, so text kept after a failed submit reappears
                                    // in the form.
                                    Button(onClick = { creating = true; status = "" }, modifier = Modifier.weight(1f)) { NewFeedbackLabel() }
                                    // Disabled while loading, so this button cannot start a second
                                    // list load on top of a running one.
                                    TextButton(onClick = { status = ""; loadThreads() }, enabled = !loading) { with(FeedbackRefreshLabel(loadingState)) { invoke() } }
                                }
                                Spacer(Modifier.height(8.dp))
                                // The empty-state hint appears only when nothing is loading, the
                                // list is empty and there is no status. A failed load therefore
                                // shows only its error line.
                                if (!loading && threads.isEmpty() && status.isBlank()) {
                                    Text("还没有反馈。遇到问题可以点「新建反馈」告诉管理员。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                }
                                threads.forEach { item ->
                                    HorizontalDivider()
                                    // Clears the messages, reply and status before fetching, so
                                    // the previous thread's content does not show while this one
                                    // loads.
                                    Column(modifier = Modifier.fillMaxWidth().clickable { thread = item; creating = false; messages = emptyList(); reply = ""; status = ""
                                        scope.launch {
                                            // On failure the thread stays open with an empty
                                            // message list and only the error line, so the user
                                            // can still go back. The server's copy replaces the
                                            // list item, so the status line above the messages
                                            // reflects the latest state rather than the list snapshot.
                                            if (!reloadThread(context, item, { thread = it }, { messages = it }, { status = it }, { thread })) return@launch
                                            // markFeedbackThreadRead is only called when at least one message
                                            // loaded, and it is given the last one, so an empty
                                            // thread keeps its unread count.
                                            val last = messages.lastOrNull() ?: return@launch
                                            // Uses item, the list copy, rather than the thread
                                            // reloaded from the server.
                                            withContext(Dispatchers.IO) { markFeedbackThreadRead(context, item, last) }
                                            // Clear the unread badge of the opened thread in the local list.
                                            threads = threads.map { if (it.id == item.id) it.copy(unread = 0) else it }
                                        }
                                    }.padding(vertical = 10.dp)) {
                                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                            Text(item.subject, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                            Text(FEEDBACK_STATUS_TEXT[item.status] ?: item.status, color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                                        }
                                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                            Text(shortTime(item.updatedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                            // Shown only when unread is above zero. The leading
                                            // full-width space separates the count from the time.
                                            if (item.unread > 0) Text("　${item.unread} 条新回复", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { if (thread != null || creating) TextButton(onClick = { thread = null; creating = false; status = ""; loadThreads() }) { Text("返回") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

// Falls back to the creation time when the thread has no update time.
private fun threadOf(json: JSONObject): FeedbackThread = FeedbackThread(
    id = json.optString("id"),
    subject = json.optString("subject"),
    status = json.optString("status"),
    updatedAt = json.optString("updatedAt").ifBlank { json.optString("createdAt") },
    unread = json.optInt("userUnreadCount", 0),
)

/**
 * fromAdmin is true only when senderType is exactly "admin". Any other or missing sender is shown
 * as the user's own message.
 */
private fun messageOf(json: JSONObject): FeedbackMessage =
    FeedbackMessage(json.optString("id"), json.optString("senderType") == "admin", json.optString("body"), json.optString("createdAt"))

/**
 * Has the same shape as a refused server answer, so callers handle a thrown exception the same
 * way, with this message as the error line.
 */
private fun networkFailure(): JSONObject = JSONObject().put("ok", false).put("message", "网络异常，请稍后再试")

// Shows the server's copy of one thread with its messages; a failure leaves only the error line.
// A late answer for a thread the user has left (current() is another or none) is dropped.
// Returns true only when the messages were shown.
private suspend fun reloadThread(context: Context, thread: FeedbackThread, setThread: (FeedbackThread?) -> Unit, setMessages: (List<FeedbackMessage>) -> Unit, setStatus: (String) -> Unit, current: () -> FeedbackThread?): Boolean {
    val result = withContext(Dispatchers.IO) { fetchFeedbackThread(context, thread) }
    // Checked right after the fetch and before anything is written, so once the user has left
    // neither the messages nor an error line from this call appear.
    if (current()?.id != thread.id) return false
    if (!result.optBoolean("ok", false)) { setStatus(failureText(result, "反馈会话读取失败")); return false }
    // The thread is replaced only when the answer includes one. Otherwise the copy already shown
    // stays.
    result.optJSONObject("thread")?.let { setThread(threadOf(it)) }
    val loaded = result.optJSONArray("messages")
    // Missing "messages" gives an empty list, which leaves the caller nothing to mark as read.
    setMessages((0 until (loaded?.length() ?: 0)).mapNotNull { index -> loaded?.optJSONObject(index)?.let { messageOf(it) } })
    return true
}

private suspend fun sendReply(
    thread: FeedbackThread, context: Context, text: String, setBusy: (Boolean) -> Unit, setReply: (String) -> Unit,
    setThread: (FeedbackThread?) -> Unit, setMessages: (List<FeedbackMessage>) -> Unit, setStatus: (String) -> Unit, current: () -> FeedbackThread?,
) {
    // Any exception from the reply call becomes networkFailure(), so the flow below also covers
    // thrown errors.
    val result = withContext(Dispatchers.IO) { runCatching { AuthManager.replyFeedbackThread(context, thread.id, text) }.getOrElse { networkFailure() } }
    // Cleared before the result is checked, so the send button comes back after both success and
    // failure.
    setBusy(false)
    // A failed reply keeps the draft so it can be sent again.
    if (!result.optBoolean("ok", false)) { setStatus(failureText(result, "回复发送失败")); return }
    // The draft is cleared only on success. The reload that follows fetches the list again with
    // the new reply in it, and its return value is not needed here.
    setReply("")
    setStatus("")
    reloadThread(context, thread, setThread, setMessages, setStatus, current)
}

private suspend fun sendNewFeedback(
    context: Context, subject: String, body: String, setBusy: (Boolean) -> Unit, setSubject: (String) -> Unit, setBody: (String) -> Unit, scope: CoroutineScope,
    setLoading: (Boolean) -> Unit, setThreads: (List<FeedbackThread>) -> Unit, setStatus: (String) -> Unit, setThread: (FeedbackThread?) -> Unit,
    setCreating: (Boolean) -> Unit, setMessages: (List<FeedbackMessage>) -> Unit, setReply: (String) -> Unit, current: () -> FeedbackThread?,
) {
    // As in sendReply, a thrown exception is turned into the standard failure object.
    val result = withContext(Dispatchers.IO) { runCatching { AuthManager.createFeedbackThread(context, subject, body) }.getOrElse { networkFailure() } }
    setBusy(false)
    // A failed creation keeps the form filled in.
    if (!result.optBoolean("ok", false)) { setStatus(failureText(result, "反馈提交失败")); return }
    setSubject("")
    setBody("")
    setStatus("")
    // The new thread opens at once; the list behind it is reloaded for the way back.
    result.optJSONObject("thread")?.let { threadOf(it) }?.let { created ->
        setThread(created)
        // Leaving creating mode while thread is set switches the dialog to the detail view. The
        // empty message list stands until the reload launched next fills it, and that reload runs
        // beside the list refresh below instead of waiting for it.
        setCreating(false)
        setMessages(emptyList())
        setReply("")
        scope.launch { reloadThread(context, created, setThread, setMessages, setStatus, current) }
    }
    // Runs whether or not the answer held a thread. When it held none, the dialog stays on the now
    // empty form. If this refresh fails, only loading is reset, so the opened thread's status line
    // is not overwritten.
    setLoading(true)
    val list = withContext(Dispatchers.IO) { loadFeedbackThreads(context) }
    setLoading(false)
    val rows = list.optJSONArray("threads")
    // Uses the same row mapping as loadThreads, with non-object rows skipped.
    if (list.optBoolean("ok", false)) setThreads((0 until (rows?.length() ?: 0)).mapNotNull { index -> rows?.optJSONObject(index)?.let { threadOf(it) } })
}

/**
 * Shows the sender label, the body, then the local time. The time line is empty when createdAt
 * cannot be parsed.
 */
@Composable
private fun FeedbackMessageContent(message: FeedbackMessage) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        Text(if (message.fromAdmin) "管理员" else "我", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Text(message.body, fontSize = 13.sp, lineHeight = 19.sp)
        Text(shortTime(message.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}

/**
 * Shows the in-progress label while busy, so the user can see a send is running while the button
 * is disabled.
 */
@Composable
private fun SendLabel(busy: Boolean) { Text(if (busy) "发送中…" else "发送") }

/**
 * Same busy label switch as SendLabel, for the create button.
 */
@Composable
private fun CreateLabel(busy: Boolean) { Text(if (busy) "提交中…" else "提交反馈") }

@Composable
private fun NewFeedbackLabel() { Text("新建反馈") }
