package com.zalrinix.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrinix.android.R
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
    var authMode by remember { mutableStateOf("login") } // login | register | reset
    var account by remember { mutableStateOf("") }       // 登录账号 / 注册或找回邮箱
    var password by remember { mutableStateOf("") }
    var confirmPw by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }          // 邮箱验证码
    var codeCooldown by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on codeCooldown, so each decrement restarts the effect, giving a one-second countdown,
    // for example 60, 59, … 0. At 0 nothing is scheduled and the send button is enabled again.
    LaunchedEffect(codeCooldown) { if (codeCooldown > 0) { delay(1000); codeCooldown-- } }
    var loggedUser by remember { mutableStateOf(AuthManager.getUserName()) }
    var registrationEnabled by remember { mutableStateOf<Boolean?>(null) }
    var isLoggedIn by remember { mutableStateOf(AuthManager.isLoggedIn()) }
    var isPro by remember { mutableStateOf(false) }
    var proRemaining by remember { mutableStateOf("") }
    var authStatus by remember { mutableStateOf("") }
    var products by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var appPayProvider by remember { mutableStateOf("") } // "alipay" | "wechat" | ""
    var aiProviders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var activeProvider by remember { mutableStateOf(AuthManager.getAiProvider()) }
    var paymentNotice by remember { mutableStateOf("") }
    var pendingOrderId by remember { mutableStateOf("") }
    var paymentPollMsg by remember { mutableStateOf("") }
    var pricing by remember { mutableStateOf<JSONObject?>(null) }
    var pricingUnavailable by remember { mutableStateOf(false) }
    var activeLegalDoc by remember { mutableStateOf<ComplianceManager.Document?>(null) }
    var withdrawConfirm by remember { mutableStateOf(false) }
    var closeConfirm by remember { mutableStateOf(false) }
    var closePassword by remember { mutableStateOf("") }
    // All network work runs on plain daemon threads; results are posted through this main-looper
    // handler so Compose state is written on the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // 会员/工单方案未登录时也读取。
    LaunchedEffect(Unit) {
        Thread {
            // Any exception becomes an ok=false object, so the guide moves to its unavailable text
            // instead of waiting forever.
            val r = runCatching { AuthManager.fetchPricingCatalog(ctx) }.getOrDefault(JSONObject().put("ok", false))
            val catalog = r.optJSONObject("catalog")
            // Ready needs ok=true and at least one offer. An empty offers array is treated like a
            // failed fetch, so no price is shown.
            val ready = r.optBoolean("ok") && (catalog?.optJSONArray("offers")?.length() ?: 0) > 0
            handler.post { pricing = if (ready) catalog else null; pricingUnavailable = !ready }
        }.apply { isDaemon = true }.start()
    }
    // 注册开关：后台未确认开放注册时退回登录页。
    LaunchedEffect(Unit) {
        Thread {
            val enabled = AuthManager.registrationEnabled(ctx)
            handler.post {
                registrationEnabled = enabled
                // A null (unknown) or false answer both push the user off the register tab. The
                // tab itself stays visible while the answer is null.
                if (enabled != true && authMode == "register") authMode = "login"
            }
        }.apply { isDaemon = true }.start()
    }
    // Keyed on isLoggedIn, so these fetches run again after each login. While logged out they are
    // skipped.
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) return@LaunchedEffect
        // 会员与额度从后台读取
        Thread {
            val me = runCatching { AuthManager.fetchMe(ctx) }
                .getOrElse { JSONObject().put("ok", false).put("message", it.message ?: "请求失败") }
            handler.post {
                if (me.optBoolean("ok")) {
                    val membership = me.optJSONObject("membership") ?: JSONObject()
                    // Keeps the name already shown when AuthManager has none stored.
                    loggedUser = AuthManager.getUserName() ?: loggedUser
                    isPro = membership.optString("tier", "free") == "professional"
                    proRemaining = membershipSummaryText(membership)
                    viewModel.refreshCredit()
                } else {
                    val msg = me.optString("message", "")
                    // Only a message mentioning not logged in or expiry, or status 401, logs the
                    // user out locally. Any other failure keeps the session and shows the gateway
                    // note.
                    if (msg.contains("未登录") || msg.contains("失效") ||
                        me.optInt("status", 0) == 401) {
                        isLoggedIn = false; loggedUser = null; proRemaining = ""
                        authStatus = "登录已失效，请重新登录"
                    } else {
                        proRemaining = "额度查询失败（网关不可达）"
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        // Payment options load independently of membership and AI providers; each thread posts its
        // own results.
        Thread {
            val data = runCatching { AuthManager.fetchPaymentProducts(ctx) }
                .getOrDefault(JSONObject().put("ok", false))
            val paymentProducts = data.optJSONArray("products")
            val loadedProducts = if (data.optBoolean("ok") && paymentProducts != null)
                (0 until paymentProducts.length()).mapNotNull { paymentProducts.optJSONObject(it) } else emptyList()
            val methods = data.optJSONArray("appPayments")
            // With no appPayments list, WeChat is assumed unless appPay.enabled is explicitly
            // false. A missing enabled flag counts as enabled.
            var provider = "wechat"
            var notice = ""
            if (methods != null) {
                val payments = (0 until methods.length()).mapNotNull { methods.optJSONObject(it) }
                // List order sets priority: Alipay wins when both providers are enabled. Blank
                // means no enabled provider.
                provider = listOf("alipay", "wechat").firstOrNull { id ->
                    payments.any { it.optString("provider") == id && it.optBoolean("enabled") }
                } ?: ""
                if (provider.isBlank()) notice = "Android 端暂未开通支付；可在电脑端网页或 Windows 桌面端购买"
            } else {
                // optBoolean defaults to true, so appPay counts as disabled only when enabled is
                // present and false.
                val disabled = data.optJSONObject("appPay")?.let { !it.optBoolean("enabled", true) } == true
                if (disabled) provider = ""
                if (disabled) notice = data.optJSONObject("appPay")?.optString("message", "Android 端暂未开通微信支付") ?: ""
            }
            handler.post {
                appPayProvider = provider
                // Without a provider no products are kept, so no purchase buttons appear even if
                // products loaded.
                products = if (provider.isBlank()) emptyList() else loadedProducts
                paymentNotice = notice
            }
        }.apply { isDaemon = true }.start()
        Thread {
            val data = runCatching { AuthManager.fetchAiProviders(ctx) }
                .getOrDefault(JSONObject().put("ok", false))
            val providers = data.optJSONArray("providers")
            val loaded = if (data.optBoolean("ok") && providers != null) {
                (0 until providers.length()).mapNotNull { providers.optJSONObject(it) }
            } else emptyList()
            handler.post {
                aiProviders = loaded
                val remembered = AuthManager.getAiProvider()
                // Clears only when the fetched list is non-empty and lacks the remembered id. An
                // empty or failed fetch keeps the local choice.
                if (loaded.isNotEmpty() && remembered != null && loaded.none { it.optString("id") == remembered }) {
                    // 本机记住的介质已不在后台列表中时清除选择。
                    AuthManager.setAiProvider(ctx, null)
                    activeProvider = null
                }
            }
        }.apply { isDaemon = true }.start()
    }
    LaunchedEffect(pendingOrderId) {
        if (pendingOrderId.isBlank()) return@LaunchedEffect
        // Polls every 2.5 s for at most 120 rounds, so about 300 s (5 minutes) before giving up
        // with the "still pending" message.
        repeat(120) {
            delay(2500)
            val o = withContext(Dispatchers.IO) { orderStatus(ctx, pendingOrderId) }
            val st = o.optString("status", "pending")
            // A "paid" status alone keeps polling; membership is refreshed only once the server
            // also reports entitlementApplied.
            if (st == "paid" && o.optBoolean("entitlementApplied")) {
                paymentPollMsg = "✅ 支付成功，会员与额度已由服务器更新"
                val m = withContext(Dispatchers.IO) { currentMembership(ctx) }
                val membership = m.optJSONObject("membership") ?: JSONObject()
                isPro = membership.optString("tier", "free") == "professional"
                proRemaining = membershipSummaryText(membership)
                viewModel.refreshCredit()
                // Clearing pendingOrderId changes this effect's key, which cancels this run; the
                // return right after keeps the loop from continuing meanwhile.
                pendingOrderId = ""
                return@LaunchedEffect
            }
            if (st in listOf("closed", "expired", "failed", "refunded")) {
                paymentPollMsg = "订单状态：$st"; pendingOrderId = ""; return@LaunchedEffect
            }
        }
        paymentPollMsg = "订单仍待支付，可稍后重新打开设置查看会员状态"; pendingOrderId = ""
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text(stringResource(R.string.settings_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // 账号登录
                Text(stringResource(R.string.section_account), color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (isLoggedIn) {
                    Text(stringResource(R.string.logged_in_as, loggedUser ?: ""), color = Ok, fontSize = 14.sp)
                    if (proRemaining.isNotEmpty()) {
                        Text(proRemaining, color = if (isPro) Ok else Muted, fontSize = 12.sp)
                    }
                    if (appPayProvider.isNotBlank()) {
                        // Only products of the selected provider are offered; an empty match shows
                        // the "no plan yet" text.
                        val methods = products.filter { it.optString("provider") == appPayProvider }
                        if (methods.isEmpty()) {
                            Text("当前支付方式暂未发布方案，请稍后刷新。", color = Muted, fontSize = 12.sp)
                        } else methods.forEach { product ->
                            Button(onClick = {
                                val productId = product.optString("id")
                                if (busy || productId.isBlank()) return@Button
                                busy = true; authStatus = ""; paymentPollMsg = ""
                                Thread {
                                    val resp = createPaymentOrder(ctx, productId)
                                    val order = resp.optJSONObject("order")
                                    // payUrl and orderId are read from the top level first, then
                                    // from the nested order object.
                                    val payUrl = resp.optString("payUrl", order?.optString("payUrl").orEmpty())
                                    val orderId = resp.optString("orderId", order?.optString("orderId").orEmpty())
                                    handler.post {
                                        busy = false
                                        if (resp.optBoolean("ok") && payUrl.isNotBlank()) {
                                            // Setting a non-blank order id starts the polling
                                            // effect above. Membership is changed only by that
                                            // poll, never by opening the link.
                                            pendingOrderId = orderId
                                            openExternal(ctx, payUrl)
                                            authStatus = "已打开支付，请完成付款；服务器确认前不会提高会员额度。"
                                        } else authStatus = resp.optString("message", "支付下单失败")
                                    }
                                }.apply { isDaemon = true }.start()
                            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                                Text("${if (appPayProvider == "alipay") "支付宝" else "微信支付"} · ${paymentProductLabel(product)}")
                            }
                        }
                        if (paymentPollMsg.isNotEmpty()) Text(paymentPollMsg, color = Muted, fontSize = 12.sp)
                    } else if (paymentNotice.isNotEmpty()) {
                        Text(paymentNotice, color = Muted, fontSize = 12.sp)
                    } else {
                        // Shown when no payment provider is set and the server gave no notice.
                        Text(stringResource(R.string.login_fail), color = Muted, fontSize = 12.sp)
                    }
                    MembershipPricingGuide(pricing, pricingUnavailable)
                    if (aiProviders.isNotEmpty()) {
                        // This state lives inside the branch, so it resets whenever the provider
                        // list becomes empty.
                        var aiExpanded by remember { mutableStateOf(false) }
                        val active = aiProviders.firstOrNull { it.optString("id") == activeProvider }
                        Spacer(Modifier.height(8.dp))
                        Text("对话助手介质", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        val itemColors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = MaterialTheme.colorScheme.onSurface,
                            disabledBorderColor = Muted
                        )
                        // A disabled read-only field is used as a display; the custom colors keep
                        // its text and border readable in the disabled state.
                        OutlinedTextField(
                            value = active?.optString("description") ?: "使用系统内置分析能力；外部密钥不可用时自动回退到这里。",
                            onValueChange = {}, readOnly = true, enabled = false,
                            label = { Text(active?.optString("name") ?: "系统内置分析器") },
                            trailingIcon = {
                                TextButton(onClick = { aiExpanded = true }) {
                                    Text(if (busy) "请稍候" else "更换", fontSize = 12.sp)
                                }
                            },
                            colors = itemColors,
                            modifier = Modifier.fillMaxWidth()
                        )
                        DropdownMenu(expanded = aiExpanded, onDismissRequest = { aiExpanded = false }) {
                            DropdownMenuItem(
                                text = { Text("系统内置分析器", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                onClick = {
                                    aiExpanded = false; busy = true
                                    Thread {
                                        // An empty id selects the built-in analyzer. The local
                                        // choice changes only after the server accepts it.
                                        val r = runCatching { setAiProvider(ctx, "") }
                                            .getOrDefault(JSONObject().put("ok", false).put("message", "设置失败"))
                                        handler.post {
                                            busy = false
                                            if (r.optBoolean("ok")) { AuthManager.setAiProvider(ctx, ""); activeProvider = "" }
                                            authStatus = if (r.optBoolean("ok")) "" else r.optString("message", "设置失败")
                                        }
                                    }.apply { isDaemon = true }.start()
                                }
                            )
                            aiProviders.forEach { p ->
                                val id = p.optString("id"); val disabled = !p.optBoolean("enabled")
                                // 不可用的介质以后台状态作为标注显示。
                                val note = p.optString("status").ifBlank { "密钥不可用" }
                                DropdownMenuItem(
                                    enabled = !disabled,
                                    text = {
                                        Text(
                                            if (disabled) "${p.optString("name")}（$note）" else p.optString("name"),
                                            maxLines = 1, overflow = TextOverflow.Ellipsis
                                        )
                                    },
                                    onClick = {
                                        aiExpanded = false; busy = true
                                        Thread {
                                            val r = runCatching { setAiProvider(ctx, id) }
                                                .getOrDefault(JSONObject().put("ok", false).put("message", "设置失败"))
                                            handler.post {
                                                busy = false
                                                // Local storage and the shown selection follow the
                                                // server: on failure the previous provider stays and
                                                // the message is shown.
                                                if (r.optBoolean("ok")) { AuthManager.setAiProvider(ctx, id); activeProvider = id }
                                                authStatus = if (r.optBoolean("ok")) "" else r.optString("message", "设置失败")
                                            }
                                        }.apply { isDaemon = true }.start()
                                    }
                                )
                            }
                        }
                    }
                    TextButton(onClick = { authStatus = ""; withdrawConfirm = true },
                        modifier = Modifier.fillMaxWidth()) { Text("撤回授权并退出", color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { authStatus = ""; closeConfirm = true },
                        modifier = Modifier.fillMaxWidth()) { Text("注销账号", color = MaterialTheme.colorScheme.error) }
                } else {
                    Row {
                        TextButton(onClick = { authMode = "login"; authStatus = "" }) { Text("登录", color = if (authMode == "login") Accent else Muted) }
                        // The register tab is hidden only when registration is known to be off; it
                        // shows while the state is still unknown.
                        if (registrationEnabled != false) {
                            TextButton(onClick = { authMode = "register"; authStatus = ""; busy = false }) { Text("注册", color = if (authMode == "register") Accent else Muted) }
                        }
                        // Reset needs an email, so a non-email account typed for login, such as a
                        // phone number, is cleared when switching here.
                        TextButton(onClick = { authMode = "reset"; authStatus = ""; busy = false; if (!account.contains("@")) account = "" }) { Text("找回密码", color = if (authMode == "reset") Accent else Muted) }
                    }
                    if (registrationEnabled == false && authMode == "login")
                        Text("新账号注册已暂停；登录不受影响", color = Muted, fontSize = 11.sp)
                    when (authMode) {
                        "register" -> {
                            OutlinedTextField(account, { it -> account = it }, label = { Text("邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(password, { it -> password = it }, label = { Text("密码（至少8位且包含字母和数字）") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(confirmPw, { it -> confirmPw = it }, label = { Text("确认密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(code, { it -> code = it }, label = { Text("邮箱验证码") }, singleLine = true, modifier = Modifier.weight(1f))
                                Spacer(Modifier.width(6.dp))
                                // The guard repeats the enabled check and also refuses accounts
                                // without "@".
                                Button(onClick = {
                                    if (busy || codeCooldown > 0 || !account.contains("@")) return@Button
                                    busy = true; authStatus = "正在发送验证码..."
                                    Thread { val r = runCatching { sendRegisterCode(account) }.getOrDefault(JSONObject().put("ok", false).put("message", "网关不可达"))
                                        handler.post { busy = false
                                            // The 60-second cooldown starts only after a
                                            // successful send. Failures can be retried at once.
                                            if (r.optBoolean("ok")) { codeCooldown = 60; authStatus = "⏳ 验证码已发送至邮箱，请查收" } else authStatus = r.optString("message", "发送失败") } }.apply { isDaemon = true }.start()
                                }, enabled = !busy && codeCooldown == 0) { Text(if (codeCooldown > 0) "${codeCooldown}s" else "发送验证码", fontSize = 12.sp) }
                            }
                        }
                        "reset" -> {
                            OutlinedTextField(account, { it -> account = it }, label = { Text("注册邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(password, { it -> password = it }, label = { Text("新密码（至少8位且包含字母和数字）") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(confirmPw, { it -> confirmPw = it }, label = { Text("确认新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(code, { it -> code = it }, label = { Text("邮箱验证码") }, singleLine = true, modifier = Modifier.weight(1f))
                                Spacer(Modifier.width(6.dp))
                                Button(onClick = {
                                    if (busy || codeCooldown > 0 || !account.contains("@")) return@Button
                                    busy = true; authStatus = "正在发送验证码..."
                                    Thread { val r = runCatching { sendResetCode(account) }.getOrDefault(JSONObject().put("ok", false).put("message", "网关不可达"))
                                        handler.post { busy = false
                                            if (r.optBoolean("ok")) { codeCooldown = 60; authStatus = "⏳ 验证码已发送至邮箱，请查收" } else authStatus = r.optString("message", "发送失败") } }.apply { isDaemon = true }.start()
                                }, enabled = !busy && codeCooldown == 0) { Text(if (codeCooldown > 0) "${codeCooldown}s" else "发送验证码", fontSize = 12.sp) }
                            }
                        }
                        else -> {
                            OutlinedTextField(account, { it -> account = it }, label = { Text("邮箱或手机号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(password, { it -> password = it }, label = { Text(stringResource(R.string.account_password)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = {
                        busy = true; authStatus = ""
                        // 网络请求放子线程执行，结果回到主线程处理。
                        Thread {
                            // Any exception from the request becomes ok=false with a gateway
                            // message, so busy is always cleared in the post below.
                            val r = runCatching {
                                when (authMode) {
                                    "register" -> register(ctx, account, password, confirmPw, code)
                                    "reset" -> resetPassword(account, password, confirmPw, code)
                                    else -> login(ctx, account, password)
                                }
                            }.getOrDefault(JSONObject().put("ok", false).put("message", "网关不可达"))
                            handler.post {
                                busy = false
                                val ok = r.optBoolean("ok")
                                val msg = r.optString("message", "")
                                when (authMode) {
                                    "register" -> if (ok) {
                                        // 注册成功后自动登录
                                        AuthManager.saveLogin(ctx, account, password, r.optString("access_token", ""))
                                        // A successful registration proves registration is open,
                                        // so the flag is set to true before showing the logged-in
                                        // view.
                                        registrationEnabled = true; isLoggedIn = true; loggedUser = account; authStatus = msg
                                    } else authStatus = msg
                                    "reset" -> if (ok) {
                                        // After a reset only the secrets are cleared; the email
                                        // stays so the user can log in right away.
                                        authMode = "login"; password = ""; confirmPw = ""; code = ""; authStatus = msg
                                    } else authStatus = msg
                                    else -> if (ok) { AuthManager.saveLogin(ctx, account, password, r.optString("access_token", "")); isLoggedIn = true; loggedUser = account; authStatus = "" }
                                            else authStatus = msg
                                }
                            }
                        }.apply { isDaemon = true }.start()
                    }, enabled = !busy) {
                        Text(when (authMode) {
                            "register" -> stringResource(R.string.register_btn)
                            "reset" -> stringResource(R.string.reset_btn)
                            else -> stringResource(R.string.login_btn)
                        })
                    }
                }
                // One status line serves both the logged-in and logged-out views; actions clear it
                // before starting.
                if (authStatus.isNotEmpty()) Text(authStatus, color = Muted, fontSize = 12.sp)
                // AI 提供方说明
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.section_ai), color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.section_ai_hint), color = Muted, fontSize = 12.sp)

                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.section_legal), color = Accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.adcc_notice), color = Muted, fontSize = 11.sp)
                Text(stringResource(R.string.disclaimer_brief), color = Muted, fontSize = 12.sp)
                Row {
                    TextButton(onClick = { activeLegalDoc = ComplianceManager.Document.USER_AGREEMENT }) { Text(stringResource(R.string.agreement)) }
                    TextButton(onClick = { activeLegalDoc = ComplianceManager.Document.PRIVACY_POLICY }) { Text(stringResource(R.string.privacy)) }
                    TextButton(onClick = { activeLegalDoc = ComplianceManager.Document.DISCLAIMER }) { Text(stringResource(R.string.disclaimer)) }
                }
            }
        }
    )
    // The legal document dialog is drawn on top of the settings dialog and closes back to it.
    activeLegalDoc?.let { LegalDocumentDialog(it, onDismiss = { activeLegalDoc = null }) }
    // Withdrawal has its own confirmation step; nothing is sent until the user confirms.
    if (withdrawConfirm) AlertDialog(onDismissRequest = { withdrawConfirm = false }, confirmButton = {
        TextButton(onClick = {
            withdrawConfirm = false; authStatus = "正在撤回同意..."
            Thread {
                val r = AuthManager.withdrawConsent(ctx)
                // The caller's callback runs only on success; a failure keeps the dialog open and
                // shows the message.
                handler.post { if (r.optBoolean("ok")) onConsentWithdrawn() else authStatus = "❌ ${r.optString("message", "撤回失败")}" }
            }.apply { isDaemon = true }.start()
        }) { Text("确定") }
    }, dismissButton = { TextButton({ withdrawConfirm = false }) { Text("取消") } },
        title = { Text("撤回授权") },
        text = {
            Text("将立即退出本机账号，并尝试登记撤回网络、生物识别、WebView Cookie 与存储授权。身份核对、订单、法定保留或未完成退款相关记录不会因撤回授权被销毁。")
        })
    // The confirm button stays disabled until a password is typed. The password is copied and the
    // field cleared before the request thread starts.
    if (closeConfirm) AlertDialog(onDismissRequest = { closeConfirm = false }, confirmButton = {
        TextButton(onClick = {
            val pw = closePassword; closeConfirm = false; closePassword = ""
            authStatus = "正在注销账号..."
            Thread {
                val r = AuthManager.deleteAccount(ctx, pw)
                // On success the same withdrawal callback is used as for consent withdrawal.
                handler.post { if (r.optBoolean("ok")) onConsentWithdrawn() else authStatus = "❌ ${r.optString("message", "注销失败")}" }
            }.apply { isDaemon = true }.start()
        }, enabled = closePassword.isNotBlank()) { Text("确认注销") }
    }, dismissButton = { TextButton({ closeConfirm = false }) { Text("取消") } },
        title = { Text("注销账号") },
        text = {
            Column {
                Text("账号及其工单等关联数据将被永久删除且无法恢复，本机保存的本账号对话记录也会一并删除。请输入当前密码确认。")
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(closePassword, { closePassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("请输入密码确认") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
            }
        })
}

/**
 * A null array gives an empty list, and blank entries are dropped.
 */
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else
    (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

/** 紧凑展示后台原始时间中的日期；服务器无限期等占位值不作为真实到期日展示。 */
private fun dayOf(value: String): String {
    // Keeps only the leading yyyy-MM-dd part of a timestamp. Anything else, a year 9999, or a
    // value containing "infinity" yields "", so no expiry date is printed.
    val day = value.take(10)
    return if (day.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) && !day.startsWith("9999") && "infinity" !in value) day else ""
}

internal fun membershipSummaryText(membership: JSONObject): String {
    val sources = membership.optJSONObject("sources") ?: JSONObject()
    val lines = mutableListOf<String>()
    if (membership.optString("tier", "free") == "professional") {
        // subscriptionEnd takes priority; periodEnd is used only when it is blank.
        val serviceEnd = membership.optString("subscriptionEnd", "").ifBlank { membership.optString("periodEnd", "") }
        val day = dayOf(serviceEnd)
        lines += "专业套餐" + (if (day.isNotBlank()) " · 有效期至 $day" else "") + " · 维修数据库可直接查询"
    }
    sources.optJSONObject("subscription")?.let {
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
    // The fallback text appears only when no tier or source line was produced; the unit count is
    // added only when above 0.
    if (lines.isEmpty()) {
        val units = membership.optJSONObject("workOrderUnits") ?: JSONObject()
        lines += "当前未开通专业会员"
        if (units.optInt("remaining", 0) > 0)
            lines += "可用专业维修工单 ${units.optInt("remaining", 0)} 张"
    }
    return lines.joinToString("\n")
}

internal fun paymentProductLabel(product: JSONObject): String {
    // priceMinor is in hundredths, for example 1990 → "19.90" → "¥19.90". The decimal separator
    // follows the default locale.
    val priceText = String.format("%.2f", product.optInt("priceMinor") / 100.0)
    val price = "¥$priceText"
    val quota = product.optInt("professionalCaseQuota", 0)
    val totalDays = product.optInt("membershipDays", 0)
    val name = product.optString("name")
    // Ticket products skip the period breakdown; their days are the window to start using the
    // tickets.
    if (product.optString("kind") == "ticket") {
        return "$name · $price · $quota 张工单（$totalDays 天内开始使用）"
    }
    // Periods are at least 1. For example, 365 days in 12 periods gives 30 days each by integer
    // division, shown as quota per period × 12.
    val periods = product.optInt("quotaPeriodCount", 1).coerceAtLeast(1)
    val quotaText = if (periods > 1) {
        val daysPerPeriod = totalDays / periods
        "每 $daysPerPeriod 天 $quota 张 × $periods 期"
    } else "$quota 张工单"
    return "$name · $price / $totalDays 天 · $quotaText"
}

@Composable
private fun MembershipPricingGuide(catalog: JSONObject?, unavailable: Boolean) {
    // The expanded state is local to the guide, so it resets when the guide leaves composition.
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
            // Until a catalog arrives, only the loading or unavailable text is shown; no prices
            // are ever shown without a server catalog.
            if (catalog == null) {
                Spacer(Modifier.height(8.dp))
                Text(if (unavailable) "会员方案暂时无法读取，请联网后重新打开设置。这里不展示未经服务器确认的价格。"
                     else "正在读取会员方案…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, lineHeight = 16.sp)
                return@Column
            }
            val offers = catalog.optJSONArray("offers")
            // When offers is null the count is 0 and the body never runs, so the !! below is
            // reached only with a non-null array.
            repeat(offers?.length() ?: 0) { index ->
                val offer = offers!!.optJSONObject(index) ?: return@repeat
                Spacer(Modifier.height(8.dp))
                Text("${offer.optString("name")}　${offer.optString("priceLabel")}",
                    style = MaterialTheme.typography.titleSmall)
                // The isNull check is needed because optString turns a JSON null into the text
                // "null", which would otherwise be shown as a limit.
                val limit = if (offer.optString("purchaseLimit").isNotBlank() && !offer.isNull("purchaseLimit"))
                    offer.optString("purchaseLimit") + "。" else ""
                Text("${offer.optString("workOrderTickets")}；${offer.optString("databaseAccess")}。$limit",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp)
            }
            val trial = catalog.optJSONObject("signupTrial")?.optString("text").orEmpty()
            if (trial.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(trial, color = MaterialTheme.colorScheme.tertiary, fontSize = 11.sp, lineHeight = 16.sp)
            }
            TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                Text(if (expanded) "收起详情" else "查看详情")
            }
            // Details are built only when expanded.
            if (!expanded) return@Column
            val terms = catalog.optJSONObject("serviceTerms") ?: JSONObject()
            val database = catalog.optJSONObject("databaseFairUse") ?: JSONObject()
            // Order of the detail list: work-order rules, database summary and exclusions, service
            // terms, then payment rules. Blank items are removed before joining.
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
