/*
 * Builds the settings dialog: account sign-in state, membership and quota text, payment and AI
 * provider choices, legal documents, consent withdrawal and account deletion. SettingsDialog keeps
 * its state in remembered MutableState objects and passes those objects to SettingsDialogContent,
 * so both read and write the same values. Network reads run on daemon threads and post their
 * results back through a main-looper Handler. Order polling uses a coroutine that switches to
 * Dispatchers.IO. membershipSummaryText, paymentProductLabel and MembershipPricingGuide turn
 * server JSON into display text.
 */
package com.zalrinix.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 设置 —— 账号登录 + 用户条款/隐私政策/免责声明。
 */
@Composable
fun SettingsDialog(viewModel: ChatViewModel, onDismiss: () -> Unit, onConsentWithdrawn: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Each state is kept as the MutableState object itself so it can be handed to
    // SettingsDialogContent; the `by` alias is only for reading and writing it here.
    val authModeDelegate = remember { mutableStateOf("login") }; var authMode by authModeDelegate // login | register | reset
    val authPhoneDelegate = remember { mutableStateOf("") }       // 登录账号 / 注册或找回邮箱
    val authPasswordDelegate = remember { mutableStateOf("") }
    val authCodeDelegate = remember { mutableStateOf("") }          // 邮箱验证码
    val codeCooldownDelegate = remember { mutableStateOf(0) }; var codeCooldown by codeCooldownDelegate
    val authBusyDelegate = remember { mutableStateOf(false) }
    // Keyed on codeCooldown, so every decrement restarts this effect and it counts down once per
    // second until it reaches 0. For example, a value of 60 reaches 0 after about 60 seconds; at 0
    // nothing further happens.
    LaunchedEffect(codeCooldown) { if (codeCooldown > 0) { delay(1000); codeCooldown-- } }
    val loggedUserDelegate = remember { mutableStateOf(AuthManager.userName) }; var loggedUser by loggedUserDelegate
    val registrationEnabledDelegate = remember { mutableStateOf<Boolean?>(null) }; var registrationEnabled by registrationEnabledDelegate
    val loggedInDelegate = remember { mutableStateOf(AuthManager.isLoggedIn) }; var loggedIn by loggedInDelegate
    val isProfessionalDelegate = remember { mutableStateOf(false) }; var isPro by isProfessionalDelegate
    val creditTextDelegate = remember { mutableStateOf("") }; var proRemaining by creditTextDelegate
    val authStatusDelegate = remember { mutableStateOf("") }; var authStatus by authStatusDelegate
    val paymentProductsDelegate = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var products by paymentProductsDelegate
    val appPayProviderDelegate = remember { mutableStateOf("") }; var appPayProvider by appPayProviderDelegate // "alipay" | "wechat" | ""
    val aiProvidersDelegate = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var aiProviders by aiProvidersDelegate
    val aiProviderChoiceDelegate = remember { mutableStateOf(AuthManager.aiProvider) }; var aiProviderChoice by aiProviderChoiceDelegate
    val appPayNoticeDelegate = remember { mutableStateOf("") }; var paymentNotice by appPayNoticeDelegate
    val paymentOrderIdDelegate = remember { mutableStateOf("") }; var pendingOrderId by paymentOrderIdDelegate
    val paymentStatusDelegate = remember { mutableStateOf("") }; var paymentPollMsg by paymentStatusDelegate
    val pricingCatalogDelegate = remember { mutableStateOf<JSONObject?>(null) }; var pricing by pricingCatalogDelegate
    val pricingUnavailableDelegate = remember { mutableStateOf(false) }; var pricingUnavailable by pricingUnavailableDelegate
    val legalDocumentDelegate = remember { mutableStateOf<ComplianceManager.Document?>(null) }; var legalDocument by legalDocumentDelegate
    val showWithdrawConfirmDelegate = remember { mutableStateOf(false) }; var showWithdrawConfirm by showWithdrawConfirmDelegate
    val showDeleteConfirmDelegate = remember { mutableStateOf(false) }; var showDeleteConfirm by showDeleteConfirmDelegate
    // Unlike the other states, this one is used only by the delete-account dialog below and is not
    // passed to SettingsDialogContent.
    var deletePassword by remember { mutableStateOf("") }
    val sendingCodeDelegate = remember { mutableStateOf(false) }
    val authNameDelegate = remember { mutableStateOf("") }
    val loggingOutDelegate = remember { mutableStateOf(false) }
    val paymentIsMockDelegate = remember { mutableStateOf(false) }
    val pendingPurchaseDelegate = remember { mutableStateOf<JSONObject?>(null) }
    // Background threads post state writes through this main-looper handler, so Compose state is
    // only changed on the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // 会员/工单方案未登录时也读取。
    LaunchedEffect(Unit) {
        Thread {
            // A thrown exception is treated the same as a server reply of ok=false.
            val r = runCatching { AuthManager.fetchPricingCatalog(ctx) }.getOrDefault(JSONObject().put("ok", false))
            val catalog = r.optJSONObject("catalog")
            // The catalog counts as ready only when the call succeeded and it has at least one
            // offer; an empty offers array counts as unavailable.
            val ready = r.optBoolean("ok") && (catalog?.optJSONArray("offers")?.length() ?: 0) > 0
            // Exactly one of the two outcomes is shown: either a catalog, or
            // pricingUnavailable=true, which MembershipPricingGuide turns into its "cannot load"
            // text.
            handler.post { pricing = if (ready) catalog else null; pricingUnavailable = !ready }
        }.apply { isDaemon = true }.start()
    }
    // 注册开关：后台未确认开放注册时退回登录页。
    LaunchedEffect(Unit) {
        Thread {
            // Whatever this returns, only an exact true keeps the register tab; both false and
            // null count as not confirmed.
            val enabled = AuthManager.registrationEnabled(ctx)
            handler.post {
                registrationEnabled = enabled
                // Applied after the result arrives, so a user who opened the register tab while
                // the check was running is moved back to login.
                if (enabled != true && authMode == "register") authMode = "login"
            }
        }.apply { isDaemon = true }.start()
    }
    // Keyed on loggedIn, so these fetches run again after each login. While logged out they are
    // skipped.
    LaunchedEffect(loggedIn) {
        // When loggedIn turns false, this returns at once and starts none of the three threads
        // below.
        if (!loggedIn) return@LaunchedEffect
        // 会员与额度从后台读取
        Thread {
            // An exception becomes ok=false with the exception message, or a generic failure text
            // when the message is null.
            val me = runCatching { AuthManager.fetchMe(ctx) }
                .getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "请求失败") }
            handler.post {
                if (me.optBoolean("ok")) {
                    val membership = me.optJSONObject("membership") ?: JSONObject()
                    // Keeps the name already on screen when AuthManager has none.
                    loggedUser = AuthManager.userName ?: loggedUser
                    isPro = membership.optString("tier", "free") == "professional"
                    proRemaining = membershipSummaryText(membership)
                    viewModel.refreshCredit()
                } else {
                    val msg = me.optString("message", "")
                    // A session is treated as expired when the message contains one of these two
                    // words or the status is 401. Clearing loggedIn here re-keys this effect,
                    // which then returns early.
                    if (msg.contains("未登录") || msg.contains("失效") ||
                        me.optInt("status", 0) == 401) {
                        loggedIn = false; loggedUser = null; proRemaining = ""
                        authStatus = "登录已失效，请重新登录"
                    } else {
                        // Any other failure keeps the user signed in and only replaces the quota
                        // text.
                        proRemaining = "额度查询失败（网关不可达）"
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        Thread {
            val data = runCatching { AuthManager.fetchPaymentProducts(ctx) }
                .getOrDefault(JSONObject().put("ok", false))
            val paymentProducts = data.optJSONArray("products")
            // If the request failed or has no products array, the list is empty.
            val loadedProducts = if (data.optBoolean("ok") && paymentProducts != null)
                (0 until paymentProducts.length()).mapNotNull { paymentProducts.optJSONObject(it) } else emptyList()
            val methods = data.optJSONArray("appPayments")
            // wechat is the default used when the reply has no appPayments array and no disabled
            // appPay object, including a failed request.
            var provider = "wechat"
            var notice = ""
            if (methods != null) {
                val payments = (0 until methods.length()).mapNotNull { methods.optJSONObject(it) }
                // The order of this list makes alipay win when both providers are enabled. If
                // neither is enabled the provider is blank and the notice explains where to buy.
                provider = listOf("alipay", "wechat").firstOrNull { id ->
                    payments.any { it.optString("provider") == id && it.optBoolean("enabled") }
                } ?: ""
                if (provider.isBlank()) notice = "Android 端暂未开通支付；可在电脑端网页或 Windows 桌面端购买"
            } else {
                // This path is used only without appPayments. A missing appPay object makes the
                // expression null, which is not true, so the wechat default stays.
                val disabled = data.optJSONObject("appPay")?.let { !it.optBoolean("enabled", true) } == true
                if (disabled) provider = ""
                if (disabled) notice = data.optJSONObject("appPay")?.optString("message", "Android 端暂未开通微信支付") ?: ""
            }
            handler.post {
                appPayProvider = provider
                // When no provider is usable, products are hidden even if the server returned
                // some.
                products = if (provider.isBlank()) emptyList() else loadedProducts
                paymentNotice = notice
            }
        }.apply { isDaemon = true }.start()
        Thread {
            val data = runCatching { AuthManager.fetchAiProviders(ctx) }
                .getOrDefault(JSONObject().put("ok", false))
            val providers = data.optJSONArray("providers")
            // Same fallback rule as for products: a failed call or a missing array gives an empty
            // list.
            val loaded = if (data.optBoolean("ok") && providers != null) {
                (0 until providers.length()).mapNotNull { providers.optJSONObject(it) }
            } else emptyList()
            handler.post {
                aiProviders = loaded
                val remembered = AuthManager.aiProvider
                // The saved choice is cleared only when a non-empty list lacks it. An empty list
                // from a failed fetch leaves the saved choice as it is.
                if (loaded.isNotEmpty() && remembered != null && loaded.none { it.optString("id") == remembered }) {
                    // 本机记住的介质已不在后台列表中时清除选择。
                    AuthManager.setAiProvider(ctx, null)
                    aiProviderChoice = null
                }
            }
        }.apply { isDaemon = true }.start()
    }
    // Keyed on the order id, so setting a new id restarts polling and a blank id stops it.
    LaunchedEffect(pendingOrderId) {
        if (pendingOrderId.isBlank()) return@LaunchedEffect
        // At most 120 polls 2.5 seconds apart, about five minutes in total, before the order is
        // treated as still pending.
        repeat(120) {
            delay(2500)
            val o = withContext(Dispatchers.IO) { fetchSettingsPaymentOrder(ctx, paymentOrderIdDelegate) }
            // A reply without a status is read as pending, so polling goes on.
            val st = o.optString("status", "pending")
            // paid alone is not enough; polling continues until the server also reports that the
            // entitlement was applied.
            if (st == "paid" && o.optBoolean("entitlementApplied")) {
                paymentPollMsg = "✅ 支付成功，会员与额度已由服务器更新"
                val m = withContext(Dispatchers.IO) { fetchSettingsMe(ctx) }
                val membership = m.optJSONObject("membership") ?: JSONObject()
                isPro = membership.optString("tier", "free") == "professional"
                proRemaining = membershipSummaryText(membership)
                viewModel.refreshCredit()
                // Clearing the id after success, a terminal state or a timeout keeps a later
                // recomposition from starting the poll again for the same order.
                pendingOrderId = ""
                return@LaunchedEffect
            }
            // These four statuses are final and end polling right away with the status shown.
            if (st in listOf("closed", "expired", "failed", "refunded")) {
                paymentPollMsg = "订单状态：$st"; pendingOrderId = ""; return@LaunchedEffect
            }
        }
        paymentPollMsg = "订单仍待支付，可稍后重新打开设置查看会员状态"; pendingOrderId = ""
    }
    // SettingsDialogContent is called with the shared state objects, and the value it returns is
    // then invoked as the dialog body.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = SettingsDialogDoneButton) },
        title = SettingsDialogTitleText,
        text = {
            SettingsDialogContent(
                loggedInDelegate, authModeDelegate, registrationEnabledDelegate, authStatusDelegate, authPhoneDelegate,
                authPasswordDelegate, authCodeDelegate, codeCooldownDelegate, sendingCodeDelegate, ctx, handler,
                authNameDelegate, loggingOutDelegate, authBusyDelegate, viewModel, loggedUserDelegate, creditTextDelegate,
                aiProvidersDelegate, aiProviderChoiceDelegate, appPayNoticeDelegate, appPayProviderDelegate,
                paymentStatusDelegate, paymentOrderIdDelegate, paymentIsMockDelegate, paymentProductsDelegate,
                pendingPurchaseDelegate, isProfessionalDelegate, pricingCatalogDelegate, pricingUnavailableDelegate,
                legalDocumentDelegate, showWithdrawConfirmDelegate, showDeleteConfirmDelegate,
            )()
        }
    )
    // Shown whenever a document is selected; closing it clears the selection.
    legalDocument?.let { LegalDocumentDialog(it, onDismiss = { legalDocument = null }) }
    // On success control passes to onConsentWithdrawn; on failure the server message, or a
    // default, is shown in authStatus.
    if (showWithdrawConfirm) AlertDialog(onDismissRequest = { showWithdrawConfirm = false }, confirmButton = {
        TextButton(onClick = {
            showWithdrawConfirm = false; authStatus = "正在撤回同意..."
            Thread {
                // Called without runCatching, unlike the fetches above.
                val r = AuthManager.withdrawConsent(ctx)
                handler.post { if (r.optBoolean("ok")) onConsentWithdrawn() else authStatus = "❌ ${r.optString("message", "撤回失败")}" }
            }.apply { isDaemon = true }.start()
        }) { Text("确定") }
    }, dismissButton = { TextButton({ showWithdrawConfirm = false }) { Text("取消") } },
        title = { Text("撤回授权") },
        text = {
            Text("将立即退出本机账号，并尝试登记撤回网络、生物识别、WebView Cookie 与存储授权。身份核对、订单、法定保留或未完成退款相关记录不会因撤回授权被销毁。")
        })
    // The confirm button stays disabled until a non-blank password has been typed.
    if (showDeleteConfirm) AlertDialog(onDismissRequest = { showDeleteConfirm = false }, confirmButton = {
        TextButton(onClick = {
            val pw = deletePassword; showDeleteConfirm = false; deletePassword = ""
            authStatus = "正在注销账号..."
            Thread {
                // pw was copied before deletePassword was cleared, so the thread sends what the
                // user typed even though the field is already empty.
                val r = AuthManager.deleteAccount(ctx, pw)
                handler.post { if (r.optBoolean("ok")) onConsentWithdrawn() else authStatus = "❌ ${r.optString("message", "注销失败")}" }
            }.apply { isDaemon = true }.start()
        }, enabled = deletePassword.isNotBlank()) { Text("确认注销") }
    }, dismissButton = { TextButton({ showDeleteConfirm = false }) { Text("取消") } },
        title = { Text("注销账号") },
        text = {
            Column {
                Text("账号及其工单等关联数据将被永久删除且无法恢复，本机保存的本账号对话记录也会一并删除。请输入当前密码确认。")
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(deletePassword, { deletePassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("请输入密码确认") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        })
}

/**
 * Turns a JSON array into its non-blank string entries; a null array gives an empty list.
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else
    (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

/** 紧凑展示后台原始时间中的日期；服务器无限期等占位值不作为真实到期日展示。 */
private fun dayOf(value: String): String {
    // take(10) leaves shorter strings unchanged, and those then fail the pattern below.
    val day = value.take(10)
    // Returns the leading yyyy-MM-dd part only when it matches that pattern. It returns empty for
    // a year starting with 9999, for any value containing "infinity", and for a blank value.
    return if (day.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) && !day.startsWith("9999") && "infinity" !in value) day else ""
}

/**
 * Lines come in a fixed order: the professional line first, then subscription, ticket and trial
 * sources, each only when that source object is present, joined with newlines.
 */
internal fun membershipSummaryText(membership: JSONObject): String {
    val sources = membership.optJSONObject("sources") ?: JSONObject()
    val lines = mutableListOf<String>()
    if (membership.optString("tier", "free") == "professional") {
        // subscriptionEnd is used first, then periodEnd; when neither gives a usable day, the
        // professional line has no expiry part.
        val serviceEnd = membership.optString("subscriptionEnd", "").ifBlank { membership.optString("periodEnd", "") }
        val day = dayOf(serviceEnd)
        lines += "专业套餐" + (if (day.isNotBlank()) " · 有效期至 $day" else "") + " · 维修数据库可直接查询"
    }
    sources.optJSONObject("subscription")?.let {
        // A remaining count missing from the source is shown as 0.
        lines += "套餐本期剩余工单 ${it.optInt("remaining", 0)} 张"
    }
    sources.optJSONObject("ticket")?.let {
        val day = dayOf(it.optString("periodEnd", ""))
        lines += "单次工单剩余 ${it.optInt("remaining", 0)} 张" +
            (if (day.isNotBlank()) "，须在 $day 前开始使用" else "")
    }
    sources.optJSONObject("trial")?.let {
        val day = dayOf(it.optString("periodEnd", ""))
        lines += "注册体验工单剩余 ${it.optInt("remaining", 0)} 张" +
            (if (day.isNotBlank()) "，须在 $day 前开始使用" else "")
    }
    // The fallback is used only when no line was produced, meaning not professional and no
    // sources. For example, with no sources and workOrderUnits.remaining 2, it gives two lines:
    // not a member, then 2 usable work orders.
    if (lines.isEmpty()) {
        val units = membership.optJSONObject("workOrderUnits") ?: JSONObject()
        lines += "当前未开通专业会员"
        if (units.optInt("remaining", 0) > 0)
            lines += "可用专业维修工单 ${units.optInt("remaining", 0)} 张"
    }
    return lines.joinToString("\n")
}

internal fun paymentProductLabel(product: JSONObject): String {
    // priceMinor is in hundredths. For example, 1990 becomes 19.90, giving ¥19.90.
    val priceText = String.format("%.2f", product.optInt("priceMinor") / 100.0)
    val price = "¥$priceText"
    val quota = product.optInt("professionalCaseQuota", 0)
    val totalDays = product.optInt("membershipDays", 0)
    val name = product.optString("name")
    // Ticket products show a one-off quota and a start window instead of a per-period breakdown.
    if (product.optString("kind") == "ticket") {
        return "$name · $price · $quota 张工单（$totalDays 天内开始使用）"
    }
    // A count of 0 or less is raised to 1, so the division below never divides by zero.
    val periods = product.optInt("quotaPeriodCount", 1).coerceAtLeast(1)
    val quotaText = if (periods > 1) {
        // Integer division drops the remainder. For example, 365 days over 12 periods with quota
        // 10 gives "每 30 天 10 张 × 12 期".
        val daysPerPeriod = totalDays / periods
        "每 $daysPerPeriod 天 $quota 张 × $periods 期"
    } else "$quota 张工单"
    return "$name · $price / $totalDays 天 · $quotaText"
}

/**
 * Renders the free-tier text, then either a loading or unavailable message or the catalog offers,
 * the signup trial text and a collapsible details list.
 */
@Composable
internal fun MembershipPricingGuide(catalog: JSONObject?, unavailable: Boolean) {
    // Remembered locally, so the details start collapsed each time this composable enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("会员与专业工单", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text("基础维护永久免费", style = MaterialTheme.typography.titleMedium)
            Text("免费版：Windows / Android 基础检测与维护、本地工具和基础智能分析。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
            if (catalog == null) {
                Spacer(Modifier.height(8.dp))
                // unavailable picks between the failure text and the loading text; no prices are
                // shown until a catalog exists.
                Text(if (unavailable) "会员方案暂时无法读取，请联网后重新打开设置。这里不展示未经服务器确认的价格。"
                     else "正在读取会员方案…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, lineHeight = 16.sp)
                // Returns from the Column content only, so the offers, trial and details below are
                // skipped.
                return@Column
            }
            val offers = catalog.optJSONArray("offers")
            repeat(offers?.length() ?: 0) { index ->
                val offer = offers!!.optJSONObject(index) ?: return@repeat
                Spacer(Modifier.height(8.dp))
                Text("${offer.optString("name")}　${offer.optString("priceLabel")}",
                    style = MaterialTheme.typography.titleSmall)
                // isNull also rules out an explicit JSON null, so only real limit text gets the
                // trailing full stop.
                val limit = if (offer.optString("purchaseLimit").isNotBlank() && !offer.isNull("purchaseLimit"))
                    offer.optString("purchaseLimit") + "。" else ""
                Text("${offer.optString("workOrderTickets")}；${offer.optString("databaseAccess")}。$limit",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
            }
            // A missing signupTrial object or text gives an empty string, and then no trial line
            // is drawn.
            val trial = catalog.optJSONObject("signupTrial")?.optString("text").orEmpty()
            if (trial.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(trial, color = MaterialTheme.colorScheme.tertiary, fontSize = 11.sp, lineHeight = 16.sp)
            }
            TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                Text(if (expanded) "收起详情" else "查看详情")
            }
            // Everything below is built only when the details are expanded.
            if (!expanded) return@Column
            val terms = catalog.optJSONObject("serviceTerms") ?: JSONObject()
            val database = catalog.optJSONObject("databaseFairUse") ?: JSONObject()
            // Order: work-order rules, database summary, each excluded item prefixed with 不包括,
            // four service terms, then payment rules. Blank entries are dropped and each remaining
            // one becomes a bullet line.
            val text = buildList {
                addAll(catalog.optJSONArray("workOrderRules").strings())
                add(database.optString("summary")); addAll(database.optJSONArray("excluded").strings().map { "不包括：$it" })
                add(terms.optString("effective")); add(terms.optString("autoRenew"))
                add(terms.optString("clients")); add(terms.optString("accountScope"))
                addAll(catalog.optJSONArray("paymentRules").strings())
            }.filter(String::isNotBlank).joinToString("\n") { "• $it" }
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
        }
    }
}
