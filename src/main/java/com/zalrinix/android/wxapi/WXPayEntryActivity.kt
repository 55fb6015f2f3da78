/*
 * Receives WeChat SDK callbacks. Each delivered intent goes to a WeChat API built with an app id
 * read from private preferences. The SDK then calls onResp, which shows a toast for payment
 * responses and closes the activity.
 */
package com.zalrinix.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent the SDK does not accept brings no response, so nothing else would finish.
        if (!WXAPIFactory.createWXAPI(this, paymentAppId()).handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of getIntent return it instead of the one that
        // first started the activity.
        setIntent(intent)
        if (!WXAPIFactory.createWXAPI(this, paymentAppId()).handleIntent(intent, this)) finish()
    }

    private fun paymentAppId(): String {
        // A missing key falls back to "", and orEmpty covers the nullable return, so this never
        // yields null.
        return getSharedPreferences("wechat_payment", MODE_PRIVATE)
            .getString("app_id", "")
            .orEmpty()
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        // Responses of other types skip the toast but still finish below.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val message = when (resp.errCode) {
                // A success code is not treated as final; the message defers to the server's order
                // state.
                BaseResp.ErrCode.ERR_OK -> "微信已返回，请等待服务器确认支付结果"
                BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消微信支付"
                else -> "微信支付返回异常（${resp.errCode}），请以服务器订单状态为准"
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
