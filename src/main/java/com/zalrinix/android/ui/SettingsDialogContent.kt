/*
 * Renders the body of the settings panel. It shows either a login/register form or, for a
 * signed-in user, the account chip, logout, credit, AI provider picker and paid products, followed
 * by the pricing guide, the privacy and account actions and an ADB safety notice. All state comes
 * in as caller-owned MutableState objects, read in invoke() through property delegates. Network
 * work (code requests, login, logout, payment orders, mock payment, export) runs on daemon
 * threads, and each thread posts its result through mainHandler, where the shared state is
 * written. runAuthRequest is the login/register body run on such a thread via AuthRequestRunnable.
 */
package com.zalrinix.android.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.payment.AlipayPaymentManager
import com.zalrinix.android.payment.WechatPaymentManager
import org.json.JSONObject

/**
 * Every piece of state is a MutableState that the caller owns. Writes made here go straight back
 * to the caller, and reading a value during composition makes this UI recompose when the value
 * changes.
 */
internal class SettingsDialogContent(
    private val loggedInDelegate: MutableState<Boolean>,
    private val authModeDelegate: MutableState<String>,
    private val registrationEnabledDelegate: MutableState<Boolean?>,
    private val authStatusDelegate: MutableState<String>,
    private val authPhoneDelegate: MutableState<String>,
    private val authPasswordDelegate: MutableState<String>,
    private val authCodeDelegate: MutableState<String>,
    private val codeCooldownDelegate: MutableState<Int>,
    private val sendingCodeDelegate: MutableState<Boolean>,
    private val context: Context,
    private val mainHandler: Handler,
    private val authNameDelegate: MutableState<String>,
    private val loggingOutDelegate: MutableState<Boolean>,
    private val authBusyDelegate: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val loggedUserDelegate: MutableState<String?>,
    private val creditTextDelegate: MutableState<String>,
    private val aiProvidersDelegate: MutableState<List<JSONObject>>,
    private val aiProviderChoiceDelegate: MutableState<String?>,
    private val appPayNoticeDelegate: MutableState<String>,
    private val appPayProviderDelegate: MutableState<String>,
    private val paymentStatusDelegate: MutableState<String>,
    private val paymentOrderIdDelegate: MutableState<String>,
    private val paymentIsMockDelegate: MutableState<Boolean>,
    private val paymentProductsDelegate: MutableState<List<JSONObject>>,
    private val pendingPurchaseDelegate: MutableState<JSONObject?>,
    private val isProfessionalDelegate: MutableState<Boolean>,
    private val pricingCatalogDelegate: MutableState<JSONObject?>,
    private val pricingUnavailableDelegate: MutableState<Boolean>,
    private val legalDocumentDelegate: MutableState<ComplianceManager.Document?>,
    private val showWithdrawConfirmDelegate: MutableState<Boolean>,
    private val showDeleteConfirmDelegate: MutableState<Boolean>,
) {
    // Reads every delegate during composition, so any change to one of them, whether from this UI
    // or from a posted thread result, redraws the panel.
    @Composable
    operator fun invoke() {
        // The var delegates read and write the caller's state. The seven declared with val
        // (registrationEnabled, aiProviders, appPayProvider, paymentProducts, isProfessional,
        // pricingCatalog, pricingUnavailable) are only read here.
        var loggedIn by loggedInDelegate
        var authMode by authModeDelegate
        val registrationEnabled by registrationEnabledDelegate
        var authStatus by authStatusDelegate
        var authPhone by authPhoneDelegate
        var authPassword by authPasswordDelegate
        var authCode by authCodeDelegate
        var codeCooldown by codeCooldownDelegate
        var sendingCode by sendingCodeDelegate
        var authName by authNameDelegate
        var loggingOut by loggingOutDelegate
        var authBusy by authBusyDelegate
        var loggedUser by loggedUserDelegate
        var creditText by creditTextDelegate
        val aiProviders by aiProvidersDelegate
        var aiProviderChoice by aiProviderChoiceDelegate
        var appPayNotice by appPayNoticeDelegate
        val appPayProvider by appPayProviderDelegate
        var paymentStatus by paymentStatusDelegate
        var paymentOrderId by paymentOrderIdDelegate
        var paymentIsMock by paymentIsMockDelegate
        val paymentProducts by paymentProductsDelegate
        var pendingPurchase by pendingPurchaseDelegate
        val isProfessional by isProfessionalDelegate
        val pricingCatalog by pricingCatalogDelegate
        val pricingUnavailable by pricingUnavailableDelegate
        var legalDocument by legalDocumentDelegate
        var showWithdrawConfirm by showWithdrawConfirmDelegate
        var showDeleteConfirm by showDeleteConfirmDelegate
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .fillMaxWidth(),
        ) {
            Text(
                "用户登录（与电脑端同步）",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            // The login form and the account view never show together. loggedIn picks one of them.
            if (!loggedIn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (authMode == "login") "登录" else "注册",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The toggle is shown only when registration is explicitly enabled, or when
                    // the user is already in register mode so they can get back to login. A null
                    // (unknown) registrationEnabled hides it in login mode.
                    if (registrationEnabled == true || authMode == "register") {
                        // Switching mode also clears the status line, so a message from the other
                        // mode does not stay on screen.
                        TextButton(
                            onClick = {
                                authMode = if (authMode == "login") "register" else "login"
                                authStatus = ""
                            },
                        ) {
                            Text(if (authMode == "login") "没有账号？去注册" else "已有账号？去登录")
                        }
                    }
                }
                // This notice appears only for an explicit false, never for null.
                if (registrationEnabled == false) {
                    Text(
                        "暂未开放自助注册，已有账号可直接登录。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // The phone is trimmed only when a request is sent. The field keeps the text
                // exactly as typed.
                OutlinedTextField(
                    value = authPhone,
                    onValueChange = { authPhone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Spacer(Modifier.height(6.dp))
                // PasswordVisualTransformation masks only what is drawn. The value in
                // authPasswordDelegate is the plain typed text.
                OutlinedTextField(
                    value = authPassword,
                    onValueChange = { authPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // The code and nickname fields appear only in register mode. In login mode the
                // button still copies them, but runAuthRequest does not pass them on.
                if (authMode == "register") {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = authCode,
                            onValueChange = { authCode = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("邮箱验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        Spacer(Modifier.width(8.dp))
                        // This composable only ever sets codeCooldown to 60. Nothing in this file
                        // counts it down, so the button stays disabled until some other code
                        // lowers it to 0.
                        TextButton(
                            onClick = {
                                sendingCode = true
                                authStatus = "发送中..."
                                Thread {
                                    // Any Throwable becomes an ok=false JSON object, so the
                                    // main-thread handler always gets a result and sendingCode is
                                    // always cleared.
                                    val sent = try {
                                        // The phone is read when the thread runs, not when the
                                        // button was tapped.
                                        AuthManager.requestRegisterCode(context, authPhone.trim())
                                    } catch (err: Throwable) {
                                        JSONObject().put("ok", false).put("message", err.message ?: "请求失败")
                                    }
                                    // Results are written back through mainHandler, so every state
                                    // change from this request happens on the handler's thread.
                                    mainHandler.post {
                                        // sendingCode is cleared first on every result, success or
                                        // failure.
                                        sendingCode = false
                                        // A result with no ok field counts as a failure.
                                        if (sent.optBoolean("ok", false)) {
                                            authStatus = sent.optString("message", "验证码已发送")
                                            codeCooldown = 60
                                        } else {
                                            authStatus = "❌ ${sent.optString("message", "获取验证码失败")}"
                                            // A too-soon rejection starts the same 60-second
                                            // cooldown as a success. Every other failure leaves
                                            // the button enabled for an immediate retry.
                                            if (sent.optString("code") == "REGISTER_CODE_TOO_SOON") {
                                                codeCooldown = 60
                                            }
                                        }
                                    }
                                }.apply { isDaemon = true }.start()
                            },
                            enabled = codeCooldown == 0 && !sendingCode,
                        ) {
                            // During the cooldown the button shows the seconds left, for example
                            // "60s". Otherwise it shows the request label.
                            Text(if (codeCooldown > 0) "${codeCooldown}s" else "获取验证码")
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = authName,
                        onValueChange = { authName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("昵称（选填）") },
                        singleLine = true,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Every input except the password is trimmed, and all of them are copied into
                // locals before the thread starts, so typing during the request does not change
                // what is sent.
                Button(
                    onClick = {
                        authBusy = true
                        authStatus = if (authMode == "login") "登录中..." else "注册中..."
                        val mode = authMode
                        val phone = authPhone.trim()
                        val password = authPassword
                        val code = authCode.trim()
                        val name = authName.trim()
                        Thread(
                            AuthRequestRunnable(
                                mode, context, phone, password, code, name, mainHandler, viewModel,
                                authBusyDelegate, authPasswordDelegate, loggedInDelegate, loggedUserDelegate, authStatusDelegate,
                            )
                        ).apply { isDaemon = true }.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loggingOut && !authBusy,
                ) {
                    // The label shows a busy text while authBusy is set, and otherwise names the
                    // current mode.
                    Text(if (authBusy) "请稍候..." else if (authMode == "login") "登录" else "注册")
                }
            } else {
                val userName = loggedUser
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            "已登录：$userName",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The local sign-out comes first. beginLogout runs on the tapping thread, then
                    // the login flag, the user and the credit text are cleared at once, so the
                    // form comes back without waiting for the server. The value returned by
                    // beginLogout is passed to the background logout call.
                    TextButton(
                        onClick = {
                            loggingOut = true
                            authStatus = "正在撤销服务端会话并退出..."
                            val pending = AuthManager.beginLogout(context)
                            loggedIn = false
                            loggedUser = null
                            creditText = ""
                            viewModel.refreshCredit()
                            Thread {
                                val result = AuthManager.logout(context, pending)
                                mainHandler.post {
                                    loggingOut = false
                                    // The status only reports whether the server revoked the
                                    // session. Local logout has already happened either way.
                                    authStatus = if (result.serverRevoked) {
                                        "✅ 已退出登录，服务端会话已撤销"
                                    } else {
                                        "⚠️ 已从本机退出，但服务端会话撤销未确认：${result.message}。请恢复网络后重新登录并再次退出，或联系管理员撤销会话。"
                                    }
                                }
                            }.apply { isDaemon = true }.start()
                        },
                        enabled = !loggingOut,
                    ) {
                        // Disabled while a logout is running. The label changes to show progress.
                        Text(if (loggingOut) "退出中" else "退出登录")
                    }
                }
                Spacer(Modifier.height(4.dp))
                // A blank creditText shows a placeholder instead of an empty line.
                Text(
                    if (creditText.isNotBlank()) creditText else "额度查询中...",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                // The provider picker appears only when there are at least two providers.
                if (aiProviders.size > 1) {
                    Text(
                        "AI 模型（两家都按工单额度计）",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    // An explicit choice wins. Otherwise the first provider flagged "default" is
                    // active. If none is flagged this is null, and no button is highlighted.
                    val activeProviderId = aiProviderChoice
                        ?: aiProviders.firstOrNull { it.optBoolean("default") }?.optString("id")
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Buttons follow the order of aiProviders. A provider with no id gets an
                        // empty providerId.
                        for (provider in aiProviders) {
                            val providerId = provider.optString("id")
                            // The name falls back to the id. For example,
                            // {"id":"x","default":true} shows as "x（默认）".
                            val providerName = provider.optString("name", providerId) +
                                if (provider.optBoolean("default")) "（默认）" else ""
                            // The choice is stored through AuthManager and in local state, so the
                            // highlight moves right away.
                            val onClick: () -> Unit = {
                                AuthManager.setAiProvider(context, providerId)
                                aiProviderChoice = providerId
                            }
                            // The active provider gets a filled button and the rest get outlined
                            // ones. Tapping any of them, the active one included, stores the
                            // choice again.
                            if (providerId == activeProviderId) {
                                Button(onClick = onClick) { Text(providerName) }
                            } else {
                                OutlinedButton(onClick = onClick) { Text(providerName) }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The notice line appears only when its text is non-blank.
                if (appPayNotice.isNotBlank()) {
                    Text(
                        appPayNotice,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Every provider value other than "alipay" is labelled and handled as WeChat.
                val payLabel = if (appPayProvider == "alipay") "支付宝" else "微信"
                // Called only from the confirm button below. appPayProvider is copied before the
                // thread starts, so the order uses the provider that was set when the purchase was
                // confirmed, and payLabel is captured the same way.
                val startPurchase: (JSONObject) -> Unit = { product ->
                    paymentStatus = "正在创建${payLabel}支付订单…"
                    val provider = appPayProvider
                    Thread {
                        val outcome = try {
                            AuthManager.createPaymentOrder(context, product.optString("id"), provider)
                        } catch (err: Throwable) {
                            JSONObject().put("ok", false).put("message", err.message ?: "创建订单失败")
                        }
                        // The whole outcome is handled through mainHandler, so every payment state
                        // write below happens on that handler's thread.
                        mainHandler.post {
                            when {
                                // A failed create writes only the status text. paymentOrderId and
                                // paymentIsMock keep their earlier values.
                                !outcome.optBoolean("ok", false) -> {
                                    paymentStatus = "❌ ${outcome.optString("message", "创建订单失败")}"
                                }
                                else -> {
                                    // With no payment object, mock is false and type is empty, so
                                    // flow goes to the WeChat branch.
                                    val payment = outcome.optJSONObject("payment") ?: JSONObject()
                                    // A non-blank order id disables every product button until it
                                    // is cleared.
                                    paymentOrderId = outcome.optString("id")
                                    // paymentIsMock is written to shared state, which is what
                                    // makes the mock-payment button further down appear.
                                    paymentIsMock = payment.optBoolean("mock", false)
                                    // The mock check comes first, so a mock order never reaches
                                    // either payment manager, whatever its type says.
                                    when {
                                        paymentIsMock -> {
                                            paymentStatus = "开发模拟订单已创建；不会调用$payLabel"
                                        }
                                        payment.optString("type") == "alipay_app" -> {
                                            paymentStatus = "正在拉起支付宝…"
                                            // The id is captured so a late Alipay result clears
                                            // paymentOrderId only if no other order has replaced
                                            // it.
                                            val orderId = paymentOrderId
                                            // The Alipay pay call runs on its own daemon thread,
                                            // and its result is posted back through mainHandler.
                                            Thread {
                                                val result = AlipayPaymentManager.pay(context, payment.optString("orderString"))
                                                mainHandler.post {
                                                    // On success the status is the string Alipay
                                                    // returned. On failure it is the error message.
                                                    paymentStatus = result.getOrElse {
                                                        "❌ ${it.message ?: "支付宝未能拉起"}"
                                                    }
                                                    // The order id is released when the pay call fails,
                                                    // or when its result equals the hint for code
                                                    // "6001". This re-enables the product buttons. Any
                                                    // other result keeps them disabled.
                                                    if (
                                                        result.isFailure ||
                                                        result.getOrNull() == AlipayPaymentManager.hint("6001")
                                                    ) {
                                                        if (paymentOrderId == orderId) paymentOrderId = ""
                                                    }
                                                }
                                            }.apply { isDaemon = true }.start()
                                        }
                                        else -> {
                                            // The WeChat launch runs inside the main-thread post.
                                            // The order id stays set, so product buttons stay
                                            // disabled after a successful launch.
                                            val result = WechatPaymentManager.launch(context, payment)
                                            // fold turns both outcomes into a status line. Neither
                                            // branch touches paymentOrderId.
                                            paymentStatus = result.fold(
                                                onSuccess = { "微信已拉起；返回后以服务器查单结果为准" },
                                                onFailure = { "❌ ${it.message ?: "微信支付未能拉起"}" },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }.apply { isDaemon = true }.start()
                }
                // Tapping a product only stages it in pendingPurchase. No order exists until the
                // user confirms.
                paymentProducts.forEach { product ->
                    OutlinedButton(
                        onClick = {
                            paymentStatus = ""
                            pendingPurchase = product
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = paymentOrderId.isBlank(),
                    ) {
                        // The product label is given isProfessionalDelegate itself, so it can read
                        // the current value while it composes.
                        with(ProductPurchaseLabel(product, isProfessionalDelegate)) { invoke() }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // The panel shows only while a product is staged. Missing quota or day fields read
                // as 0.
                pendingPurchase?.let { product ->
                    val isTicketOnly = product.optString("kind") == "ticket"
                    // For example, a "ticket" product with quota 3 and 30 days reads as 3 tickets
                    // to start within 30 days. Any other kind reads as 30 days of membership that
                    // includes 3 tickets.
                    val cases = product.optInt("professionalCaseQuota", 0)
                    val days = product.optInt("membershipDays", 0)
                    Text("确认购买？", fontSize = 13.sp)
                    Spacer(Modifier.height(2.dp))
                    // This label is built without isProfessional, unlike the product button above.
                    Text(paymentProductLabel(product), fontSize = 12.sp)
                    Text(
                        if (isTicketOnly) {
                            "买到的是 $cases 张专业维修工单额度，需在 $days 天内开始使用。"
                        } else {
                            "买到的是 $days 天会员，含 $cases 张专业维修工单额度。"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    Text(
                        "确认后会生成一张待支付订单并拉起${payLabel}付款；没付款不会扣钱，也不会开通。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The staged product is cleared before startPurchase runs, which hides
                        // this panel while the order is created.
                        Button(
                            onClick = {
                                pendingPurchase = null
                                startPurchase(product)
                            },
                        ) {
                            Text("确认并付款")
                        }
                        // Cancelling only clears the staged product and reports that no order was
                        // made. paymentOrderId is left alone.
                        OutlinedButton(
                            onClick = {
                                pendingPurchase = null
                                paymentStatus = "已取消，没有创建订单。"
                            },
                        ) { Text("我再看看") }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // The simulated-payment action appears only for a mock order that still has an id.
                if (paymentIsMock && paymentOrderId.isNotBlank()) {
                    // Shown only for a mock order. Its result changes only the status text and
                    // leaves the order id set.
                    TextButton(
                        onClick = {
                            Thread {
                                // The order id is read when the thread runs. Exceptions from this
                                // call are not caught here, unlike the other requests.
                                val outcome = AuthManager.completeMockPayment(context, paymentOrderId)
                                mainHandler.post {
                                    paymentStatus = if (outcome.optBoolean("ok", false)) {
                                        "模拟付款已提交，等待服务器权益状态"
                                    } else {
                                        "❌ ${outcome.optString("message", "模拟付款失败")}"
                                    }
                                }
                            }.apply { isDaemon = true }.start()
                        },
                    ) { Text("完成模拟付款") }
                }
                // The payment status line is hidden while its text is blank.
                if (paymentStatus.isNotBlank()) {
                    Text(
                        paymentStatus,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
            // authStatus is shown below whichever branch is active. The failure paths set a ❌
            // prefix, and that prefix picks the error color.
            if (authStatus.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    authStatus,
                    color = if (authStatus.startsWith("❌")) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The pricing guide is shown whether or not the user is logged in.
            MembershipPricingGuide(pricingCatalog, pricingUnavailable)
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            // ─── 隐私与账号 ───
            Text(
                "隐私与账号",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            // These three buttons only set legalDocument. Nothing in this composable displays the
            // document itself.
            TextButton(onClick = { legalDocument = ComplianceManager.Document.PRIVACY }) {
                Text("隐私政策")
            }
            TextButton(onClick = { legalDocument = ComplianceManager.Document.TERMS }) {
                Text("用户协议")
            }
            TextButton(onClick = { legalDocument = ComplianceManager.Document.PERMISSIONS }) {
                Text("权限说明")
            }
            // Export, consent withdrawal and deletion are offered only to a logged-in user. The
            // last two just raise a flag, and the confirmation is handled elsewhere.
            if (loggedIn) {
                // Export writes progress and result to authStatus, the same line used by login and
                // logout.
                TextButton(onClick = {
                    authStatus = "正在导出账号数据..."
                    Thread {
                        val outcome = AuthManager.exportAccountData(context)
                        mainHandler.post {
                            if (outcome.optBoolean("ok", false)) {
                                // The whole export result, including its "ok" field, is sent as
                                // text pretty-printed with 2-space indentation.
                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    // The share intent sends the text as JSON, and the chooser
                                    // lets the user pick where it goes.
                                    type = "application/json"
                                    putExtra(Intent.EXTRA_SUBJECT, "查维维账号数据导出")
                                    putExtra(Intent.EXTRA_TEXT, outcome.toString(2))
                                }
                                // The chooser is started from the handler post, after the export
                                // thread finishes.
                                context.startActivity(Intent.createChooser(shareIntent, "保存或发送账号数据"))
                                // Success is reported only after the chooser has been started. A
                                // failure shows the server's message, or a default text.
                                authStatus = "✅ 账号数据已生成，请选择保存位置"
                            } else {
                                authStatus = "❌ ${outcome.optString("message", "导出失败")}"
                            }
                        }
                    }.apply { isDaemon = true }.start()
                }) { Text("导出我的账号数据") }
                // Both of these buttons only set a confirm flag for the caller. Neither one starts
                // a request here.
                TextButton(onClick = { showWithdrawConfirm = true }) {
                    Text("撤回所有隐私同意")
                }
                TextButton(onClick = { showDeleteConfirm = true }) {
                    Text("删除账号和维修记录", color = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(8.dp))
            HorizontalDivider()
            Spacer(Modifier.height(12.dp))

            // ─── ADB 连接安全须知 ───
            Text(
                "ADB 连接安全须知（连接电脑调试前请阅读）",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
            // errorContainer at 40% alpha tints the notice box without the full error color.
            Surface(
                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f),
                shape = MaterialTheme.shapes.small,
            ) {
                Text(
                    text = ADB_SECURITY_NOTICE,
                    modifier = Modifier.padding(8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * SettingsDialogContent's login/register request, run on its own thread through AuthRequestRunnable.
 */
internal fun runAuthRequest(
    mode: String,
    context: Context,
    phone: String,
    password: String,
    code: String,
    name: String,
    mainHandler: Handler,
    viewModel: ChatViewModel,
    authBusyDelegate: MutableState<Boolean>,
    authPasswordDelegate: MutableState<String>,
    loggedInDelegate: MutableState<Boolean>,
    loggedUserDelegate: MutableState<String?>,
    authStatusDelegate: MutableState<String>,
) {
    // The same delegate pattern as the composable. Here only the posted block writes through them,
    // so every state change lands on mainHandler's thread.
    var authBusy by authBusyDelegate
    var authPassword by authPasswordDelegate
    var loggedIn by loggedInDelegate
    var loggedUser by loggedUserDelegate
    var authStatus by authStatusDelegate
    // Any Throwable from the call becomes an ok=false object. The post therefore always runs and
    // always clears authBusy.
    val result = try {
        // Any mode other than "login" registers. code and name are used only on that path.
        if (mode == "login") {
            AuthManager.login(context, phone, password)
        } else {
            AuthManager.register(context, phone, password, code, name)
        }
    } catch (err: Throwable) {
        JSONObject().put("ok", false).put("message", err.message ?: "请求失败")
    }
    mainHandler.post {
        // authBusy is reset first on every outcome, which re-enables the submit button.
        authBusy = false
        if (result.optBoolean("ok", false)) {
            // The password is cleared only on success, so a failed attempt
            // can be retried without retyping it.
            authPassword = ""
            // Setting loggedIn switches the panel to the account view during the same post.
            loggedIn = true
            // The displayed user name comes from AuthManager after the
            // call, not from what was typed.
            loggedUser = AuthManager.userName
            // A null userName leaves an empty name after the welcome text.
            authStatus = "✅ 登录成功，欢迎 ${AuthManager.userName ?: ""}"
            // Credit is refreshed only after a successful login, so the account view's credit line
            // can fill in.
            viewModel.refreshCredit()
        } else {
            // A failure keeps the form as it is and shows the server's message, or a default
            // failure text, after a ❌ prefix.
            authStatus = "❌ ${result.optString("message", "登录失败")}"
        }
    }
}

/** ADB 连接安全须知。 */
private const val ADB_SECURITY_NOTICE =
    "只在自己信任的电脑上开启 USB 调试，并只允许这台电脑的调试授权；不要在公共电脑或充电桩上授权调试。调试结束后请关闭 USB 调试并撤销授权。"
