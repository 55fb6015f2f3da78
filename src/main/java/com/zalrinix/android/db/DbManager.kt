/*
 * Singleton client for an HTTP JSON gateway that keeps the gateway base URL in shared preferences
 * and in memory, and wraps data tools, work-order actions, web search and correlation rounds.
 * Every request goes through postGateway, which needs a non-blank token from AuthManager, adds the
 * bearer header and any active correlation headers, and makes sure each reply carries an ok flag.
 * Until restore, save or connect sets config, requests use DEFAULT_CONFIG. After
 * beginCorrelationRound succeeds, every later request carries the round's headers until
 * endCorrelationRound clears them.
 */
package com.zalrinix.android.db

import android.content.Context
import com.zalrinix.android.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the account-authorized data gateway.
 *
 * Requests carry the account token as a bearer token. The legacy gateway token
 * and the old desktop agent pairing keys are cleared from preferences.
 */
object DbManager {
    private const val PREFS = "gateway_config"
    private const val KEY_URL = "gateway_url"
    /**
     * Removed from preferences by both restore and save, so an old stored token is never read
     * back.
     */
    private const val LEGACY_KEY_TOKEN = "gateway_token"
    /**
     * These old pairing keys are removed on each restore and are never written.
     */
    private val LEGACY_PAIRING_KEYS = listOf(
        "desktop_agent_url",
        "rule_viewer_domain",
        "rule_viewer_case_id",
        "rule_viewer_grant"
    )

    data class DbConfig(val gatewayUrl: String)

    /**
     * Used whenever config is still null, and by restore when the stored URL is missing or blank.
     */
    val DEFAULT_CONFIG = DbConfig(BuildConfig.API_BASE_URL)

    /**
     * Stays null until restore, save or connect runs. Every reader falls back to DEFAULT_CONFIG.
     */
    @Volatile var config: DbConfig? = null
    /**
     * Written only by connect and disconnect, and read only by isConnected. Requests are sent
     * whatever its value.
     */
    @Volatile private var connected = false

    /**
     * One shared client for every call. Calls use the blocking execute, so each public network
     * method blocks its calling thread for up to these timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Work-order tool names the phone may call through the gateway. */
    val WORK_ORDER_TOOLS = setOf(
        "get_work_order",
        "list_work_orders",
        "log_measurement",
        "log_repair_event"
    )

    /** Work-order tools that are scoped to a single order. */
    val ORDER_SCOPED_TOOLS = setOf("get_work_order", "log_measurement", "log_repair_event")

    /**
     * Reads and trims the stored URL, and removes the legacy keys with an asynchronous apply. A
     * stored value of "   " or no value at all gives the build's default URL.
     */
    fun restore(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val url = sp.getString(KEY_URL, null)?.trim().orEmpty()
        val editor = sp.edit().remove(LEGACY_KEY_TOKEN)
        for (key in LEGACY_PAIRING_KEYS) editor.remove(key)
        editor.apply()
        config = DbConfig(url.ifBlank { DEFAULT_CONFIG.gatewayUrl })
    }

    /**
     * The in-memory config keeps cfg exactly as given, while the stored copy is trimmed, so the
     * trimmed value is what the next restore sees.
     */
    fun save(context: Context, cfg: DbConfig) {
        config = cfg
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, cfg.gatewayUrl.trim())
            .remove(LEGACY_KEY_TOKEN)
            .apply()
    }

    @Synchronized
    fun connect(cfg: DbConfig): JSONObject {
        // Only the URL is taken from cfg, copied onto the current config or the default.
        config = (config ?: DEFAULT_CONFIG).copy(gatewayUrl = cfg.gatewayUrl)
        // When no one is logged in, connect returns ok false and sends no request.
        if (!AuthManager.isLoggedIn) {
            connected = false
            return JSONObject().put("ok", false).put("message", "")
        }
        return try {
            // The schema tool serves as the probe: connected follows its ok flag, and a failing
            // reply passes its message through.
            val schema = executeDataTool("get_database_schema", JSONObject())
            connected = schema.optBoolean("ok", false)
            if (connected) {
                JSONObject().put("ok", true).put("message", "账号授权的数据网关连接成功")
            } else {
                JSONObject().put("ok", false).put("message", schema.optString("message", ""))
            }
        } catch (e: Throwable) {
            connected = false
            JSONObject().put("ok", false).put("message", "无法连接数据网关: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    @Synchronized
    fun disconnect() {
        connected = false
    }

    fun isConnected(): Boolean = connected

    /**
     * Unlike the other public calls, this one and queryBoardData let IOException escape. A reply
     * that parses is unwrapped by unwrapDataResult.
     */
    @Throws(IOException::class)
    fun getSchemaInfo(args: JSONObject = JSONObject(), workOrderId: String? = null): JSONObject =
        unwrapDataResult(executeDataTool("get_database_schema", args, workOrderId))

    @Throws(IOException::class)
    fun queryBoardData(args: JSONObject, workOrderId: String? = null): JSONObject =
        unwrapDataResult(executeDataTool("query_board_data", args, workOrderId))

    /**
     * Web search through the gateway. On success returns the query and its
     * results; otherwise the gateway response or the error.
     */
    fun executeWebSearch(query: String): JSONObject = try {
        // endpoint returns its second argument, so the request goes to base URL +
        // "/v1/web/search".
        val path = endpoint("/api/mobile/web/search", "/v1/web/search")
        val body = JSONObject().put("query", query)
        val result = postGateway(path, body)
        // On success the reply is reduced to ok, query and results. The query falls back to the
        // one sent, and results falls back to an empty array.
        if (result.optBoolean("ok", false)) {
            JSONObject()
                .put("ok", true)
                .put("query", result.optString("query", query))
                .put("results", result.optJSONArray("results") ?: JSONArray())
        } else {
            result
        }
    } catch (e: Throwable) {
        JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
    }

    @Throws(IOException::class)
    private fun executeDataTool(name: String, args: JSONObject, workOrderId: String? = null): JSONObject {
        val path = endpoint("/api/data/tools/execute", "/v1/tools/execute")
        val body = JSONObject()
            .put("name", name)
            .put("args", args)
        if (!workOrderId.isNullOrBlank()) body.put("workOrderId", workOrderId)
        return postGateway(path, body)
    }

    fun executeWorkOrderTool(name: String, args: JSONObject): JSONObject {
        // Names outside WORK_ORDER_TOOLS are turned away before any request. This call never sends
        // a workOrderId.
        if (name !in WORK_ORDER_TOOLS) {
            return JSONObject().put("ok", false).put("error", "$name\" 不在工单工具白名单内")
        }
        return try { unwrapDataResult(executeDataTool(name, args)) }
        catch (e: Throwable) { JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName) }
    }

    /** Saves a work order through the gateway's action endpoint. On success
     *  returns the order id; when the server reports that no timing template
     *  matched the board, also returns `referenceNote`. Errors carry message. */
    fun createWorkOrder(payload: JSONObject): JSONObject {
        return try {
            val path = endpoint("/api/data/actions/execute", "/v1/actions/execute")
            val body = JSONObject().put("action", "create_work_order").put("payload", payload)
            val result = postGateway(path, body)
            if (!result.optBoolean("ok", false)) return result
            // The order id sits two levels down, at data.data.id. A missing or blank id makes the
            // whole call ok false, even if the gateway said ok.
            val inner = result.optJSONObject("data")?.optJSONObject("data")
            val orderId = inner?.optString("id", "").orEmpty()
            if (orderId.isBlank()) JSONObject().put("ok", false).put("message", "服务端没有返回工单号")
            else {
                val out = JSONObject().put("ok", true).put("orderId", orderId)
                // No timing template matched: pass a note on to the caller.
                val ref = inner?.optJSONObject("reference")
                // referenceNote is set only when match_status is exactly "template_missing". A
                // blank match_reason is replaced by a fixed note.
                if (ref != null && ref.optString("match_status") == "template_missing") {
                    val reason = ref.optString("match_reason", "")
                    out.put("referenceNote",
                        if (reason.isBlank()) "这块板暂无已发布的时序模板，本工单没有可对照的时序参考表" else reason)
                }
                out
            }
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("message", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Previews creating a work order for the given board without saving it.
     *  Returns the gateway response or the error. */
    fun previewWorkOrder(boardNo: String, brandModel: String): JSONObject {
        return try {
            val path = endpoint("/api/data/actions/preview", "/v1/actions/preview")
            val body = JSONObject().put("action", "create_work_order")
                .put("payload", JSONObject().put("board_no", boardNo).put("brand_model", brandModel))
            postGateway(path, body)
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("message", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Confirms the deep upgrade of a work order, sending confirmationId in
     *  the request body. */
    fun confirmDeepUpgrade(workOrderId: String, confirmationId: String): JSONObject {
        return try {
            // The id is URL-encoded, so characters such as "/" cannot split the path into extra
            // segments.
            val enc = URLEncoder.encode(workOrderId, "UTF-8")
            val path = endpoint("/api/data/work-orders/$enc/deep-upgrade/confirm",
                "/v1/work-orders/$enc/deep-upgrade/confirm")
            val body = JSONObject().put("confirmationId", confirmationId)
            postGateway(path, body)
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("message", e.message ?: e.javaClass.simpleName)
        }
    }

    fun aiCompletionUrl(): String =
        "${(config ?: DEFAULT_CONFIG).gatewayUrl.trimEnd('/')}${endpoint("/api/mobile/ai/chat/completions", "/v1/ai/chat/completions")}"

    fun endpointUrl(proxyPath: String, directPath: String): String =
        "${(config ?: DEFAULT_CONFIG).gatewayUrl.trimEnd('/')}${endpoint(proxyPath, directPath)}"

    /** Correlation id and signature of the current assist round. Empty when
     *  no round is active: requests then carry no correlation headers. */
    @Volatile private var roundCorrelationId: String = ""
    @Volatile private var roundCorrelationSignature: String = ""

    /**
     * Both fields are read into locals once. Headers are sent only when both are non-blank, so
     * half a round never goes out.
     */
    private fun correlationHeaders(): Map<String, String> {
        val id = roundCorrelationId
        val sig = roundCorrelationSignature
        return if (id.isNotBlank() && sig.isNotBlank())
            mapOf("X-Correlation-Id" to id, "X-Correlation-Signature" to sig)
        else emptyMap()
    }

    /** Start an assist round: ask the gateway for a signed correlation id.
     *  Any failure leaves the round uncorrelated and returns false. */
    fun beginCorrelationRound(): Boolean {
        // Clears the old round first, so this request goes out with no correlation headers and a
        // failed attempt leaves none behind.
        endCorrelationRound()
        // A fresh key on each call, so each begin counts as a separate idempotent request.
        val key = "mobile:" + UUID.randomUUID().toString()
        return try {
            val resp = postGateway(
                endpoint("/api/data/correlation/round", "/v1/correlation/round"),
                JSONObject(), mapOf("Idempotency-Key" to key))
            val id = resp.optString("correlationId").orEmpty()
            val sig = resp.optString("signature").orEmpty()
            // The round starts only if ok is true and both the id and the signature are non-blank.
            // Otherwise the fields stay empty.
            if (resp.optBoolean("ok") && id.isNotBlank() && sig.isNotBlank()) {
                roundCorrelationId = id
                roundCorrelationSignature = sig
                true
            } else false
        } catch (_: Throwable) {
            false
        }
    }

    /** End the current round; later requests carry no correlation headers. */
    fun endCorrelationRound() {
        roundCorrelationId = ""
        roundCorrelationSignature = ""
    }

    /** Correlation headers of the current round, for callers that build
     *  their own requests. */
    fun currentCorrelationHeaders(): Map<String, String> = correlationHeaders()

    /**
     * Failed replies pass through unchanged, and an ok reply without result becomes ok false.
     * Otherwise the inner result object itself gets ok true and a copy of quota. For example,
     * {"ok":true,"result":{"rows":[]}} gives {"rows":[],"ok":true}.
     */
    private fun unwrapDataResult(response: JSONObject): JSONObject {
        if (!response.optBoolean("ok", false)) return response
        val result = response.optJSONObject("result") ?: return JSONObject()
            .put("ok", false)
            .put("message", "")
        result.put("ok", true)
        response.optJSONObject("quota")?.let { result.put("quota", it) }
        return result
    }

    @Throws(IOException::class)
    private fun postGateway(path: String, body: JSONObject): JSONObject {
        return postGateway(path, body, emptyMap())
    }

    @Throws(IOException::class)
    private fun postGateway(path: String, body: JSONObject, extraHeaders: Map<String, String>): JSONObject {
        // With no token, no request is built and the reply is ok false.
        val token = AuthManager.token?.trim().orEmpty()
        if (token.isBlank()) {
            return JSONObject().put("ok", false).put("message", "")
        }
        val cfg = config ?: DEFAULT_CONFIG
        val builder = Request.Builder()
            .url(cfg.gatewayUrl.trimEnd('/') + path)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
        // header() replaces any earlier value, so correlation headers, added last, override
        // same-named extra headers.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        correlationHeaders().forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A body that is not a JSON object becomes ok false, with the HTTP code and at most
            // the first 200 characters of the body.
            val parsed = try { JSONObject(raw) } catch (_: Exception) {
                JSONObject().put("ok", false).put("message", "${resp.code}: ${raw.take(200)}")
            }
            // A non-2xx status forces ok false even when the body claimed true. A 2xx reply
            // without an ok field is taken as ok true.
            if (!resp.isSuccessful) parsed.put("ok", false)
            else if (!parsed.has("ok")) parsed.put("ok", true)
            return parsed
        }
    }

    /**
     * Ignores proxyPath and returns directPath, so every URL in this object uses the "/v1" paths.
     */
    fun endpoint(proxyPath: String, directPath: String): String = directPath
}
