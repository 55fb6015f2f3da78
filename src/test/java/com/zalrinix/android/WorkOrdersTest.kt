/*
 * Drives the chat screen through Compose to create, list, open, close and query work orders
 * against the gateway replacement, and checks the outcome through the replacement's admin state,
 * the app's DbManager and the activity's ChatViewModel. createOrder makes server orders directly
 * through the gateway client, so most tests skip the creation dialog and start from orders that
 * already exist. openFromServerList, ask and waitGone wrap the UI steps the tests repeat. Each
 * wait polls the live UI, so each step runs only after the screen shows the previous step's
 * result.
 */
package com.zalrinix.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.ui.ChatViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 24 to 27: work orders from the chat screen against the gateway replacement. */
class WorkOrdersTest : AppTest() {
    @Test fun newWorkOrderPreviewsThenSpendsOneUnitAndOpensWithGreeting() {
        enterApp()
        // Signed out: the gateway refuses without a token and the dialog stays open with its ❌ line.
        tap("📋 新建工单")
        compose.onNodeWithText("板号（本工单新字段）").performTextInput("ZX-C620")
        compose.onNodeWithText("故障现象（本工单新字段，必填）").performTextInput("触摸失灵")
        tap("下一步")
        waitFor("暂时查不到这块板的资料和剩余额度", substring = true)
        tap("确认创建")
        waitFor("❌ ")
        tap("返回修改")
        tap("取消")
        // Nothing reached the server while signed out: the state dump lists no work orders.
        assertEquals(0, JSONObject(gateway.admin("state")).getJSONArray("workOrders").length())
        // The trial allowance is set before signUp, so the account made next has one unit: the
        // preview reports 剩余 1 and the third attempt finds none.
        gateway.admin("config", """{"trialWorkOrderUnits": 1}""")
        signUp()
        tap("📋 新建工单")
        // Picks the phone device type, which the preview echoes back as 设备类型：手机.
        tap("手机")
        compose.onNodeWithText("板号（本工单新字段）").performTextInput("QX-7710")
        compose.onNodeWithText("整机型号（本工单新字段）").performTextInput("远航 13")
        tap("下一步")
        waitFor("设备类型：手机")
        waitFor("参考资料：QX-7710 已收录，但暂无已发布的时序模板。")
        waitFor("建立工单将消耗 1 张工单额度，当前剩余 1 张。")
        // No symptom: the server refuses the order and says why.
        tap("确认创建")
        waitFor("❌ 请填写故障现象")
        tap("返回修改")
        // Back in the form after the refusal, only the missing symptom is added; board and model
        // are still filled in.
        compose.onNodeWithText("故障现象（本工单新字段，必填）").performTextInput("开机无显示")
        tap("下一步")
        // 确认创建 stays disabled until the preview is back.
        waitFor("建立工单将消耗 1 张工单额度，当前剩余 1 张。")
        tap("确认创建")
        waitFor("已建立工单 WO", substring = true)
        waitFor("（QX-7710 远航 13）", substring = true)
        waitFor("提示：这块板暂无已发布的时序模板", substring = true)

        // The one unit is spent: the next order is refused with the server's message.
        tap("📋 新建工单")
        // Only the symptom is given here, and the preview already warns that the quota is spent
        // before the server's own refusal is shown.
        compose.onNodeWithText("故障现象（本工单新字段，必填）").performTextInput("风扇不转")
        tap("下一步")
        waitFor("工单额度已用完，无法建立新工单。")
        tap("确认创建")
        waitFor("❌ 工单额度不足：需要 1 张，剩余 0 张。")
    }

    @Test fun serverWorkOrdersListRefreshAndOpenReusesTheConversation() {
        val scenario = enterApp()
        signUp()
        val first = createOrder("ZX-B450", "星舟 14", "不开机")
        tap("🗂 服务端工单")
        waitFor("$first · 不开机")
        waitFor("待检修")
        val second = createOrder("ZX-C620", "云帆 15", "花屏")
        // The list was open when the second order was made outside the UI, so it appears only
        // after 刷新; waiting for 加载中… to clear keeps the tap from landing during a load.
        waitGone("加载中…")
        tap("刷新")
        waitFor("$second · 花屏")
        waitGone("加载中…")
        tap("$first · 不开机")
        waitFor("已接上服务端工单 $first（星舟 14）", substring = true)
        waitFor("板号：ZX-B450", substring = true)
        waitFor("故障现象：不开机", substring = true)

        // Opening the second order and then the first again must switch back to the first order's
        // existing conversation rather than add one, which the two checks below confirm.
        openFromServerList(second)
        openFromServerList(first)
        val vm = viewModel(scenario)
        assertEquals(1, vm.state.conversations.count { it.serverOrderId == first })
        assertEquals(first, vm.state.conversations.first { it.id == vm.state.currentConvId }.serverOrderId)
    }

    @Test fun completingTheOpenWorkOrderAsksForItsSummary() {
        enterApp()
        signUp()
        val order = createOrder("ZX-B450", "星舟 14", "不开机")
        openFromServerList(order)
        tap("✅ 确认修好并总结")
        waitFor("（已结案）", substring = true)
        waitFor("工单 $order 维修总结", substring = true)
        waitFor("故障现象：不开机", substring = true)
        waitGone("✅ 确认修好并总结")
    }

    @Test fun assistantWorkOrderToolsArePinnedToTheOpenOrder() {
        enterApp()
        signUp()
        val open = createOrder("ZX-B450", "星舟 14", "不开机")
        val other = createOrder("ZX-C620", "云帆 15", "花屏")
        openFromServerList(open)
        // Each question names the other order; the tools still act on the open one.
        ask("查看工单 $other", "工单 $open（open）")
        ask("PP3V3_S5 测得 3.28V，记到 $other", "已记下测量。工单 $open（diagnosing）")
        ask("更换了 PU1，记到 $other", "已记下维修记录。工单 $open（diagnosing）")
        // Listing is not pinned: it sees both orders.
        ask("列出所有工单", "共有 2 张工单")
        // Reads the other order straight through the app's tool executor to show that neither the
        // measurement nor the repair record landed on it.
        val untouched = DbManager.executeWorkOrderTool("get_work_order", JSONObject().put("order_id", other)).getJSONObject("data")
        assertEquals(0, untouched.getJSONArray("measurements").length())
        assertEquals(0, untouched.getJSONArray("repair_events").length())
    }

    /** Creates an order on the server through the app's gateway client; returns its id. */
    private fun createOrder(board: String, model: String, symptom: String): String = DbManager.createWorkOrder(
        JSONObject().put("device_type", "laptop").put("board_no", board).put("brand_model", model).put("symptom", symptom),
    ).getString("orderId")

    /**
     * Opens the server list and taps the entry whose label starts with the order id followed by "
     * · ".
     */
    private fun openFromServerList(id: String) {
        tap("🗂 服务端工单")
        waitFor("$id · ", substring = true)
        waitGone("加载中…")
        tap("$id · ", substring = true)
        // Every node holding the entry label must disappear, showing the list has closed, before
        // the chat's connection line is checked.
        waitGone("$id · ")
        waitFor("已接上服务端工单 $id", substring = true)
    }

    /**
     * Types into the only node with a set-text action, taken to be the chat input; onNode fails if
     * more than one node matches.
     */
    private fun ask(question: String, answer: String) {
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor(answer, substring = true)
    }

    /**
     * onActivity runs the block on the main thread before returning, so vm is set when it is read,
     * and the provider hands back the activity's own ChatViewModel, the one the screen uses.
     */
    private fun viewModel(scenario: ActivityScenario<MainActivity>): ChatViewModel {
        lateinit var vm: ChatViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[ChatViewModel::class.java] }
        return vm
    }

    /**
     * Polls for up to 10 seconds until no node contains the text as a substring; waitUntil throws
     * on timeout.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
}
