/*
 * Handles legal consent: it fetches current document versions and text from the server, stores
 * which versions the user accepted, and renders bundled Markdown documents with their placeholders
 * filled in. A typical flow is fetchManifest, then hasConsentFor against the stored record, then
 * accept to save that manifest's versions. refreshFilingStatus writes the shared filingOverrides
 * map and readBundledDocument reads it, so a refresh done before rendering puts server-supplied
 * filing numbers in place of the built-in defaults. fetchManifest and fetchDocument throw on
 * failure, while refreshFilingStatus never does.
 */
package com.zalrinix.android.compliance

import android.content.Context
import com.zalrinix.android.db.DbManager
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ComplianceManager {
    /**
     * remoteType forms the server path segment, assetName is the file under the assets legal
     * folder, and title is the fallback when the server omits one.
     */
    enum class Document(val remoteType: String, val assetName: String, val title: String) {
        PRIVACY("privacy", "privacy_policy.md", "查维维隐私政策"),
        TERMS("terms", "user_agreement.md", "查维维用户服务协议"),
        PERMISSIONS(
            "permissions",
            "permissions_and_sdks.md",
            "权限、SDK与外部服务清单"
        )
    }

    data class Manifest(val privacyVersion: String, val termsVersion: String)
    data class RemoteDocument(val title: String, val version: String, val content: String)
    data class StoredConsent(val privacyVersion: String, val termsVersion: String, val acceptedAt: Long)

    /**
     * These keys live only in this preferences file, so withdrawLocal can clear the whole file.
     */
    private const val PREFS = "legal_consent"
    private const val KEY_PRIVACY = "privacy_version"
    private const val KEY_TERMS = "terms_version"
    private const val KEY_ACCEPTED_AT = "accepted_at"

    /**
     * Used through getJson for the manifest and document calls, which can wait much longer than
     * the status request.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // 备案状态请求专用的短超时 client：连/读 3s、总 4s，远短于 [client]，
    //   慢请求或失败时由 [refreshFilingStatus] 吞错，不拖慢协议页。
    private val statusClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // 后端 filingStatus 字段名 → 文档占位符名映射。
    private val DYNAMIC_FILING_KEYS = mapOf(
        "appFilingNumber" to "APP_FILING_NUMBER",
        "publicSecurityFilingNumber" to "PUBLIC_SECURITY_FILING_NUMBER",
        "algorithmFilingNumber" to "ALGORITHM_FILING_NUMBER"
    )

    // kind 白名单：仅这些 kind 的 display 才允许替换占位符；同时 display 须不以
    //   pending:/not-applicable:/awaiting-filing: 起手。
    private val DISPLAYABLE_FILING_KINDS = setOf(
        "number",
        "pending",
        "not-applicable",
        "awaiting-filing"
    )

    // 最近一次经白名单校验的动态备案号（占位符 key → display）。初始空表：
    //   [readBundledDocument] 使用内置默认值。由 [refreshFilingStatus] 填充。
    @Volatile
    private var filingOverrides: Map<String, String> = emptyMap()

    /**
     * Callers can await this without a try block, because every failure is caught by the
     * runCatching below.
     */
    suspend fun refreshFilingStatus(): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(DbManager.endpointUrl("/api/legal/status", "/v1/legal/status"))
                .get()
                .build()
            // execute blocks the thread, which is why the body runs on Dispatchers.IO; use closes
            // the response on every return@use path.
            statusClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use
                val body = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                    ?: return@use
                val next = filingOverridesFrom(body)
                // 仅用非空结果覆盖；拿不到则保留上次值
                if (next.isNotEmpty()) filingOverrides = next
            }
        }
        // 网络失败/非 2xx/解析失败 → 静默吞错，沿用现有 filingOverrides。
    }

    // 把状态 JSON 映射为占位符→display，按 kind 白名单与 display 前缀过滤；
    //   ok=false 或缺少 filingStatus 时返回空表。
    fun filingOverridesFrom(body: JSONObject): Map<String, String> {
        // Example: {"ok":true,"filingStatus":{"appFilingNumber":{"kind":"number","display":" A1
        // "}}} yields {"APP_FILING_NUMBER":"A1"}, and the two missing slots are skipped.
        if (!body.optBoolean("ok", false)) return emptyMap()
        val filingStatus = body.optJSONObject("filingStatus") ?: return emptyMap()
        val next = mutableMapOf<String, String>()
        for ((sourceKey, manifestKey) in DYNAMIC_FILING_KEYS) {
            val slot = filingStatus.optJSONObject(sourceKey) ?: continue
            val kind = slot.optString("kind", "")
            val display = slot.optString("display", "").trim()
            if (kind !in DISPLAYABLE_FILING_KINDS) continue
            if (display.isEmpty() ||
                display.startsWith("pending:") ||
                display.startsWith("not-applicable:") ||
                display.startsWith("awaiting-filing:")
            ) continue
            // A partial result replaces the entire previous map, so a key that was dropped falls
            // back to its default in readBundledDocument.
            next[manifestKey] = display
        }
        return next
    }

    suspend fun fetchManifest(): Manifest = withContext(Dispatchers.IO) {
        // getJson returns an empty object for a successful response whose body is not JSON, so
        // that case ends in the blank-version exception below.
        val body = getJson(DbManager.endpointUrl("/api/legal/manifest", "/v1/legal/manifest"))
        val privacy = body.optString("privacyVersion", "").trim()
        val terms = body.optString("termsVersion", "").trim()
        if (privacy.isBlank() || terms.isBlank()) {
            throw IllegalStateException("服务端未返回协议版本")
        }
        Manifest(privacy, terms)
    }

    suspend fun fetchDocument(document: Document): RemoteDocument = withContext(Dispatchers.IO) {
        val path = "/legal/documents/${document.remoteType}"
        val data = getJson(DbManager.endpointUrl("/api$path", "/v1$path"))
        val doc = data.optJSONObject("document")
            ?: throw IllegalStateException("服务端未返回协议正文")
        val content = doc.optString("content", "")
        if (content.isBlank()) throw IllegalStateException("服务端返回的协议正文为空")
        RemoteDocument(
            title = doc.optString("title", document.title),
            version = doc.optString("version", ""),
            content = content
        )
    }

    fun storedConsent(context: Context): StoredConsent? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val privacy = prefs.getString(KEY_PRIVACY, "").orEmpty()
        val terms = prefs.getString(KEY_TERMS, "").orEmpty()
        val acceptedAt = prefs.getLong(KEY_ACCEPTED_AT, 0L)
        // All three values must be present, with a positive timestamp, for a consent to count, so
        // a partly written record reads as no consent.
        if (privacy.isBlank() || terms.isBlank() || acceptedAt <= 0L) return null
        return StoredConsent(privacy, terms, acceptedAt)
    }

    fun hasAnyConsent(context: Context): Boolean = storedConsent(context) != null

    /**
     * Comparison is exact string equality on both versions; for example, stored "2" against
     * manifest "2.0" returns false and the user must accept again.
     */
    fun hasConsentFor(context: Context, manifest: Manifest): Boolean {
        val consent = storedConsent(context) ?: return false
        return consent.privacyVersion == manifest.privacyVersion &&
            consent.termsVersion == manifest.termsVersion
    }

    fun accept(context: Context, manifest: Manifest) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PRIVACY, manifest.privacyVersion)
            .putString(KEY_TERMS, manifest.termsVersion)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun withdrawLocal(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun readBundledDocument(context: Context, document: Document): String {
        // Throws if the asset is missing; the whole file is read into memory as UTF-8.
        var markdown = context.assets.open("legal/${document.assetName}")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        // 替换文档中的 {{KEY}} 占位符；动态备案号优先取 [filingOverrides]，否则用内置默认值。
        val values = mapOf(
            "EFFECTIVE_DATE" to "2026-09-16",
            "OPERATOR_NAME" to "示例运营主体",
            "REGISTERED_ADDRESS" to "示例省示例市示例路1号",
            "PRIVACY_EMAIL" to "contact@mail.example",
            "SERVICE_EMAIL" to "contact@mail.example",
            "SERVER_REGION" to "中国大陆-广东广州",
            "CHAT_RETENTION" to "180 日",
            "WORK_ORDER_RETENTION" to "365 日",
            "AUDIT_RETENTION" to "365 日",
            "BACKUP_RETENTION" to "30 日",
            "ICP_NUMBER" to "粤ICP备0000000000号",
            "APP_FILING_NUMBER" to (filingOverrides["APP_FILING_NUMBER"] ?: "粤ICP备0000000000号-2A"),
            "PUBLIC_SECURITY_FILING_NUMBER" to (filingOverrides["PUBLIC_SECURITY_FILING_NUMBER"]
                ?: "办理中（网站已上线，备案手续办理中）"),
            "ALGORITHM_FILING_NUMBER" to (filingOverrides["ALGORITHM_FILING_NUMBER"]
                ?: "不适用（依法不适用）")
        )
        // Each {{KEY}} in the map is replaced everywhere it appears, and any placeholder not in
        // the map stays in the text unchanged.
        values.forEach { (key, value) ->
            markdown = markdown.replace("{{$key}}", value)
        }
        return markdown
    }

    private fun getJson(url: String): JSONObject {
        val request = Request.Builder().url(url).get().build()
        // The body is read before the status is checked so that a server error message can be
        // reported.
        client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val body = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            if (!resp.isSuccessful) {
                // For example, a 500 response with {"message":"x"} throws "x", and a non-JSON 500
                // response throws "HTTP 500".
                throw IllegalStateException(body.optString("message", "HTTP ${resp.code}"))
            }
            return body
        }
    }
}
