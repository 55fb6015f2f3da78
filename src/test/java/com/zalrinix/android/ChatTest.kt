/*
 * Drives the chat screen end to end: text goes in through the input field and the send button, the
 * app's agent loop calls the gateway's AI endpoint and tools, and the test checks the cards and
 * messages that come back. Side effects are read from two places: Robolectric's record of started
 * activities for system screens such as uninstall, and the gateway's logged requests for AI and
 * search bodies. Tests call signUp after enterApp before expecting answers, because chat answers a
 * signed-out question only with a login prompt.
 */
package com.zalrinix.android

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalrinix.android.db.DbManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 15-21, 23, 28 and 29: the chat screen against the gateway replacement and its language-model stand-in. */
class ChatTest : AppTest() {
    private fun ask(text: String) {
        // onNode fails if more than one editable field is on screen, so this works only while the
        // chat input is the sole one.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Substring matching lets a heading inside a longer message count as shown.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Activities the app has started since the last call. */
    private fun startedActivities(): List<Intent> {
        val app = shadowOf(context as Application)
        // nextStartedActivity returns null once none are left, which ends the sequence. Each call
        // drains the queue, so two calls never see the same intent.
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** Bodies of the AI requests the gateway replacement received. */
    private fun aiRequests(): List<JSONObject> {
        val list = JSONObject(gateway.admin("requests?path=/v1/ai/chat/completions")).getJSONArray("requests")
        // Keeps only the bodies the app sent and drops the gateway's per-request metadata.
        return (0 until list.length()).map { list.getJSONObject(it).getJSONObject("body") }
    }

    @Test fun questionIsAnsweredThroughTheAgentLoop() {
        enterApp()
        ask("看看设备型号")
        // Asked while signed out, the question gets only the login prompt; after signUp the same
        // question yields a live device card.
        waitFor("🔐 请先登录后再使用。", substring = true)
        signUp()
        ask("看看设备型号")
        waitFor("设备信息（本次实时读取）", substring = true)
        waitFor("🔧 工具结果")
        // The stand-in echoes the question; AiOutputFilter takes the password out of the reply.
        ask("我的密码: hunter2secret 还能用吗")
        // The missing password in the echoed reply shows that the filter ran before display.
        waitFor("收到：「我的还能用吗」", substring = true)
    }

    @Test fun stopEndsTheRunningReply() {
        enterApp()
        signUp()
        ask("卸载 com.x.y")
        waitFor("确认操作：卸载应用")
        compose.onNodeWithContentDescription("停止").performClick()
        waitFor("⏹ 已停止")
        // Stopping while the confirmation is open removes the dialog, and no uninstall intent was
        // started.
        assertTrue(!shown("确认操作"))
        assertTrue(startedActivities().none { it.action == Intent.ACTION_UNINSTALL_PACKAGE })
    }

    @Test fun deviceChangingToolAsksFirst() {
        enterApp()
        signUp()
        ask("卸载 com.x.y")
        waitFor("确认操作：卸载应用")
        waitFor("卸载应用：com.x.y", substring = true)
        tap("同意执行")
        waitFor("已调起系统卸载确认页", substring = true)
        // single fails unless exactly one uninstall intent was started.
        val uninstall = startedActivities().single { it.action == Intent.ACTION_UNINSTALL_PACKAGE }
        assertEquals("package:com.x.y", uninstall.dataString)

        val audio = context.getSystemService(AudioManager::class.java)!!
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        ask("把音量调到 30")
        waitFor("确认操作：设置音量")
        waitFor("设置媒体音量为 30%")
        tap("拒绝")
        waitFor("❌ 设置音量 失败：用户在确认框里拒绝了「set_volume」", substring = true)
        // Refusing leaves the music stream volume exactly where it was.
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun deviceChangeAfterWebResultsIsBlockedWithoutAsking() {
        enterApp()
        signUp()
        ask("帮我搜索 wifi 无法上网，然后卸载 com.x.y")
        // Once web results have been read in a turn, a later device-changing tool is refused
        // outright, without a confirmation dialog.
        waitFor("❌ 卸载应用 失败：本轮已经读入过联网搜索结果", substring = true)
        waitFor("Wi-Fi 能连上但无法上网怎么办", substring = true)
        assertTrue(!shown("确认操作"))
        assertTrue(startedActivities().none { it.action == Intent.ACTION_UNINSTALL_PACKAGE })
    }

    @Test fun deepUpgradeIsConfirmedOrCancelled() {
        // Zero basic rounds makes the first AI call on a work order require a deep upgrade.
        gateway.admin("config", """{"basicRoundsPerWorkOrder": 0}""")
        enterApp()
        signUp()
        // The work order is created directly, so the chat can attach to it through the server
        // work-order list.
        val order = DbManager.createWorkOrder(
            JSONObject().put("device_type", "laptop").put("board_no", "ZX-B450").put("brand_model", "测试本").put("symptom", "不开机"),
        ).getString("orderId")
        tap("🗂 服务端工单")
        tap("$order · 不开机")
        waitFor("已接上服务端工单 $order", substring = true)

        ask("看看设备型号")
        waitFor("需要追加额度")
        waitFor("本次需要 1 个工单额度。", substring = true)
        tap("取消追加")
        // Cancelling must not consume quota or continue the analysis.
        waitFor("已取消：没有消耗额外额度，本次深度分析没有继续。")

        ask("看看设备型号")
        tap("确认追加")
        waitFor("设备信息（本次实时读取）", substring = true)
        // The gateway's first confirmation must be confirmed, and the last AI request must carry
        // its id so that the retry is tied to it.
        val confirmation = JSONObject(gateway.admin("state")).getJSONArray("confirmations").getJSONObject(0)
        assertEquals("confirmed", confirmation.getString("status"))
        assertEquals(confirmation.getString("id"), aiRequests().last().getString("deepUpgradeConfirmationId"))
    }

    @Test fun quickToolsShowCards() {
        enterApp()
        signUp()
        listOf(
            "📱 设备信息" to "设备信息（本次实时读取）",
            "🔋 电池诊断" to "电池信息（本次实时读取）",
            "💾 存储分析" to "存储信息（本次实时读取）",
            "🌐 网络诊断" to "网络信息（本次实时读取）",
            "📦 应用清单" to "应用清单（本次实时读取）",
            "🗄 数据库概览" to "• 上电时序：从 G3 到 S0 的每一步、对应电源轨与使能条件",
        ).forEach { (card, heading) ->
            tap("工具")
            // The card may lie outside the visible part of the menu, so it is scrolled into view
            // before the tap.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(card))
            tap(card)
            waitFor(heading, substring = true)
        }
        // Six tool-result headers, one per card, show that each card ran and produced a result.
        assertEquals(6, compose.onAllNodesWithText("🔧 工具结果").fetchSemanticsNodes().size)
    }

    @Test fun localRouteRunsAndroidToolsAndTurnsWindowsAway() {
        enterApp()
        signUp()
        ask("在本机查看电池")
        // A question about this phone runs the Android tool, while a Windows question gets a fixed
        // answer pointing to the desktop agent.
        waitFor("电池信息（本次实时读取）", substring = true)
        ask("Windows 电脑蓝屏")
        waitFor("这个问题需要在电脑端（Windows Agent）执行本机检测，手机端不执行 Windows 工具。请在电脑端发起。")
    }

    @Test fun gatewayConnectionIsTested() {
        enterApp()
        signUp()
        tap("数据库未连接")
        waitFor("当前状态：未连接")
        val field = hasSetTextAction() and hasText("网关地址")
        // An address with nothing listening fails first; then the gateway's real URL succeeds and
        // the status chip changes.
        compose.onNode(field).performTextReplacement("http://127.0.0.1:1")
        tap("测试连接")
        waitFor("❌ 无法连接数据网关", substring = true)
        compose.onNode(field).performTextReplacement(gateway.url)
        tap("测试连接")
        waitFor("✅ 账号授权的数据网关连接成功")
        waitFor("当前状态：已连接")
        waitFor("数据库已连接")
    }

    @Test fun repairDatabaseSchemaAndBoardRows() {
        enterApp()
        signUp()
        ask("数据库概览")
        waitFor("资料库收录主板：ZX-B450", substring = true)
        // ToolExecutor adds table purposes to the schema that goes back to the model.
        val toolResults = aiRequests().flatMap { body ->
            val messages = body.getJSONArray("messages")
            (0 until messages.length()).map { messages.getJSONObject(it) }.filter { it.optString("role") == "tool" }
        }
        // single asserts that exactly one tool message went back to the model.
        val tables = JSONObject(toolResults.single().getString("content")).getJSONArray("tables")
        val boards = (0 until tables.length()).map { tables.getJSONObject(it) }.single { it.getString("table") == "board_data.boards" }
        assertTrue(boards.getString("purpose").startsWith("主板主表"))

        ask("ZX-B450 的上电时序第一步是什么")
        // The board answer shows each column by its raw name with its value.
        waitFor("• sequence_order：1；step_name：G3 常供电；signal_name：PP3V3_S5", substring = true)
    }

    @Test fun webSearchResultsComeBack() {
        enterApp()
        signUp()
        ask("帮我搜索 wifi 无法上网")
        waitFor("联网搜索「wifi 无法上网」找到", substring = true)
        waitFor("Wi-Fi 能连上但无法上网怎么办（https://docs.example/wifi-no-internet）", substring = true)
        val searches = JSONObject(gateway.admin("requests?path=/v1/web/search")).getJSONArray("requests")
        // The query extracted from the question is exactly what the search endpoint received.
        assertEquals("wifi 无法上网", searches.getJSONObject(0).getJSONObject("body").getString("query"))
    }
}
