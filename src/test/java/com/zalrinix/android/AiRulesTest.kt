/*
 * Calls the AI helpers directly instead of tapping the UI, and uses AppTest's per-test gateway for
 * the calls that go over the network. Private helpers wrap each entry point: tool runs
 * ToolExecutor synchronously, format calls ToolResultFormatter with a fixed label, aiRead reaches
 * AiService's private error-body readers by reflection, and ask sends one user message through
 * chatWithTools. Tests then pin the exact strings each rule produces, so any wording change in the
 * app must be made here too.
 */
package com.zalrinix.android

import com.zalrinix.android.ai.AiApiException
import com.zalrinix.android.ai.AiService
import com.zalrinix.android.ai.DeepUpgradeRequiredException
import com.zalrinix.android.ai.ToolExecutor
import com.zalrinix.android.ai.ToolPolicy
import com.zalrinix.android.ai.ToolResultFormatter
import com.zalrinix.android.compliance.ComplianceManager
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.ui.AiOutputFilter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules jobs 15-21, 28, 29 and 32 rest on: tool policy, executor, AI error handling, result formatting, output filter. */
class AiRulesTest : AppTest() {

    /**
     * runBlocking lets the suspending executor be asserted on directly; arguments are parsed from
     * a JSON string, an empty object by default.
     */
    private fun tool(name: String, args: String = "{}") = runBlocking { ToolExecutor(context).execute(name, JSONObject(args)) }

    /**
     * The fixed label appears inside the formatted output, so the expected strings below contain
     * it.
     */
    private fun format(name: String, json: String) = ToolResultFormatter.format(name, "标签", JSONObject(json))

    /** AiService's private readers of a gateway error body. */
    private fun aiRead(reader: String, body: String): Any? =
        AiService::class.java.getDeclaredMethod(reader, String::class.java).apply { isAccessible = true }.invoke(AiService(context), body)

    private fun ask(question: String) = runBlocking {
        // The tool callback answers every call with an empty object, so any tool content in the
        // reply cannot have come from a real run.
        AiService(context).chatWithTools(listOf(AiService.ChatMessage("user", question)), null) { _, _ -> JSONObject() }
    }

    /**
     * Tools that change the device need confirmation and read-only ones do not. describePlan
     * builds the text shown in that confirmation, and a tool without its own template falls back
     * to its name followed by the raw JSON arguments, as the open_settings case shows.
     */
    @Test fun onlyDeviceChangingToolsAskAndThePlanSaysWhatHappens() {
        listOf("uninstall_app", "open_app", "set_volume", "toggle_airplane", "toggle_bluetooth").forEach { assertTrue(it, ToolPolicy.requiresConfirmation(it)) }
        listOf("open_settings", "open_app_details", "web_search", "get_app_list").forEach { assertFalse(it, ToolPolicy.requiresConfirmation(it)) }
        assertTrue(ToolPolicy.readsUntrustedContent("web_search"))
        assertFalse(ToolPolicy.readsUntrustedContent("query_board_data"))
        assertTrue(ToolPolicy.answeredByGatewayModel("query_board_data"))
        assertFalse(ToolPolicy.answeredByGatewayModel("get_battery_info"))

        // Worked example: percent 30 with isMusic false gives the system-volume wording, with the
        // percentage copied as given.
        assertEquals("设置系统音量为 30%", ToolPolicy.describePlan("set_volume", JSONObject("""{"percent":30,"isMusic":false}""")))
        // A missing package name is written out as a placeholder instead of being left blank.
        assertTrue(ToolPolicy.describePlan("uninstall_app", JSONObject()).startsWith("卸载应用：(未指定包名)\n"))
        // An explicit enable of false adds a note that the request is to switch off; without
        // arguments the bluetooth plan defaults to switching on.
        assertTrue(ToolPolicy.describePlan("toggle_airplane", JSONObject("""{"enable":false}""")).contains("（请求关闭）"))
        assertTrue(ToolPolicy.describePlan("toggle_bluetooth", JSONObject()).startsWith("开启蓝牙"))
        assertEquals("open_settings {\"panel\":\"wifi\"}", ToolPolicy.describePlan("open_settings", JSONObject("""{"panel":"wifi"}""")))
    }

    @Test fun executorRunsOnlyItsWhitelistAndTurnsWindowsToolsAway() {
        // A Windows-only tool is not run. The reply is ok false with blocked set, names the domain
        // the tool belongs to and echoes the caller's decisionId.
        val gpu = tool("WIN_GPU_temperature", """{"decisionId":"d-1"}""")
        assertEquals(false, gpu.getBoolean("ok"))
        assertTrue(gpu.getBoolean("blocked"))
        assertEquals("gpu_pcie", gpu.getString("domain"))
        assertEquals("d-1", gpu.getString("decisionId"))
        assertTrue(gpu.isNull("ruleIds"))
        // Dotted and underscored names are both mapped to their domain.
        mapOf(
            "win.network.ping" to "network", "win_bluetooth_scan" to "peripheral", "win_storage_smart" to "storage",
            "win_memory_test" to "memory", "win.boot_crash.dump" to "boot_crash",
        ).forEach { (name, domain) -> assertEquals(name, domain, tool(name).getString("domain")) }

        // Names outside the whitelist, Windows-like or not, get the same refusal text with the
        // name quoted.
        assertEquals("工具 \"win_registry_edit\" 不在白名单内，已拒绝执行", tool("win_registry_edit").getString("error"))
        assertEquals("工具 \"run_shell\" 不在白名单内，已拒绝执行", tool("run_shell").getString("error"))
        // A query made only of whitespace counts as empty.
        assertEquals("搜索关键词为空", tool("web_search", """{"query":"  "}""").getString("error"))
        AuthManager.restore(context)  // signed out: the gateway is not asked
        // Without a session, the schema query fails with the generic unknown-reason text.
        assertEquals("维修数据库查询失败：未知原因", tool("get_database_schema").getString("error"))
    }

    @Test fun aiServiceReportsGatewayErrorsAndRefusesClaimedTools() {
        DbManager.restore(context)
        AuthManager.restore(context)
        try {
            ask("你好")
            // AssertionError is not caught by the AiApiException handler, so the test fails if the
            // call returns normally.
            throw AssertionError("signed out must fail")
        } catch (e: AiApiException) {
            assertEquals("AI 接口失败: 请先登录账号再使用 AI 服务", e.message)
        }
        // signUp needs local consent, which is accepted here with whatever manifest the gateway
        // serves.
        ComplianceManager.accept(context, runBlocking { ComplianceManager.fetchManifest() })
        signUp()

        // The stand-in's summary repeats the question, so the reply names a tool nothing ran.
        val claimed = ask("总结一下 get_battery_info 的结果")
        // No tool ran, so the client replaces the reply with its refusal and does not show the
        // claimed call.
        assertTrue(claimed.toolCalls.isEmpty())
        assertTrue(claimed.reply.startsWith("未取得真实工具结果，已拒绝展示模型声称“已调用工具”的内容。"))

        // Disabling the default provider on the gateway makes the next request return HTTP 400,
        // and the exception message carries its code in brackets.
        gateway.admin("config", """{"aiProviders":[{"id":"deepseek","enabled":false}]}""")
        try {
            ask("你好")
            throw AssertionError("a disabled provider must fail")
        } catch (e: AiApiException) {
            assertTrue(e.message, e.message!!.startsWith("AI 接口失败: HTTP 400 - [code=AI_PROVIDER_UNAVAILABLE] AI 厂商"))
        }
    }

    @Test fun errorBodiesAndDeepUpgradeAnswersAreRead() {
        // The reader puts error code and type in brackets before the message. Without those it
        // falls back to a top-level message, and an empty body gives fixed text. A raw body is
        // cut: 706 chars in, 600 out.
        assertEquals("[code=X] [type=T] 出错了", aiRead("extractErrorDetail", """{"error":{"code":"X","type":"T","message":"出错了"}}"""))
        assertEquals("顶层说明", aiRead("extractErrorDetail", """{"error":{},"message":"顶层说明"}"""))
        assertEquals("服务器无响应内容", aiRead("extractErrorDetail", ""))
        assertEquals("<html>" + "x".repeat(594), aiRead("extractErrorDetail", "<html>" + "x".repeat(700)))

        // A deep-upgrade exception comes back only when the code matches and both ids are present.
        // requiredUnits is 0 when details omit it, and the message falls back to fixed text.
        val upgrade = aiRead("deepUpgradeFrom", """{"error":{"code":"REPAIR_DEEP_UPGRADE_REQUIRED","details":{"workOrderId":"WO1","confirmationId":"DU-1"}}}""")
            as DeepUpgradeRequiredException
        assertEquals("WO1", upgrade.workOrderId)
        assertEquals("DU-1", upgrade.confirmationId)
        assertEquals(0, upgrade.requiredUnits)
        assertEquals("本次维修已进入深度诊断阶段，继续需要额外额度。", upgrade.message)
        assertNull(aiRead("deepUpgradeFrom", """{"error":{"code":"REPAIR_DEEP_UPGRADE_REQUIRED","details":{"workOrderId":"WO1"}}}"""))
        assertNull(aiRead("deepUpgradeFrom", """{"error":{"code":"OTHER","details":{"workOrderId":"WO1","confirmationId":"DU-1"}}}"""))
    }

    @Test fun failuresWinAndBoardRowsAreWrittenOut() {
        // An error field wins even over ok true. ok false uses the message, or fixed text when
        // there is none.
        assertEquals("❌ 标签 失败：boom", format("get_battery_info", """{"error":"boom","ok":true}"""))
        assertEquals("❌ 标签 失败：被拒绝", format("uninstall_app", """{"ok":false,"message":"被拒绝"}"""))
        assertEquals("❌ 标签 失败：工具未返回成功结果", format("open_app", """{"ok":false}"""))
        // A successful generic result lists each key with its value, one per line, after the
        // executed line.
        assertEquals("标签 已执行。\nok：true\nmessage：完成", format("open_app", """{"ok":true,"message":"完成"}"""))

        // The table name maps to a heading and rowCount with hasMore drives the count line, so 5
        // is shown although two rows came back. board_id and id are dropped, step_name gets a
        // label, other non-empty values are appended, and the row left with only id produces no
        // bullet.
        val rows = """{"boardId":"ZX-B450","table":"board_data.power_sequence_current","columns":["step_name","board_id"],
            "rows":[{"board_id":"ZX-B450","id":9,"step_name":"G3 常供电","extra":"X1","note":""},{"id":3}],"rowCount":5,"hasMore":true}"""
        assertEquals(
            "ZX-B450 · 上电时序\n共 5 条（还有更多，可问得更具体些）：\n• 步骤：G3 常供电；X1\n以上是资料库原样返回的内容，没有补写。",
            format("query_board_data", rows),
        )
        // A boardId given as the string null and an unknown table give the generic heading, and no
        // rows gives the not-found line.
        assertEquals(
            "维修资料\n没有查到匹配的资料。\n以上是资料库原样返回的内容，没有补写。",
            format("query_board_data", """{"boardId":"null","table":"board_data.unknown","rows":[]}"""),
        )
    }

    @Test fun schemaSearchNetworkAndAppCardsFollowWhatCameBack() {
        // Boards may be objects with board_id or bare strings, and 2 are listed out of a
        // boardTotal of 30. Tables count by table or name key, but only known ones get a line. The
        // lines follow the formatter's own order, not the input order, and the example question
        // uses the first board.
        val schema = """{"boards":[{"board_id":"ZX-B450"},"QX-7710"],"boardTotal":30,"tables":[{"table":"board_data.chip_pins"},
            {"name":"power_sequence_current"},{"table":"board_data.signal_timing"},{"table":"board_data.big_chips"}]}"""
        assertEquals(
            "维修资料库（本账号可查）\n收录主板：ZX-B450、QX-7710 等（共 30 块，这里先列 2 块）\n每块板可以查这些资料：\n" +
                "• 上电时序：从 G3 到 S0 的每一步、对应电源轨与使能条件\n• 芯片引脚：位号、引脚号、引脚名、外接网络\n" +
                "直接问，例如「ZX-B450 的上电时序第一步是什么」。",
            format("get_database_schema", schema),
        )
        // truncated without boardTotal switches the wording to a first-N listing, and an empty
        // table list gives the no-categories line.
        assertEquals("维修资料库（本账号可查）\n收录主板：A 等（只列出前 1 块）\n暂时没有可查的资料类别。\n直接问，例如「A 的上电时序第一步是什么」。",
            format("get_database_schema", """{"boards":["A"],"truncated":true,"tables":[]}"""))
        // With no boards, the output stops after one line even though a table is present.
        assertEquals("维修资料库（本账号可查）\n当前账号还没有可查的主板资料。\n", format("get_database_schema", """{"boards":[],"tables":[{"table":"chip_pins"}]}"""))

        assertEquals("联网搜索结果：0 条\n没有搜索到结果。", format("web_search", """{"ok":true,"error":null,"results":[]}"""))
        // The placeholder SSID reads as not authorised, and a missing RSSI prints as unknown.
        assertTrue(format("get_network_info", """{"wifiSSID":"<unknown ssid>"}""").contains("未授权读取 SSID；RSSI 未知 dBm"))
        // An empty hint is dropped, and a missing app label falls back to the package name.
        val apps = format("get_app_list", """{"apps":[{"packageName":"com.a","suspicious":["无图标",""]}]}""")
        assertTrue(apps.contains("本次返回：1 个；"))
        assertTrue(apps.contains("• com.a（com.a）；提示：无图标\n"))
    }

    @Test fun outputFilterTakesOutAddressesAndCredentials() {
        // Null becomes an empty string, and blank text passes through unchanged.
        assertEquals("", AiOutputFilter.sanitize(null))
        assertEquals("  ", AiOutputFilter.sanitize("  "))
        // Address-and-port pairs, URLs, bearer tokens, authorization headers and values after
        // password or token words are cut along with their separators. A dotted version number
        // without a port is kept.
        assertEquals("服务器", AiOutputFilter.sanitize("服务器 10.0.0.5:3306，密码 hunter22，令牌: abcdef123"))
        assertEquals("网关 /api 打不开", AiOutputFilter.sanitize("网关 http://192.168.1.10:8080/api 打不开"))
        assertEquals("请求头带上 即可", AiOutputFilter.sanitize("请求头带上 Bearer abcdefgh1234 即可"))
        assertEquals("请求头 即可", AiOutputFilter.sanitize("请求头 Authorization: Bearer abcdefgh1234 即可"))
        assertEquals("下一步", AiOutputFilter.sanitize("令牌 abcdef12 ，下一步"))
        assertEquals("固件 1.2.3.4 正常", AiOutputFilter.sanitize("固件 1.2.3.4 正常"))
    }
}
