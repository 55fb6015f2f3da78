/*
 * Sends WeChat-style response intents to WXPayEntryActivity and checks that every one ends with
 * the activity finishing. A payment response also shows a toast chosen by its error code, while a
 * non-payment response, or an intent that carries no WeChat extras, finishes without any message.
 */
package com.zalrinix.android

import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zalrinix.android.wxapi.WXPayEntryActivity
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 31: WeChat returns a response to WXPayEntryActivity. */
@RunWith(RobolectricTestRunner::class)
class WXPayEntryTest {
    /** The intent WeChat sends back: the response's bundle with the SDK's token, sender and checksum. */
    private fun fromWechat(resp: BaseResp): Intent {
        // The sender package and SDK version also feed the checksum below, so changing either
        // changes the checksum.
        val sender = "com.tencent.mm"
        val sdkVersion = 1
        // The checksum is the MD5 of characters 1 to 8 of the version, sender and fixed text
        // joined together, written as lowercase hex and then sent as that text's bytes.
        val checksum = MessageDigest.getInstance("MD5")
            .digest("$sdkVersion${sender}mMcShCsTr".substring(1, 9).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The response writes its fields into the bundle through toBundle; the other extras sit
        // next to them in the same intent.
        return Intent(ApplicationProvider.getApplicationContext(), WXPayEntryActivity::class.java)
            .putExtras(Bundle().also(resp::toBundle))
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", sender)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_checksum", checksum.toByteArray())
    }

    /**
     * setup() takes the activity through create, start and resume, so anything it does on
     * receiving the intent has happened by the time it is returned.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).setup().get()

    /**
     * Each payment result shows its own message; the failure message includes the SDK's error
     * code, -1 for ERR_COMM.
     */
    @Test fun payResultShowsItsMessageThenFinishesAndOtherIntentsJustFinish() {
        for ((code, message) in listOf(
            BaseResp.ErrCode.ERR_OK to "微信已返回，请等待服务器确认支付结果",
            BaseResp.ErrCode.ERR_USER_CANCEL to "已取消微信支付",
            BaseResp.ErrCode.ERR_COMM to "微信支付返回异常（-1），请以服务器订单状态为准"
        )) {
            assertTrue(start(fromWechat(PayResp().apply { errCode = code })).isFinishing)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Clearing the recorded toasts makes the count below cover only the non-payment and plain
        // intents.
        ShadowToast.reset()
        assertTrue(start(fromWechat(SendMessageToWX.Resp())).isFinishing)
        assertEquals(0, ShadowToast.shownToastCount())
        // An intent without any WeChat extras must still make the activity finish.
        assertTrue(start(Intent(ApplicationProvider.getApplicationContext(), WXPayEntryActivity::class.java)).isFinishing)
    }
}
