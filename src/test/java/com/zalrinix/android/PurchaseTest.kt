/*
 * Follows a month-card purchase down each payment path the gateway can enable, Alipay, WeChat and
 * mock, and checks that each order stays pending with no entitlement and the account stays on the
 * free tier. It also checks that the pricing shown in settings comes only from the server's
 * catalog. Provider selection and catalog availability are switched through gateway.admin between
 * attempts, and state() and requests() read back the server's orders and the requests it received.
 */
package com.zalrinix.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Jobs 9 and 10: purchases and the pricing guide in the settings dialog. */
class PurchaseTest : SettingsDialogUser() {
    /**
     * The full button label, price, period and ticket count included, so matching it also checks
     * the catalog values.
     */
    private val monthCard = "购买 专业月卡 · ¥19.90 / 30 天 · 10 张工单"

    /**
     * Opens settings, picks the month card and confirms payment; the result depends on which
     * provider the gateway currently has enabled.
     */
    private fun buyMonthCard() {
        openSettings()
        press(monthCard)
        waitFor("确认购买？")
        press("确认并付款")
    }

    @Test fun everyPaymentPathEndsUnpaid() {
        enterApp()
        signUp()
        // Alipay comes first when both are enabled; its stand-in answers as the user cancelling.
        buyMonthCard()
        waitFor("已取消支付，没有扣款")
        tap("完成")

        gateway.admin("config", """{"payment":{"alipay":false}}""")
        buyMonthCard()
        waitFor("❌ 未安装微信或微信版本不支持 APP 支付")
        // The WeChat order is the second one created, after the cancelled Alipay order, so its id
        // is read from index 1.
        val wechatOrder = state().getJSONArray("payments").getJSONObject(1).getString("id")
        // Polled every 2.5 s, the order is found pending: polling goes on and the dialog keeps waiting.
        until { compose.mainClock.advanceTimeBy(500); requests("/v1/payment/orders/$wechatOrder").length() >= 2 }
        // While the order is being waited on, the purchase button stays disabled, so a second
        // order cannot be started.
        compose.onNode(hasText(monthCard) and hasClickAction()).assertIsNotEnabled()
        tap("完成")

        gateway.admin("config", """{"payment":{"mock":true}}""")
        buyMonthCard()
        waitFor("开发模拟订单已创建；不会调用微信")
        press("完成模拟付款")
        waitFor("❌ 模拟付款未开放，订单保持待支付")

        val payments = state().getJSONArray("payments")
        // Exactly one order per provider, in the order they were tried.
        assertEquals(listOf("alipay", "wechat", "mock"), (0 until 3).map { payments.getJSONObject(it).getString("provider") })
        for (i in 0 until 3) {
            assertEquals("pending", payments.getJSONObject(i).getString("status"))
            assertFalse(payments.getJSONObject(i).getBoolean("entitlementApplied"))
        }
        assertEquals("free", account().getJSONObject("membership").getString("tier"))
    }

    @Test fun pricingGuideComesFromTheCatalogOnly() {
        enterApp()
        openSettings()
        waitFor("专业月卡　¥19.90 / 30 天")
        waitFor("注册赠送 3 张体验工单，30 天内有效。")
        press("查看详情")
        waitFor("• 每张新工单消耗 1 张额度，重复提交不重复扣减。", substring = true)
        waitFor("收起详情")
        tap("完成")

        // With the catalog withheld, settings must show no price at all: not a single node may
        // contain "¥".
        gateway.admin("config", """{"pricingCatalog":false}""")
        openSettings()
        waitFor("会员方案暂时无法读取，请联网后重新打开设置。这里不展示未经服务器确认的价格。")
        assertEquals(0, compose.onAllNodes(hasText("¥", substring = true)).fetchSemanticsNodes().size)
    }
}
