/*
 * Starts an Alipay payment from an order string issued by the server and turns the returned
 * resultStatus into a message for the user. pay finds the hosting Activity, runs PayTask.payV2 and
 * passes the status to hint, and any thrown error is returned as a failed Result.
 */
package com.zalrinix.android.payment

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.alipay.sdk.app.PayTask

object AlipayPaymentManager {
    fun pay(context: Context, orderString: String): Result<String> {
        return runCatching {
            require(orderString.isNotBlank()) { "服务端没有返回支付宝订单串" }
            val activity = context.findActivity() ?: error("拉起支付宝需要在界面里操作")
            val payTask = PayTask(activity)
            // A null result map becomes an empty one, so a missing resultStatus reaches hint as an
            // empty string and lands in its else branch.
            val result = payTask.payV2(orderString, true).orEmpty()
            hint(result["resultStatus"].orEmpty())
        }
    }

    fun hint(resultStatus: String): String = when (resultStatus) {
        "9000" -> "支付宝已返回支付成功，正在等服务器确认"
        "8000", "6004" -> "支付结果处理中，正在等服务器确认"
        "5000" -> "这笔订单已在支付中，请勿重复发起"
        "6001" -> "已取消支付，没有扣款"
        "6002" -> "网络出错，支付宝没有完成支付；请检查网络后重试"
        "4000" -> "支付宝支付失败；如果反复出现，请联系管理员"
        else -> "支付宝未返回结果（$resultStatus），正在等服务器确认"
    }

    /**
     * Walks the chain of baseContext wrappers until it finds an Activity, and returns null if the
     * chain ends without one.
     */
    private fun Context.findActivity(): Activity? {
        var current: Context? = this
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
