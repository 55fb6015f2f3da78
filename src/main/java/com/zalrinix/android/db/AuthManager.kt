/*
 * Keeps the one signed-in session (token, display name, numeric owner id) and the chosen AI
 * provider in memory. It mirrors them to an encrypted token file and private SharedPreferences,
 * and wraps the gateway's auth, consent, payment, feedback and account endpoints as blocking
 * OkHttp calls that return JSONObjects. Login and registration run one at a time under a lock and
 * capture an epoch number; a successful result is stored only if no later login, registration or
 * local clear has moved the epoch, and otherwise the new token is queued and revoked. Logout is
 * split in two: beginLogout drops local state at once and queues the old token in an encrypted
 * list, logout asks the server to revoke it, and retryPendingLogout works through the queue later.
 * Owner listeners receive the new userId whenever the stored owner changes.
 */
package com.zalrinix.android.db

import android.content.Context
import com.zalrinix.android.BuildConfig
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.DbManager.endpoint
import com.zalrinix.android.security.SecureLocalStorage
import com.zalrinix.android.ui.ChatSessionStore
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object AuthManager {
    /**
     * Preferences file for display name, owner id and AI provider; it may also still hold a
     * plaintext token, which restore moves into TOKEN_FILE.
     */
    private const val PREFS = "auth_prefs"
    private const val KEY_TOKEN = "chawuwei_token"
    private const val KEY_NAME = "chawuwei_name"
    private const val KEY_USER_ID = "chawuwei_user_id"
    private const val KEY_AI_PROVIDER = "chawuwei_ai_provider"
    /**
     * Encrypted file holding the current session token as UTF-8 bytes.
     */
    private const val TOKEN_FILE = "auth_session_token.enc"
    /**
     * Encrypted file holding a JSON array of tokens that still wait for server revocation.
     */
    private const val PENDING_LOGOUT_FILE = "pending_session_revocation.enc"

    /** 未能即时通知服务端时仅在加密存储中保存撤销材料；最多保持少量待办并避免无界增长。 */
    private const val MAX_PENDING_LOGOUTS = 8
    /**
     * One lowercase letter, then 1 to 39 lowercase letters, digits, '_' or '-', so 2 to 40
     * characters in all: "abc-1" passes, while "x" and "Abc" fail.
     */
    private val AI_PROVIDER_ID = Regex("^[a-z][a-z0-9_-]{1,39}$")

    /** 用户身份是数字 ID；本地 owner 不能回退到手机号或姓名。 */
    private val USER_ID = Regex("^\\d+$")

    /** 串行化注册/登录提交。 */
    private val authRequestLock = Any()

    /** 每次注册/登录/明确注销都会推进；旧异步结果必须通过比较才能写入本地账号状态。 */
    private val authEpoch = AtomicLong(0)

    /**
     * Every request goes through this shared client with execute(), so each public network method
     * blocks its calling thread for up to the timeouts set here.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Guarded by synchronizing on the list itself; add, remove and snapshot all take that lock.
     */
    private val ownerListeners = mutableListOf<(String?) -> Unit>()

    @Volatile var token: String? = null
        private set
    @Volatile var userName: String? = null
        private set
    @Volatile var userId: String? = null
        private set
    @Volatile var aiProvider: String? = null
        private set

    /**
     * An id that fails the pattern is stored as null and removes the saved key; apply() writes the
     * preference in the background while memory changes at once.
     */
    fun setAiProvider(context: Context, id: String?) {
        val value = id?.takeIf(AI_PROVIDER_ID::matches)
        aiProvider = value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .also { editor -> if (value == null) editor.remove(KEY_AI_PROVIDER) else editor.putString(KEY_AI_PROVIDER, value) }
            .apply()
    }

    /** 获取服务端 AI 厂商清单。 */
    fun fetchAiProviders(context: Context): JSONObject =
        get(context, endpoint("/api/ai/providers", "/v1/ai/providers"), token = token)

    /** AI 对话归档属于账号。owner 切换时通知监听者。 */
    fun addOwnerListener(listener: (String?) -> Unit) {
        // Equality check, so the same lambda instance registered twice is kept only once.
        synchronized(ownerListeners) {
            if (!ownerListeners.contains(listener)) ownerListeners.add(listener)
        }
    }

    fun removeOwnerListener(listener: (String?) -> Unit) {
        synchronized(ownerListeners) { ownerListeners.remove(listener) }
    }

    private fun notifyOwnerChanged() {
        // Copy taken under the lock, then callbacks run outside it, so a listener can add or
        // remove listeners without a ConcurrentModificationException.
        val listeners = synchronized(ownerListeners) { ownerListeners.toList() }
        listeners.forEach { listener ->
            try {
                // Reads userId at call time, so after clearLocal listeners get null; an exception
                // from one listener is swallowed so the rest still run.
                listener(userId)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Checks only the token; userId may still be null, which is why withdrawConsent and
     * deleteAccount check it separately.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /** 从应用私有加密存储恢复凭证，并一次性迁移旧版 SharedPreferences 明文 Token。 */
    @Synchronized
    fun restore(context: Context) {
        // Loads persisted state into the fields, which start null; the encrypted token wins over
        // the legacy preference copy.
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encrypted = SecureLocalStorage.read(context, TOKEN_FILE)?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank)
        val legacy = preferences.getString(KEY_TOKEN, null)?.takeIf(String::isNotBlank)
        token = encrypted ?: legacy
        if (encrypted == null && legacy != null) {
            // Migration: if the encrypted write fails, any partial file is deleted and the legacy
            // token stays only in memory for this process.
            if (!SecureLocalStorage.write(context, TOKEN_FILE, legacy.toByteArray(Charsets.UTF_8))) {
                SecureLocalStorage.delete(context, TOKEN_FILE)
            }
        }
        // The plaintext key is removed with a synchronous commit whether or not migration
        // succeeded.
        if (preferences.contains(KEY_TOKEN)) {
            preferences.edit().remove(KEY_TOKEN).commit()
        }
        // Owner must be all digits after trimming; a token without a valid owner is dropped and
        // its file deleted, because identity may not fall back to phone or name.
        val storedOwner = preferences.getString(KEY_USER_ID, null)?.trim()?.takeIf(USER_ID::matches)
        if (token != null && storedOwner == null) {
            token = null
            SecureLocalStorage.delete(context, TOKEN_FILE)
        }
        // Name and owner load only when a token survived; otherwise both stay null.
        userName = token?.let { preferences.getString(KEY_NAME, null)?.takeIf(String::isNotBlank) }
        userId = token?.let { storedOwner }
        // The AI provider is restored whether or not anyone is logged in.
        aiProvider = preferences.getString(KEY_AI_PROVIDER, null)?.takeIf(AI_PROVIDER_ID::matches)
        // 凭据无效时清除旧展示名与 owner。
        if (token == null) preferences.edit().remove(KEY_NAME).remove(KEY_USER_ID).apply()
        ChatSessionStore.migrateLegacyArchives(context)
    }

    @Synchronized
    private fun save(context: Context, newToken: String, name: String, id: String) {
        // Captured before overwriting so listeners fire only on a real change: logging in again as
        // owner "42" over "42" notifies nobody.
        val previousOwner = userId
        token = newToken
        userName = name
        userId = id
        // A failed encrypted write deletes any partial file, leaving the token in memory only
        // until restart.
        if (!SecureLocalStorage.write(context, TOKEN_FILE, newToken.toByteArray(Charsets.UTF_8))) {
            SecureLocalStorage.delete(context, TOKEN_FILE)
        }
        // Any legacy plaintext token is removed on every save.
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .putString(KEY_NAME, name)
        editor.putString(KEY_USER_ID, id)
        editor.apply()
        // Runs while this object's lock is held, since save is @Synchronized.
        if (previousOwner != userId) notifyOwnerChanged()
    }

    private fun userIdOf(user: JSONObject): String? {
        // Accepts the id as a number or a string: 42 and "42" give "42"; a missing or null id
        // gives "", and a double such as 42.0 gives "42.0", and both then fail USER_ID and return
        // null.
        val id = (if (user.has("id") && !user.isNull("id")) user.opt("id").toString() else "").trim()
        return id.takeIf(USER_ID::matches)
    }

    /** 立即在本地放弃旧令牌和账号展示态；服务端撤销待办尽量以加密形式持久化。 */
    @Synchronized
    fun beginLogout(context: Context): PendingLogout {
        // Token captured before clearing; it is queued only if non-blank, and persisted is false
        // when the queue file is unreadable, already holds 8 tokens, or the write fails.
        val oldToken = token
        val persisted = !oldToken.isNullOrBlank() && enqueuePendingLogout(context, oldToken)
        val pending = PendingLogout(oldToken, persisted)
        // clearLocal advances the epoch, so a login still in flight can no longer commit its
        // token.
        clearLocal(context)
        return pending
    }

    /** 请求服务端撤销会话；401 或“未登录”/“失效”应答视作已撤销。 */
    fun logout(context: Context, pending: PendingLogout): LogoutResult {
        // With no token there is nothing to revoke, so success is reported without a network call.
        val oldToken = pending.token?.takeIf(String::isNotBlank) ?: return LogoutResult(true, "本机已无登录凭据")
        val revokeResponse = try {
            // Sends an empty non-JSON body with the old token as bearer; post takes it as given
            // because it is not null.
            post(
                context,
                endpoint("/api/auth/logout", "/v1/auth/logout"),
                JSONObject(),
                oldToken,
                isJsonBody = false
            )
        } catch (error: Exception) {
            // Network errors become a not-ok response so the checks below treat them as
            // unconfirmed rather than throwing.
            JSONObject().put("ok", false).put("message", error.message ?: "网关不可达")
        }
        // Counts as revoked on ok, HTTP 401 (the _httpStatus that post adds), or a message
        // containing the server's not-logged-in or expired wording.
        val revoked = revokeResponse.optBoolean("ok", false) ||
            revokeResponse.optInt("_httpStatus", 0) == 401 ||
            revokeResponse.optString("message", "").let { it.contains("未登录") || it.contains("失效") }
        // Server message trimmed and capped at 160 characters before it is shown to the user.
        val bounded = revokeResponse.optString("message", "").trim().take(160)
        // Only a confirmed revocation removes the token from the queue; otherwise the entry stays
        // for retryPendingLogout.
        if (revoked) clearPendingLogoutIfMatches(context, oldToken)
        return LogoutResult(
            serverRevoked = revoked,
            message = if (revoked) {
                "服务端会话已撤销"
            } else {
                "${bounded.ifBlank { "服务端未确认会话撤销" }}${
                    if (pending.persisted) "；已加密保存撤销待办，将在下次进入应用后重试" else "；撤销待办未能持久化，请保持应用开启并在联网后重试"
                }"
            }
        )
    }

    /**
     * 按顺序重试最多三条未完成的撤销；失败的条目轮换到队尾，避免一条长期失败的待办遮蔽后续条目。
     */
    fun retryPendingLogout(context: Context): LogoutResult? {
        // The file is read under the lock, but the network calls below run outside it; an
        // unreadable file yields a failure result and is left untouched.
        val batch = synchronized(this) { readPendingLogoutTokens(context)?.take(3) }
            ?: return LogoutResult(false, "加密撤销待办暂不可读，已保留原文件")
        // Null means there was nothing to retry, unlike a failure result.
        if (batch.isEmpty()) return null
        var lastResult: LogoutResult? = null
        batch.forEach { token ->
            val delivery = logout(context, PendingLogout(token, persisted = true))
            lastResult = delivery
            // Example: queue [A,B,C,D], batch [A,B,C]; A fails and moves back giving [B,C,D,A]; B
            // and C succeed and are removed, leaving [D,A] for the next batch.
            if (!delivery.serverRevoked) rotatePendingLogoutToBack(context, token)
        }
        // Only the last delivery's result is returned; earlier outcomes in the batch are not
        // reported.
        return lastResult
    }

    @Synchronized
    private fun clearPendingLogoutIfMatches(context: Context, revokedToken: String) {
        val tokens = readPendingLogoutTokens(context) ?: return
        // Nothing is written when the token was never queued, for example when beginLogout could
        // not persist it.
        if (!tokens.removeAll { it == revokedToken }) return
        // An emptied queue deletes the file instead of writing an empty array.
        if (tokens.isEmpty()) {
            SecureLocalStorage.delete(context, PENDING_LOGOUT_FILE)
        } else {
            writePendingLogoutTokens(context, tokens)
        }
    }

    /** 返回 false 表示撤销待办未能持久化。 */
    @Synchronized
    private fun enqueuePendingLogout(context: Context, pendingToken: String): Boolean {
        // An unreadable file returns false so its contents are never overwritten.
        val tokens = readPendingLogoutTokens(context) ?: return false
        // An already queued token counts as persisted without writing again.
        if (tokens.any { it == pendingToken }) return true
        // Cap of 8: a ninth distinct token is not queued and the caller sees persisted = false.
        if (tokens.size >= MAX_PENDING_LOGOUTS) return false
        tokens.add(pendingToken)
        return writePendingLogoutTokens(context, tokens)
    }

    /**
     * 读取加密撤销待办列表。格式是 JSON 数组；无法解析时把长度合规的整段内容视作旧版单 Token。
     * 文件存在但不可读时返回 null。
     */
    private fun readPendingLogoutTokens(context: Context): MutableList<String>? {
        // No data plus an existing file means it could not be decrypted, so return null; no file
        // at all means an empty queue.
        val stored = SecureLocalStorage.read(context, PENDING_LOGOUT_FILE)?.toString(Charsets.UTF_8)
            ?: return if (SecureLocalStorage.exists(context, PENDING_LOGOUT_FILE)) null else mutableListOf()
        return try {
            // The linked set drops duplicates and keeps first-seen order; entries outside 16 to
            // 4096 characters are skipped, then at most 8 are kept.
            JSONArray(stored).let {
                (0 until it.length()).mapNotNullTo(linkedSetOf<String>()) { index ->
                    it.optString(index, "").takeIf { value -> value.length in 16..4096 }
                }
            }.take(MAX_PENDING_LOGOUTS).toMutableList()
        } catch (_: Exception) {
            // Text that is not a JSON array is taken as one legacy token if its length fits, else
            // null, which callers treat as unreadable.
            stored.takeIf { it.length in 16..4096 }?.let { mutableListOf(it) }
        }
    }

    private fun writePendingLogoutTokens(context: Context, tokens: List<String>): Boolean {
        // De-duplicates and caps again, so the file never holds more than 8 distinct tokens.
        val payload = JSONArray().apply {
            tokens.distinct().take(MAX_PENDING_LOGOUTS).forEach { put(it) }
        }.toString()
        return SecureLocalStorage.write(context, PENDING_LOGOUT_FILE, payload.toByteArray(Charsets.UTF_8))
    }

    @Synchronized
    private fun rotatePendingLogoutToBack(context: Context, pendingToken: String) {
        val tokens = readPendingLogoutTokens(context) ?: return
        // Writes nothing if the token has already left the queue, for example when another call
        // revoked it meanwhile.
        if (!tokens.remove(pendingToken)) return
        tokens.add(pendingToken)
        writePendingLogoutTokens(context, tokens)
    }

    /**
     * Queues before calling the server so that, if revocation fails, retryPendingLogout can still
     * find the token; the LogoutResult is discarded.
     */
    private fun revokeUncommittedToken(context: Context, uncommittedToken: String) {
        val durablyQueued = enqueuePendingLogout(context, uncommittedToken)
        logout(context, PendingLogout(uncommittedToken, durablyQueued))
    }

    /** 密码登录；注册走 [register]。 */
    fun login(context: Context, phone: String, password: String): JSONObject = synchronized(authRequestLock) {
        // 未在本机同意协议时不发起请求。
        val consent = consentBody(context) ?: return notConsented()
        // The body starts from the consent fields (accepted, policy versions, app version), so
        // login always carries the consent state.
        consent.put("phone", phone).put("password", password).put("clientType", "mobile")
        authRequest(context, endpoint("/api/auth/login", "/v1/auth/login"), consent, recordAfterLogin = true, authEpoch.incrementAndGet())
    }

    /** 请求注册验证码。 */
    fun requestRegisterCode(context: Context, phone: String): JSONObject = try {
        // Sent with a null token, which post replaces with the current session token when one
        // exists; exceptions become a not-ok JSON.
        val path = endpoint("/api/auth/register/code", "/v1/auth/register/code")
        post(context, path, JSONObject().put("phone", phone), token = null, isJsonBody = true)
    } catch (error: Exception) {
        JSONObject().put("ok", false).put("message", "请求失败: ${error.message ?: error.javaClass.simpleName}")
    }

    /**
     * 读取注册开关。返回 null 表示读取失败或字段缺失。
     */
    fun registrationEnabled(context: Context): Boolean? = try {
        // get does not fall back to the session token, so this request is always anonymous.
        val body = get(context, endpoint("/api/auth/capabilities", "/v1/auth/capabilities"), token = null)
        val registration = body.optJSONObject("registration")
        // Null unless ok and the enabled field exists: {"ok":true,"registration":{}} gives null,
        // and {"ok":true,"registration":{"enabled":true}} gives true.
        if (body.optBoolean("ok", false) && registration?.has("enabled") == true) {
            registration.optBoolean("enabled", false)
        } else null
    } catch (_: Exception) {
        null
    }

    /**
     * 提交验证码、密码及可选资料注册账号；[name]/[email] 留空表示用户未提供。
     */
    fun register(
        context: Context,
        phone: String,
        password: String,
        code: String,
        name: String = "",
        email: String = "",
    ): JSONObject = synchronized(authRequestLock) {
        // Consent fields travel in the register body, so no separate consent upload follows
        // (recordAfterLogin is false); a returned token is still stored through saveForEpoch.
        val consent = consentBody(context) ?: return notConsented()
        consent.put("phone", phone).put("password", password).put("code", code)
            .put("name", name).put("email", email).put("clientType", "mobile")
        authRequest(context, endpoint("/api/auth/register", "/v1/auth/register"), consent, recordAfterLogin = false, authEpoch.incrementAndGet())
    }

    /** 刷新当前账号资料；凭据已失效时清除本地会话。 */
    fun fetchMe(context: Context): JSONObject {
        // Snapshot of the token; every later write compares against it so a login or logout that
        // happens meanwhile is not overwritten.
        val currentToken = token
        if (currentToken.isNullOrBlank()) return JSONObject().put("ok", false).put("message", "未登录")
        return try {
            val request = Request.Builder()
                .url("${gatewayUrl()}${endpoint("/api/auth/me", "/v1/auth/me")}")
                .header("Authorization", "Bearer $currentToken")
                .get()
                .build()
            // Built here instead of through get() so the HTTP status code can be checked below.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: "{}"
                val body = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    // A non-JSON body is wrapped under "raw"; having no ok field, it falls to the
                    // failure branch.
                    JSONObject().put("raw", text)
                }
                if (response.isSuccessful && body.optBoolean("ok", false)) {
                    val user = body.optJSONObject("user") ?: JSONObject()
                    // Name falls back to phone when blank.
                    val name = user.optString("name", "").ifBlank { user.optString("phone", "") }
                    val id = userIdOf(user)
                        ?: run {
                            // A success without a valid numeric id ends the session, but only if
                            // the token has not changed since the request.
                            clearLocalIfCurrent(context, currentToken)
                            return JSONObject().put("ok", false).put("message", "账号响应缺少有效用户标识，请重新登录")
                        }
                    // Refreshes name and owner only while the same token is still current.
                    saveIfCurrent(context, currentToken, name, id)
                } else {
                    val message = body.optString("message", "")
                    // Expired means HTTP 401, or a not-ok body carrying the not-logged-in or
                    // expired wording; any other failure is returned without touching local state.
                    val expired = response.code == 401 ||
                        (!body.optBoolean("ok", false) && (message.contains("未登录") || message.contains("失效")))
                    if (!expired) return body
                    clearLocalIfCurrent(context, currentToken)
                }
                body
            }
        } catch (error: Exception) {
            // Any exception, including network failure, becomes a not-ok response.
            JSONObject().put("ok", false).put("message", "网关不可达: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /** 登录或注册请求；成功后校验凭据与用户 ID，并仅在 epoch 未变时保存。 */
    private fun authRequest(context: Context, path: String, body: JSONObject, recordAfterLogin: Boolean, epoch: Long): JSONObject {
        return try {
            val response = post(context, path, body, token = null, isJsonBody = true)
            if (response.optBoolean("ok", false)) {
                val newToken = response.optString("token", "")
                val user = response.optJSONObject("user") ?: JSONObject()
                val name = user.optString("name", "").ifBlank { user.optString("phone", "") }
                // A blank token ends here with nothing to revoke; nothing local has changed.
                if (newToken.isBlank()) return JSONObject().put("ok", false).put("message", "登录响应缺少会话凭据")
                // 缺少有效用户 ID 时撤销这枚未提交的 token。
                val newUserId = userIdOf(user)
                    ?: run {
                        revokeUncommittedToken(context, newToken)
                        return JSONObject().put("ok", false).put("message", "登录响应缺少有效用户标识")
                    }
                if (recordAfterLogin) {
                    // 登录后上传当前协议同意记录；失败则撤销本次 token。
                    val upload = acceptCurrentConsent(context, newToken)
                    if (!upload.optBoolean("ok", false)) {
                        revokeUncommittedToken(context, newToken)
                        return JSONObject().put("ok", false).put("message", upload.optString("message", "协议同意记录失败"))
                    }
                }
                // A mismatch means a newer login, registration or logout ran meanwhile, so the
                // server-issued token is revoked and failure returned even though the server said
                // ok.
                if (!saveForEpoch(context, epoch, newToken, name, newUserId)) {
                    revokeUncommittedToken(context, newToken)
                    return JSONObject().put("ok", false).put("message", "登录操作已被更新的账号操作取消")
                }
            }
            // On success the caller gets the raw server response unchanged.
            response
        } catch (error: Exception) {
            JSONObject().put("ok", false).put("message", "请求失败: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * These thin wrappers do not catch errors, so network exceptions reach the caller; this one
     * always sends no token.
     */
    fun fetchPricingCatalog(context: Context): JSONObject =
        get(context, endpoint("/api/pricing/catalog", "/v1/pricing/catalog"), token = null)

    /**
     * Uses the current session token; if it is null or blank, get sends no Authorization header.
     */
    fun fetchPaymentProducts(context: Context): JSONObject =
        get(context, endpoint("/api/payment/products", "/v1/payment/products"), token)

    /**
     * The provider field is left out when blank, so the server uses its own default.
     */
    fun createPaymentOrder(context: Context, productId: String, provider: String = ""): JSONObject {
        val body = JSONObject().put("productId", productId).put("client", "android")
        if (provider.isNotBlank()) body.put("provider", provider)
        return post(context, endpoint("/api/payment/orders", "/v1/payment/orders"), body, token, isJsonBody = true)
    }

    fun fetchPaymentOrder(context: Context, orderId: String): JSONObject =
        get(context, endpoint("/api/payment/orders/$orderId", "/v1/payment/orders/$orderId"), token)

    /**
     * Thread ids are form-encoded before joining the path: "a b/c" becomes "a+b%2Fc".
     */
    private fun feedbackThreadPath(threadId: String, suffix: String = ""): String {
        val encoded = URLEncoder.encode(threadId, "UTF-8")
        return endpoint("/api/feedback/threads/$encoded$suffix", "/v1/feedback/threads/$encoded$suffix")
    }

    fun listFeedbackThreads(context: Context): JSONObject =
        get(context, endpoint("/api/feedback/threads", "/v1/feedback/threads"), token)

    fun createFeedbackThread(context: Context, subject: String, body: String): JSONObject =
        post(
            context,
            endpoint("/api/feedback/threads", "/v1/feedback/threads"),
            JSONObject().put("subject", subject).put("body", body),
            token,
            isJsonBody = true
        )

    fun fetchFeedbackThread(context: Context, threadId: String): JSONObject =
        get(context, feedbackThreadPath(threadId), token)

    fun replyFeedbackThread(context: Context, threadId: String, body: String): JSONObject =
        post(
            context,
            feedbackThreadPath(threadId, "/messages"),
            JSONObject().put("body", body),
            token,
            isJsonBody = true
        )

    fun markFeedbackRead(context: Context, threadId: String, throughMessageId: String): JSONObject =
        post(
            context,
            feedbackThreadPath(threadId, "/read"),
            JSONObject().put("throughMessageId", throughMessageId),
            token,
            isJsonBody = true
        )

    /**
     * Posts an empty JSON body for the given order using the current session token.
     */
    fun completeMockPayment(context: Context, orderId: String): JSONObject =
        post(
            context,
            endpoint("/api/payment/mock/orders/$orderId/complete", "/v1/payment/mock/orders/$orderId/complete"),
            JSONObject(),
            token,
            isJsonBody = true
        )

    /**
     * Null when the user has not consented on this device; login and register then return
     * notConsented without any request.
     */
    private fun consentBody(context: Context): JSONObject? = ComplianceManager.storedConsent(context)
        ?.let { consent ->
            JSONObject()
                .put("accepted", true)
                .put("privacyVersion", consent.privacyVersion)
                .put("termsVersion", consent.termsVersion)
                .put("appVersion", BuildConfig.VERSION_NAME)
        }

    private fun notConsented(): JSONObject =
        JSONObject().put("ok", false).put("message", "请先在应用内阅读并同意当前版本的协议")

    /** 为已登录账号上传当前版本的协议同意记录。 */
    fun acceptCurrentConsent(context: Context): JSONObject {
        // A null token fails at once; otherwise the current token is used for the upload.
        val currentToken = token ?: return JSONObject().put("ok", false).put("message", "请先登录")
        return acceptCurrentConsent(context, currentToken)
    }

    private fun acceptCurrentConsent(context: Context, userToken: String): JSONObject {
        // Adds clientType to the consent body before posting.
        val body = consentBody(context) ?: return notConsented()
        return post(
            context,
            endpoint("/api/compliance/consent", "/v1/compliance/consent"),
            body.put("clientType", "mobile"),
            userToken,
            isJsonBody = true
        )
    }

    /**
     * Token and owner are captured before the request, so on success the archive purge targets the
     * owner who withdrew, even if the session changed meanwhile.
     */
    fun withdrawConsent(context: Context): JSONObject {
        val currentToken = token ?: return JSONObject().put("ok", false).put("message", "请先登录")
        val currentUser = userId ?: return JSONObject().put("ok", false).put("message", "账号归属无效，请重新登录")
        val response = try {
            post(
                context,
                endpoint("/api/compliance/withdraw", "/v1/compliance/withdraw"),
                JSONObject(),
                currentToken,
                isJsonBody = true
            )
        } catch (error: Exception) {
            JSONObject().put("ok", false).put("message", "请求失败: ${error.message ?: error.javaClass.simpleName}")
        }
        if (response.optBoolean("ok", false)) {
            // Archive is purged for the captured owner; the session itself is cleared only if the
            // token is unchanged; local consent is then withdrawn.
            clearLocalIfCurrent(context, currentToken, currentUser, purgeArchive = true)
            ComplianceManager.withdrawLocal(context)
        }
        return response
    }

    /**
     * Same capture-then-clear flow as withdrawConsent, with the password sent for confirmation.
     */
    fun deleteAccount(context: Context, password: String): JSONObject {
        val currentToken = token ?: return JSONObject().put("ok", false).put("message", "请先登录")
        val currentUser = userId ?: return JSONObject().put("ok", false).put("message", "账号归属无效，请重新登录")
        val response = try {
            post(
                context,
                endpoint("/api/account/delete", "/v1/account/delete"),
                JSONObject().put("password", password),
                currentToken,
                isJsonBody = true
            )
        } catch (error: Exception) {
            JSONObject().put("ok", false).put("message", "请求失败: ${error.message ?: error.javaClass.simpleName}")
        }
        if (response.optBoolean("ok", false)) {
            clearLocalIfCurrent(context, currentToken, currentUser, purgeArchive = true)
            ComplianceManager.withdrawLocal(context)
        }
        return response
    }

    /**
     * Built inline like fetchMe; a body that is not JSON becomes a not-ok response, and a missing
     * ok field is set from the HTTP success flag.
     */
    fun exportAccountData(context: Context): JSONObject {
        val currentToken = token?.takeIf(String::isNotBlank) ?: return JSONObject().put("ok", false).put("message", "请先登录")
        return try {
            val request = Request.Builder()
                .url("${gatewayUrl()}${endpoint("/api/account/export", "/v1/account/export")}")
                .header("Authorization", "Bearer $currentToken")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: "{}"
                val body = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    JSONObject().put("ok", false).put("message", "网关响应解析失败")
                }
                body.apply { if (!has("ok")) put("ok", response.isSuccessful) }
            }
        } catch (error: Exception) {
            JSONObject().put("ok", false).put("message", "请求失败: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Trailing slashes are stripped so a base ending in '/' joined with a path starting with '/'
     * gives a single slash; with no loaded config, DEFAULT_CONFIG is used.
     */
    private fun gatewayUrl() = (DbManager.config ?: DbManager.DEFAULT_CONFIG).gatewayUrl.trimEnd('/')

    private fun post(context: Context, path: String, body: JSONObject, token: String?, isJsonBody: Boolean): JSONObject {
        val url = gatewayUrl()
        val builder = Request.Builder().url(url + path)
        // With isJsonBody false an empty body with no media type is sent.
        if (isJsonBody) {
            builder.post(body.toString().toRequestBody(jsonMedia))
        } else {
            builder.post("".toRequestBody())
        }
        // A null argument falls back to the current session token, so login, register and
        // register-code requests carry the existing bearer when one is signed in.
        val authToken = token ?: this.token
        if (!authToken.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $authToken")
        }
        // Parsed bodies get ok set from HTTP success if missing, and always get _httpStatus, which
        // logout uses to detect 401; non-JSON replies keep up to 200 characters in the message.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            return try {
                JSONObject(text).also {
                    if (!it.has("ok")) it.put("ok", response.isSuccessful)
                    it.put("_httpStatus", response.code)
                }
            } catch (_: Exception) {
                JSONObject()
                    .put("ok", false)
                    .put("message", "网关响应解析失败: ${text.take(200)}")
                    .put("_httpStatus", response.code)
            }
        }
    }

    /**
     * Unlike post, this adds no _httpStatus and never falls back to the session token.
     */
    private fun get(context: Context, path: String, token: String?): JSONObject {
        val builder = Request.Builder().url("${gatewayUrl()}$path").get()
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            return try {
                JSONObject(text).also { if (!it.has("ok")) it.put("ok", response.isSuccessful) }
            } catch (_: Exception) {
                JSONObject().put("ok", false).put("message", "网关响应解析失败: ${text.take(200)}")
            }
        }
    }

    /** 异步 HTTP 应答晚于 logout 时，epoch 不再匹配，迟到应答不能重启一个幽灵个人会话。 */
    @Synchronized
    private fun saveForEpoch(context: Context, expectedEpoch: Long, newToken: String, name: String, id: String): Boolean {
        // Check and save happen under the same lock that clearLocal uses. Example: a login
        // captures epoch 5, a logout moves it to 6, and when the reply arrives 6 ≠ 5 returns
        // false.
        if (authEpoch.get() != expectedEpoch) return false
        save(context, newToken, name, id)
        return true
    }

    /** 仅当当前 token 未变时保存账号资料。 */
    @Synchronized
    private fun saveIfCurrent(context: Context, expectedToken: String, name: String, id: String) {
        // Both this and the next method compare the token under the object lock, so a session that
        // has moved on is left untouched.
        if (token == expectedToken) save(context, expectedToken, name, id)
    }

    @Synchronized
    private fun clearLocalIfCurrent(context: Context, expectedToken: String) {
        if (token == expectedToken) clearLocal(context)
    }

    /**
     * The purge runs outside the lock and regardless of whether the token is still current; only
     * the session clear checks the token.
     */
    private fun clearLocalIfCurrent(context: Context, expectedToken: String, capturedOwner: String, purgeArchive: Boolean) {
        if (purgeArchive) {
            ChatSessionStore.clear(context, capturedOwner)
        }
        synchronized(this) { if (token == expectedToken) clearLocal(context) }
    }

    /** 清除本地会话状态；[purgeArchive] 为 true 时同时清除原 owner 的本机 AI 归档。 */
    @Synchronized
    private fun clearLocal(context: Context, purgeArchive: Boolean = false) {
        // Epoch moves first so any login waiting on saveForEpoch fails its check.
        authEpoch.incrementAndGet()
        val previousOwner = userId
        // Listeners are told only when something was actually cleared, so repeated clears stay
        // silent.
        val hadSessionOrOwner = !token.isNullOrBlank() || previousOwner != null
        token = null
        userName = null
        userId = null
        SecureLocalStorage.delete(context, TOKEN_FILE)
        // commit() makes the removal synchronous, so the stored owner is gone before listeners
        // run.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).remove(KEY_NAME).remove(KEY_USER_ID).commit()
        if (purgeArchive) {
            ChatSessionStore.clear(context, previousOwner)
        }
        if (hadSessionOrOwner) notifyOwnerChanged()
    }

    /**
     * serverRevoked is also true when no token existed, because logout then skips the server.
     */
    data class LogoutResult(val serverRevoked: Boolean, val message: String)
    /** 待撤销的旧令牌及其是否已加密持久化。 */
    class PendingLogout internal constructor(internal val token: String?, internal val persisted: Boolean)
}
