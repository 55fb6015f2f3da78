/*
 * Drives a multi-round tool-calling conversation with an AI backend and returns the final reply
 * plus every tool call made. chatWithTools turns the history into chat-style JSON messages. Each
 * round then posts a responses-format request when the provider's wireApi is "responses" and a
 * chat-completions request otherwise, both through postJson. parseResponse reduces either reply to
 * text and tool calls; each call runs through the caller's executor, and its result is appended to
 * the state sent in the next round. A local-route reply short-circuits to runLocalDirect, and
 * after MAX_TOOL_ROUNDS the chat path asks once for a tool-free answer before falling back to a
 * query summary.
 */
package com.zalrinix.android.ai

import android.content.Context
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance builds its own OkHttpClient, so requests from one instance share that client's
 * connection pool and timeouts.
 */
class AiService(private val context: Context) {

    /**
     * Timeouts are 30 s to connect, 120 s to send the body and 180 s per read while waiting for
     * the reply; a stall past these fails the call through onFailure in postJson.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Content type for every request body; both API paths post JSON encoded as UTF-8.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * One turn of the caller's history. Role and content are copied as they are into the chat
     * message list, while the responses path sends any role other than assistant as user.
     */
    data class ChatMessage(
        val role: String,
        val content: String,
        /**
         * 消息上挂的 reasoning_content，非空时随该消息原样回传给 API。
         */
        val reasoningContent: String? = null
    )
    /**
     * Outcome of chatWithTools: the reply text, every executed ToolCallInfo in order across
     * rounds, and the reasoning text of the last parsed reply, which may be empty or null.
     */
    data class ChatResult(
        val reply: String,
        val toolCalls: List<ToolCallInfo>,
        val reasoningContent: String? = null
    )
    /**
     * One executed tool: the name and parsed arguments handed to executor, and the JSONObject it
     * returned.
     */
    data class ToolCallInfo(val name: String, val input: JSONObject, val result: JSONObject)

    /**
     * Normalised form of one reply, filled by parseResponse from either wire format.
     */
    private data class Parsed(
        val text: String,
        val toolCalls: List<JSONObject>,
        // responses API 的多轮拼接用原始 item（reasoningContent 恒为空）。
        val rawItems: JSONArray,
        // chat API 的思维链文本。
        val reasoningContent: String = ""
    )

    /**
     * Builds the tool list in chat-completions shape, with one entry per name in
     * EXECUTABLE_TOOL_NAMES and only a name in each entry; flattenTools later fills description
     * and parameters with an empty string and an empty object for the responses path.
     */
    private fun getToolDefinitions(): JSONArray = JSONArray().apply {
        for (name in EXECUTABLE_TOOL_NAMES) {
            put(JSONObject().apply {
                put("type", "function")
                put("function", JSONObject().apply { put("name", name) })
            })
        }
    }

    /**
     * Runs up to MAX_TOOL_ROUNDS request rounds on the IO dispatcher. workOrderId and
     * deepUpgradeConfirmationId go on every request, and executor is called once per tool call in
     * the order the model listed the calls.
     */
    suspend fun chatWithTools(
        history: List<ChatMessage>,
        workOrderId: String?,
        deepUpgradeConfirmationId: String? = null,
        executor: suspend (name: String, input: JSONObject) -> JSONObject
    ): ChatResult = withContext(Dispatchers.IO) {
        // The provider is read once, so every round of one conversation uses the same wire format.
        val provider = AiConfig.currentProvider()
        val toolCalls = mutableListOf<ToolCallInfo>()
        val tools = getToolDefinitions()

        // 统一用 chat messages 格式维护历史；responses API 多轮时用 rawItems 拼接。
        val outMessages = mutableListOf<JSONObject>().apply {
            // Only the chat path appends to this list later; the responses path reads it only to
            // build the first round's input.
            for (m in history) {
                add(JSONObject().apply {
                    put("role", m.role)
                    put("content", m.content)
                    // 仅在确有 reasoning 时转发，不伪造空串。
                    if (!m.reasoningContent.isNullOrBlank()) {
                        put("reasoning_content", m.reasoningContent)
                    }
                })
            }
        }
        // responses API 的多轮拼接用原始 item 列表。
        // 第 0 轮直接用 outMessages 构建初始 input（把 user/assistant 消息转成 responses items）
        var rawResponsesInput: JSONArray? = null

        // 最后一轮拿到的正文与思维链。
        var lastText = ""
        var lastReasoning: String? = ""

        // Each iteration is one request, so a conversation makes at most 8 requests here plus one
        // more from answerWithWhatWeHave on the chat path. A round that returns no tool calls ends
        // the function early.
        repeat(MAX_TOOL_ROUNDS) {
            val response = try {
                // Round 0 has no raw input yet, so that input is built from outMessages; later
                // rounds send the array grown at the end of the previous round.
                if (provider.wireApi == "responses") {
                    val rawInput = rawResponsesInput ?: buildResponsesInput(outMessages, tools)
                    callResponsesApi(provider, rawInput, tools, workOrderId, deepUpgradeConfirmationId)
                } else {
                    callChatApi(provider, outMessages, tools, workOrderId, deepUpgradeConfirmationId)
                }
            } catch (e: DeepUpgradeRequiredException) {
                throw e
            } catch (e: Exception) {
                // Any other failure becomes AiApiException with the message appended. This
                // includes HTTP errors formatted by postJson, such as "HTTP 500 - [code=x] msg".
                throw AiApiException("AI 接口失败: ${e.message}")
            }

            // A reply with code LOCAL_DIRECT_REQUIRED and a localRoute object ends the whole
            // conversation here, and tool calls from earlier rounds are not in the returned
            // result.
            val localRoute = localDirectRoute(response)
            if (localRoute != null) {
                return@withContext runLocalDirect(localRoute, executor)
            }

            val parsed = parseResponse(response, provider.wireApi)
            // 每轮都记下正文与思维链，循环用尽时作为最终结果。
            lastText = parsed.text
            lastReasoning = parsed.reasoningContent

            // 此 turn 没有 tool_calls，说明模型直接回答了
            if (parsed.toolCalls.isEmpty()) {
                // 防幻觉：没有执行任何工具，却声称"已调用工具"或展示 get_xxx() 伪代码
                if (toolCalls.isEmpty() && claimsToolExecution(parsed.text)) {
                    // This check runs only when no tool has run in any round, so a reply that
                    // follows real tool results may still mention get_ names.
                    return@withContext ChatResult(
                        reply = "未取得真实工具结果，已拒绝展示模型声称“已调用工具”的内容。请从左侧安卓维护工具或查询页的数据库概览重新执行。",
                        toolCalls = toolCalls,
                        reasoningContent = parsed.reasoningContent
                    )
                }
                // A blank reply becomes a fixed completion text. For example, a non-JSON 2xx body
                // is wrapped as {raw: ...}, parses to no choices and ends here.
                return@withContext ChatResult(
                    reply = parsed.text.ifBlank { "完成。" },
                    toolCalls = toolCalls,
                    reasoningContent = parsed.reasoningContent
                )
            }

            // 执行本轮所有工具调用
            val toolResults = mutableListOf<Pair<String, String>>() // id -> result string
            // Tool calls run strictly one after another, each after its raw argument string is
            // parsed into a JSONObject.
            for (tc in parsed.toolCalls) {
                val name: String
                val argsStr: String
                // Chat tool calls nest name and arguments under function, while parseResponse
                // gives responses calls a flat id, name and arguments.
                if (provider.wireApi == "chat") {
                    val fn = tc.optJSONObject("function")
                    name = fn?.optString("name", "") ?: ""
                    argsStr = fn?.optString("arguments", "{}") ?: "{}"
                } else {
                    // responses API
                    name = tc.optString("name", "")
                    argsStr = tc.optString("arguments", "{}")
                }
                // Malformed argument JSON does not stop the round; the tool is still called, with
                // an empty object as input.
                val input = try { JSONObject(argsStr) } catch (e: Exception) { JSONObject() }
                // The executor call is outside the API try block above, so exceptions it throws
                // leave chatWithTools without being wrapped.
                val result = executor.invoke(name, input)
                toolCalls.add(ToolCallInfo(name, input, result))
                // The id is read after the tool has run, and getString throws if the call has no
                // id.
                val tid = tc.getString("id")
                // Results are kept as pairs of id and serialised result for the responses input
                // built after this loop.
                toolResults.add(Pair(tid, result.toString()))

                // 追加到 messages 列表（chat API 路径）
                if (provider.wireApi == "chat") {
                    // 把 assistant 的 tool_calls 也加入
                    val asstMsg = JSONObject().apply {
                        put("role", "assistant")
                        put("content", "")
                        put("tool_calls", JSONArray().put(tc))
                        // 有思维链时一并保留。
                        if (parsed.reasoningContent.isNotBlank()) {
                            // The round's reasoning text is repeated on every assistant message
                            // created for that round.
                            put("reasoning_content", parsed.reasoningContent)
                        }
                    }
                    outMessages.add(asstMsg)
                    // 添加 tool result
                    outMessages.add(JSONObject().apply {
                        put("role", "tool")
                        // tool_call_id links this result to the id inside the assistant message
                        // just added.
                        put("tool_call_id", tid)
                        put("content", result.toString())
                    })
                }
            }

            // 更新 responses API 的 rawInput，追加原始 tool_calls + 结果
            if (provider.wireApi == "responses") {
                // reasoning/message item 原样保留，function_call item 只复制白名单字段。
                // They follow this round's input, so the question and earlier rounds are kept.
                val newInput = rawResponsesInput ?: buildResponsesInput(outMessages, tools)
                // In round 0 newInput is a fresh array equal to what was just sent; from round 1
                // on it is the same array object, appended to in place.
                for (i in 0 until parsed.rawItems.length()) {
                    val item = parsed.rawItems.getJSONObject(i)
                    if (item.optString("type") == "function_call") {
                        newInput.put(JSONObject().apply {
                            put("type", item.optString("type"))
                            put("call_id", item.optString("call_id"))
                            put("name", item.optString("name"))
                            // Arguments fall back to an empty object string when absent.
                            put("arguments", item.optString("arguments", "{}"))
                        })
                    } else {
                        newInput.put(item)
                    }
                }
                // Outputs are appended after all of the round's function_call items, each carrying
                // the id parseResponse recorded for its call.
                for ((tid, resultStr) in toolResults) {
                    newInput.put(JSONObject().apply {
                        put("type", "function_call_output")
                        put("call_id", tid)
                        put("output", resultStr)
                    })
                }
                // Keeps the grown array for the next round; on the chat path this stays null.
                rawResponsesInput = newInput
            }
        }

        // 工具轮用尽
        var finalText = lastText

        // chat 路径：多加一轮「仅综合、禁止再调工具」拿最终答案。
        if (provider.wireApi == "chat") {
            // A null result, from a failed request, a local route or no usable text, falls through
            // to the last round's text or the query summary below.
            val fallback = answerWithWhatWeHave(provider, outMessages, tools, workOrderId, deepUpgradeConfirmationId)

            if (fallback != null) {
                return@withContext ChatResult(
                    reply = fallback.text,
                    toolCalls = toolCalls,
                    reasoningContent = fallback.reasoningContent
                )
            }
        }

        // 仍无正文时，列出已执行的数据库查询
        if (finalText.isBlank()) {
            // Example: two query_board_data calls, one with rowCount 12 and one with error "no
            // table", give two lines ending in "→ 12 行" and "→ 错误: no table". Other tools count in
            // the total but are not listed.
            val sb = StringBuilder().apply {
                append("已达到工具调用最大轮数（共 ${toolCalls.size} 次工具调用），未能得出最终结论。已执行的数据库查询如下，供你参考：\n")
                val queries = toolCalls.filter { it.name == "query_board_data" }
                if (queries.isNotEmpty()) {
                    // Only the last five board queries are listed, in call order.
                    for (info in queries.takeLast(5)) {
                        val bq = info.input.optString("board_query", "")
                        val tb = info.input.optString("table", "")
                        // rowCount defaults to -1, so a result with neither a count nor an error
                        // prints just the board and table.
                        val rc = info.result.optInt("rowCount", -1)
                        // isNull is true both for a missing error key and for an explicit JSON
                        // null, so either counts as no error.
                        val err = if (info.result.isNull("error")) "" else info.result.optString("error")
                        append("· ")
                        append(bq.ifBlank { "(无板号)" })
                        append(" / ")
                        append(tb.ifBlank { "(无表名)" })
                        // Error text is cut to 100 characters, and an error is shown instead of
                        // the row count.
                        if (err.isNotBlank()) append(" → 错误: ${err.take(100)}") else if (rc >= 0) append(" → ${rc} 行")
                        append("\n")
                    }
                    append("\n建议：直接对我说「查 PLTRST 信号连接哪些芯片/端点」，减少探索步骤更容易得到答案。")
                } else {
                    append("未执行任何数据库查询。建议简化问题后重试。")
                }
            }
            finalText = sb.toString()
        }

        // Reached on the responses path, or on the chat path when the fallback gave nothing. The
        // reply is the last round's text or the summary, with that round's reasoning.
        ChatResult(
            reply = finalText,
            toolCalls = toolCalls,
            reasoningContent = lastReasoning
        )
    }

    // 把 outMessages（内部 chat 格式）转换为 responses API 的 input 格式
    private fun buildResponsesInput(outMessages: List<JSONObject>, tools: JSONArray): JSONArray {
        // Maps each message to a responses message item: assistant text becomes output_text, and
        // every other role, including system or tool, becomes user input_text. reasoning_content
        // is not carried over, and tools is not read.
        val input = JSONArray()
        for (m in outMessages) {
            val role = m.optString("role")
            if (role == "assistant") {
                input.put(JSONObject().apply {
                    put("type", "message")
                    put("role", "assistant")
                    put("content", JSONArray().put(JSONObject().apply {
                        put("type", "output_text")
                        put("text", m.optString("content", ""))
                    }))
                })
            } else {
                input.put(JSONObject().apply {
                    put("type", "message")
                    put("role", "user")
                    put("content", JSONArray().put(JSONObject().apply {
                        put("type", "input_text")
                        put("text", m.optString("content", ""))
                    }))
                })
            }
        }
        return input
    }

    private suspend fun callResponsesApi(
        provider: AiConfig.Provider,
        rawInput: JSONArray,
        tools: JSONArray,
        workOrderId: String?,
        deepUpgradeConfirmationId: String?
    ): JSONObject {
        // Trailing slashes are trimmed from the provider's base URL first, so a base ending in '/'
        // does not produce a doubled slash before v1/responses.
        val url = provider.baseUrl.trimEnd('/') + "/v1/responses"
        val flatTools = flattenTools(tools)
        val body = JSONObject().apply {
            put("model", provider.model)
            // 本地维护 input，不让服务端保存。
            put("store", false)
            // Both API paths send temperature 0.3.
            put("temperature", 0.3)
            put("input", rawInput)
            put("tools", flatTools)
            put("tool_choice", "auto")
        }
        // Billing fields are added last, and each request gets a fresh idempotency key.
        applyGatewayBillingContract(body, workOrderId, deepUpgradeConfirmationId)
        return postJson(url, provider, body)
    }

    // 兜底：工具轮用尽后，再给模型一次「仅做最终综合、禁止再调工具」的机会。
    // 仅拿到正文时返回非空；需本地直连或仍返回 tool_calls 时返回 null，交由上层走通用兜底。
    // 请求失败时吞掉除 DeepUpgradeRequiredException 外的异常。
    private suspend fun answerWithWhatWeHave(
        provider: AiConfig.Provider,
        baseMessages: List<JSONObject>,
        tools: JSONArray,
        workOrderId: String?,
        deepUpgradeConfirmationId: String?
    ): Parsed? {
        // The closing signal is added to a new list, so baseMessages itself is left unchanged.
        val msgs = baseMessages + JSONObject().apply {
            put("role", "user")
            put("content", FINAL_ANSWER_SIGNAL)
        }
        val resp = try {
            // tool_choice none asks the backend for text only, and a reply that still carries tool
            // calls is discarded below.
            callChatApi(
                provider, msgs, tools, workOrderId, deepUpgradeConfirmationId, toolChoice = "none"
            )
        } catch (e: DeepUpgradeRequiredException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        // A local route returned at this stage is not executed.
        if (localDirectRoute(resp) != null) return null
        val parsed = parseResponse(resp, provider.wireApi)
        return if (parsed.toolCalls.isEmpty() && parsed.text.isNotBlank()) parsed else null
    }

    private suspend fun callChatApi(
        provider: AiConfig.Provider,
        messages: List<JSONObject>,
        tools: JSONArray,
        workOrderId: String?,
        deepUpgradeConfirmationId: String?,
        toolChoice: String = "auto"
    ): JSONObject {
        // The chat path posts to the completion URL from DbManager rather than the provider's
        // baseUrl; the provider supplies only the model name and extra headers.
        val url = DbManager.aiCompletionUrl()
        val body = JSONObject().apply {
            put("model", provider.model)
            val arr = JSONArray()
            // Messages are copied into a fresh JSONArray, so the body shares the message objects
            // but not the caller's list.
            for (m in messages) arr.put(m)
            put("messages", arr)
            put("temperature", 0.3)
            put("tools", tools)
            put("tool_choice", toolChoice)
        }
        applyGatewayBillingContract(body, workOrderId, deepUpgradeConfirmationId)
        return postJson(url, provider, body)
    }

    private fun localDirectRoute(resp: JSONObject): JSONObject? {
        // Only the exact code LOCAL_DIRECT_REQUIRED matches. That code without a localRoute object
        // yields null, so the reply is then parsed as normal.
        if (resp.optString("code", "") != "LOCAL_DIRECT_REQUIRED") return null
        return resp.optJSONObject("localRoute")
    }

    private suspend fun runLocalDirect(
        localRoute: JSONObject,
        executor: suspend (name: String, input: JSONObject) -> JSONObject
    ): ChatResult {
        // Runs one tool named by the server route through executor and returns an empty reply with
        // that single call. The tool name comes from the route as received.
        val localTool = localRoute.optString("tool", "")
        val domain = localRoute.optString("domain", "")

        // A blank tool, or any domain other than android, gets a fixed message pointing to the
        // desktop agent and no tool call.
        if (localTool.isBlank() || domain != "android") {
            return ChatResult(
                "这个问题需要在电脑端（Windows Agent）执行本机检测，手机端不执行 Windows 工具。请在电脑端发起。",
                emptyList(),
                null
            )
        }

        // Missing args become an empty input object.
        val localInput = localRoute.optJSONObject("args") ?: JSONObject()
        val result = executor.invoke(localTool, localInput)
        return ChatResult(
            reply = "",
            toolCalls = listOf(ToolCallInfo(localTool, localInput, result)),
            reasoningContent = null
        )
    }

    /**
     * Flags replies that claim a tool was called or that show a get_ name. For example, "调用了
     * get_battery_info" and "GET_device" both return true, while null or blank text returns false.
     */
    private fun claimsToolExecution(reply: String?): Boolean {
        if (reply.isNullOrBlank()) return false
        // Lowercasing does not change the Chinese phrases, and the regex itself ignores case.
        val lower = reply.lowercase()
        return lower.contains("已调用") || lower.contains("调用了") ||
            Regex("""get_[a-z0-9_]+""", RegexOption.IGNORE_CASE).containsMatchIn(reply)
    }

    private fun applyGatewayBillingContract(
        body: JSONObject,
        workOrderId: String?,
        deepUpgradeConfirmationId: String?
    ) {
        // Adds gateway fields to the body in place: a new random key per request, so no two rounds
        // share one, plus workOrderId and the confirmation id only when non-blank, and the
        // provider id when AuthManager has one.
        body.put("idempotencyKey", "android-${UUID.randomUUID()}")
        if (!workOrderId.isNullOrBlank()) body.put("workOrderId", workOrderId)
        if (!deepUpgradeConfirmationId.isNullOrBlank()) {
            body.put("deepUpgradeConfirmationId", deepUpgradeConfirmationId)
        }
        AuthManager.aiProvider?.let { body.put("provider", it) }
    }

    // 将 chat completions 格式的 tools 转换为 responses API 格式
    private fun flattenTools(tools: JSONArray): JSONArray {
        val result = JSONArray()
        for (i in 0 until tools.length()) {
            // getJSONObject and getString throw if an entry lacks function or name; entries from
            // getToolDefinitions carry both.
            val t = tools.getJSONObject(i).getJSONObject("function")
            result.put(JSONObject().apply {
                put("type", "function")
                put("name", t.getString("name"))
                put("description", t.optString("description", ""))
                put("parameters", t.optJSONObject("parameters") ?: JSONObject())
            })
        }
        return result
    }

    /**
     * For responses, the text is every output_text of message items joined with no separator and
     * trimmed. For any other wireApi, only the first chat choice's message content, reasoning and
     * tool calls are used.
     */
    private fun parseResponse(resp: JSONObject, wireApi: String): Parsed {
        val rawItems = JSONArray()
        return if (wireApi == "responses") {
            val output = resp.optJSONArray("output") ?: JSONArray()
            val toolCalls = mutableListOf<JSONObject>()
            val texts = mutableListOf<String>()
            // rawItems 用于多轮重放：所有 output item 完整保留
            for (i in 0 until output.length()) {
                val item = output.getJSONObject(i)
                val type = item.optString("type")
                rawItems.put(item)
                when (type) {
                    "message" -> {
                        val content = item.optJSONArray("content") ?: JSONArray()
                        for (j in 0 until content.length()) {
                            val c = content.getJSONObject(j)
                            if (c.optString("type") == "output_text") texts.add(c.optString("text", ""))
                        }
                    }
                    "function_call" -> {
                        val tc = JSONObject().apply {
                            // A missing call_id is replaced by call_ plus the current time in
                            // milliseconds, so the id is never empty.
                            put("id", item.optString("call_id", "call_${System.currentTimeMillis()}"))
                            put("name", item.optString("name", ""))
                            put("arguments", item.optString("arguments", "{}"))
                        }
                        toolCalls.add(tc)
                    }
                }
            }
            Parsed(
                text = texts.joinToString("").trim(),
                toolCalls = toolCalls,
                rawItems = rawItems
            )
        } else {
            // chat completions 格式
            val choices = resp.optJSONArray("choices") ?: return Parsed("", emptyList(), JSONArray())
            // Empty choices, or a first choice without message, give an empty result that
            // chatWithTools treats as a plain answer.
            if (choices.length() == 0) return Parsed("", emptyList(), JSONArray())
            val msg = choices.getJSONObject(0).optJSONObject("message") ?: return Parsed("", emptyList(), JSONArray())
            val content = msg.optString("content", "")
            // thinking 模式下的思维链，缺省为空串。
            val reasoning = msg.optString("reasoning_content", "")
            val toolCallsArr = msg.optJSONArray("tool_calls") ?: JSONArray()
            val toolCalls = mutableListOf<JSONObject>()
            for (i in 0 until toolCallsArr.length()) {
                val tc = toolCallsArr.getJSONObject(i)
                val fn = tc.optJSONObject("function")
                // Tool call entries without a function object are dropped and never executed.
                if (fn != null) toolCalls.add(tc)
            }
            Parsed(
                text = content,
                toolCalls = toolCalls,
                rawItems = JSONArray(),
                reasoningContent = reasoning
            )
        }
    }

    /**
     * Bridges OkHttp's callback API to a suspend call. It resumes with the parsed JSON on 2xx, and
     * with an exception when there is no login token, the network fails or the status is not 2xx;
     * cancelling the coroutine cancels the HTTP call.
     */
    private suspend fun postJson(
        url: String,
        provider: AiConfig.Provider,
        body: JSONObject
    ): JSONObject = suspendCancellableCoroutine { cont ->
        val authToken = AuthManager.token?.trim().orEmpty()
        // No request is made without a login token.
        if (authToken.isBlank()) {
            cont.resumeWithException(Exception("请先登录账号再使用 AI 服务"))
            return@suspendCancellableCoroutine
        }

        val reqBuilder = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $authToken")

        // header() replaces earlier values of the same name, so provider headers can override
        // Authorization, and correlation headers can override both.
        provider.headers?.forEach { (k, v) ->
            reqBuilder.header(k, v)
        }
        DbManager.currentCorrelationHeaders().forEach { (k, v) ->
            reqBuilder.header(k, v)
        }

        val call = client.newCall(reqBuilder.build())
        // Registered before enqueue, so cancellation at any later point also aborts the HTTP call.
        cont.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The isCancelled checks keep a late callback from resuming a continuation that
                // was already cancelled.
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val str = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        // A 2xx body that is not a JSON object is wrapped as {raw: body} instead
                        // of failing.
                        val json = try { JSONObject(str) } catch (_: Exception) { JSONObject().put("raw", str) }
                        if (!cont.isCancelled) cont.resume(json)
                    } else {
                        // 非 2xx 响应：提取具体的错误信息（HTTP 状态码 + body message/code）
                        val deepUpgrade = deepUpgradeFrom(str)
                        // A deep-upgrade body takes priority over the generic HTTP error.
                        if (deepUpgrade != null) {
                            if (!cont.isCancelled) cont.resumeWithException(deepUpgrade)
                        } else {
                            val detail = extractErrorDetail(str)
                            if (!cont.isCancelled) cont.resumeWithException(Exception("HTTP ${response.code} - $detail"))
                        }
                    }
                } catch (e: Exception) {
                    if (!cont.isCancelled) cont.resumeWithException(e)
                } finally {
                    // The response is closed on every path, including after an error while reading
                    // the body.
                    response.close()
                }
            }
        })
    }

    /**
     * Returns an exception only when error.code is REPAIR_DEEP_UPGRADE_REQUIRED and details holds
     * a non-blank workOrderId and confirmationId. requiredUnits defaults to 0 and the message to a
     * fixed text; any other body, including non-JSON, gives null.
     */
    private fun deepUpgradeFrom(body: String): DeepUpgradeRequiredException? {
        return try {
            val error = JSONObject(body).optJSONObject("error") ?: return null
            if (error.optString("code", "") != "REPAIR_DEEP_UPGRADE_REQUIRED") return null
            val details = error.optJSONObject("details") ?: return null
            val workOrderId = details.optString("workOrderId", "")
            val confirmationId = details.optString("confirmationId", "")
            if (workOrderId.isBlank() || confirmationId.isBlank()) return null
            DeepUpgradeRequiredException(
                workOrderId = workOrderId,
                confirmationId = confirmationId,
                requiredUnits = details.optInt("requiredUnits", 0),
                message = error.optString("message", "本次维修已进入深度诊断阶段，继续需要额外额度。")
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds the detail for non-2xx responses; for example, {error:{code:E1, message:bad}} gives
     * "[code=E1] bad".
     */
    private fun extractErrorDetail(body: String): String {
        if (body.isBlank()) return "服务器无响应内容"
        try {
            val json = JSONObject(body)
            // 形如 { "error": { "code", "message", "type" } }
            val err = json.optJSONObject("error")
            if (err != null) {
                val message = err.optString("message", "")
                val code = err.optString("code", "")
                val type = err.optString("type", "")
                val parts = buildString {
                    if (code.isNotBlank()) append("[code=$code] ")
                    if (type.isNotBlank()) append("[type=$type] ")
                    if (message.isNotBlank()) append(message)
                }
                // If the error object has no non-blank field, the top-level message is tried next.
                if (parts.isNotEmpty()) return parts
            }
            // 顶层 message
            val msg = json.optString("message", "")
            if (msg.isNotBlank()) return msg
        } catch (_: Exception) {}
        // Non-JSON bodies, or JSON with no usable message, fall back to the first 600 characters
        // of the raw body.
        return body.take(600)
    }

    companion object {
        /**
         * Counts request rounds in the loop, not tool calls: one round may run several tools.
         */
        const val MAX_TOOL_ROUNDS = 8
        /**
         * Sent as the last user message in answerWithWhatWeHave.
         */
        const val FINAL_ANSWER_SIGNAL = "本次提问可用的查询步数已经用完。"
        /**
         * 19 names, each sent as a tool definition; several start with get_, a pattern that
         * claimsToolExecution also matches in reply text.
         */
        val EXECUTABLE_TOOL_NAMES = listOf(
            "get_device_info", "get_battery_info", "get_storage_info",
            "get_app_list", "get_network_info", "uninstall_app",
            "open_app", "open_app_details", "open_settings",
            "toggle_bluetooth", "toggle_airplane", "set_volume", "web_search",
            "get_database_schema", "query_board_data", "get_work_order", "list_work_orders", "log_measurement", "log_repair_event"
        )
    }
}
