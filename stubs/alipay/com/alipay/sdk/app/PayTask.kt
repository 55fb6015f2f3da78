// Stand-in for the Alipay SDK's PayTask, compiled in place of the SDK: the real one talks to
// Alipay's servers, which no machine here reaches. It moves no money and answers every payment
// as one the user cancelled ("6001"), so an order paid through it stays unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
}
