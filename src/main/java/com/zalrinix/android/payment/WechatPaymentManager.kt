/*
 * Starts a WeChat app payment from a JSON object of parameters sent by the server. It saves appId
 * to private preferences, creates and registers an API instance, checks that WeChat is installed,
 * then builds a PayReq and sends it. Each failed require throws inside runCatching, so the caller
 * receives a failed Result carrying that message.
 */
package com.zalrinix.android.payment

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WechatPaymentManager {
    fun launch(context: Context, payment: JSONObject): Result<Unit> {
        return runCatching {
            val appId = payment.optString("appId")
            require(appId.isNotBlank()) { "支付参数缺少 appId" }
            // appId is saved before any WeChat check runs, so it stays stored even when a later
            // step fails.
            context.getSharedPreferences("wechat_payment", Context.MODE_PRIVATE)
                .edit()
                .putString("app_id", appId)
                .apply()

            val api = WXAPIFactory.createWXAPI(context, appId, true)
            require(api.isWXAppInstalled) { "未安装微信或微信版本不支持 APP 支付" }
            require(api.registerApp(appId)) { "微信 APPID 注册失败" }

            val request = PayReq().apply {
                this.appId = appId
                partnerId = payment.optString("partnerId")
                prepayId = payment.optString("prepayId")
                // package falls back to Sign=WXPay only when the key is absent, and it is not part
                // of the completeness check below.
                packageValue = payment.optString("package", "Sign=WXPay")
                nonceStr = payment.optString("nonceStr")
                timeStamp = payment.optString("timestamp")
                sign = payment.optString("sign")
            }
            require(
                listOf(
                    request.partnerId,
                    request.prepayId,
                    request.nonceStr,
                    request.timeStamp,
                    request.sign,
                ).all { !it.isNullOrBlank() }
            ) { "服务端返回的微信支付参数不完整" }
            require(api.sendReq(request)) { "微信支付未能拉起" }
        }
    }
}
