/*
 * Dispatches a tool call by name to device, app-list, network, app-action, search and
 * repair-database helpers, running all of them on the IO dispatcher and always returning a
 * JSONObject. Names that match no branch are checked against Windows tool prefixes: a match
 * returns a blocked, capability-unavailable result tagged with its rule domain, and any other name
 * is refused with an error. Exceptions from any branch are caught and turned into an error object.
 * Schema results are returned with a purpose added to known tables and a usage note.
 */
package com.zalrinix.android.ai

import android.content.Context
import com.zalrinix.android.db.DbManager
import com.zalrinix.android.tools.AppActionTools
import com.zalrinix.android.tools.AppListTools
import com.zalrinix.android.tools.DeviceTools
import com.zalrinix.android.tools.NetworkTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps only the Context passed to the device and app helpers, with no mutable state of its own
 * between calls.
 */
class ToolExecutor(private val context: Context) {

    /**
     * The withContext switch keeps blocking device, database and search work off the caller's
     * thread. workOrderId is forwarded only to the schema and board-data queries, and work-order
     * tools receive just the name and args.
     */
    suspend fun execute(name: String, args: JSONObject, workOrderId: String? = null): JSONObject = withContext(Dispatchers.IO) {
        try {
            // Branches are tried top to bottom, so a literal name above the WORK_ORDER_TOOLS check
            // wins over that set, while a set member also listed below it, such as web_search,
            // would go to DbManager.
            when (name) {
                "get_device_info" -> DeviceTools.getSystemInfo(context)
                "get_battery_info" -> DeviceTools.getBatteryInfo(context)
                "get_storage_info" -> DeviceTools.getStorageInfo(context)
                "get_app_list" -> AppListTools.getAppList(
                    context,
                    args.optString("keyword", ""),
                    args.optBoolean("systemOnly", false),
                    args.optBoolean("thirdPartyOnly", false),
                )
                "get_network_info" -> NetworkTools.diagnoseNetwork(context)

                // 维修资料：数据库表结构与板卡数据查询
                "get_database_schema" -> getDatabaseSchema(args, workOrderId)
                "query_board_data" -> DbManager.queryBoardData(args, workOrderId)

                // 工单相关工具交给 DbManager 执行
                in DbManager.WORK_ORDER_TOOLS -> DbManager.executeWorkOrderTool(name, args)

                "web_search" -> webSearch(args.optString("query", ""))

                // 系统操作工具
                "uninstall_app" -> AppActionTools.uninstallApp(context, args.optString("packageName", ""))
                "open_app" -> AppActionTools.openApp(context, args.optString("packageName", ""))
                "open_app_details" -> AppActionTools.openAppDetails(context, args.optString("packageName", ""))
                "open_settings" -> AppActionTools.openSettings(context, args.optString("panel", "wifi"))
                "toggle_bluetooth" -> AppActionTools.toggleBluetooth(context, args.optBoolean("enable", true))
                "toggle_airplane" -> AppActionTools.toggleAirplaneMode(context, args.optBoolean("enable", true))
                "set_volume" -> AppActionTools.setVolume(
                    context,
                    args.optInt("percent", 50),
                    args.optBoolean("isMusic", true),
                )

                else -> {
                    // Only the prefix check lowercases the name, so "WIN_GPU_x" maps to gpu_pcie,
                    // while the literal branches are case-sensitive and "Get_device_info" ends up
                    // here and is refused.
                    val domain = windowsRuleDomainFor(name.lowercase())
                    if (domain != null) {
                        // ruleIds falls back to JSONObject.NULL because org.json drops a key when
                        // it is put with null, and this keeps the key present in the result.
                        JSONObject()
                            .put("ok", false)
                            .put("blocked", true)
                            .put("capability_unavailable", true)
                            .put("client", "android")
                            .put("capable", false)
                            .put("domain", domain)
                            .put("decisionId", args.optString("decisionId", ""))
                            .put("ruleIds", args.opt("ruleIds") ?: JSONObject.NULL)
                            .put("message", "Windows 本机工具不能在 Android 执行，请在电脑上用桌面端处理。")
                    } else {
                        // Unknown names produce an error object instead of an exception, so the
                        // caller always receives a JSON reply.
                        JSONObject().put("error", "工具 \"$name\" 不在白名单内，已拒绝执行")
                    }
                }
            }
        } catch (e: Exception) {
            JSONObject().put("error", "工具执行失败: ${e.message}")
        }
    }

    // 按工具名前缀判断所属的 Windows 规则领域，不属于任何领域时返回 null
    private fun windowsRuleDomainFor(name: String): String? = when {
        // Checks run in order and the first matching prefix wins, and both underscore and dotted
        // spellings are accepted for each domain.
        name.startsWith("win_network_") || name.startsWith("win.network.") -> "network"
        // For example, "win_bluetooth_scan" and "win_hid_list" both map to peripheral.
        name.startsWith("win_peripheral_") ||
            name.startsWith("win.peripheral.") ||
            name.startsWith("win_bluetooth_") ||
            name.startsWith("win_printer_") ||
            name.startsWith("win_audio_") ||
            name.startsWith("win_camera_") ||
            name.startsWith("win_hid_") ||
            name.startsWith("win_serial_") -> "peripheral"

        // Both "win.gpu_pcie." and "win.gpu-pcie." map to the same gpu_pcie domain.
        name.startsWith("win_gpu_") ||
            name.startsWith("win_display_") ||
            name.startsWith("win_monitor_") ||
            name.startsWith("win_pcie_") ||
            name.startsWith("win.gpu_pcie.") ||
            name.startsWith("win.gpu-pcie.") -> "gpu_pcie"

        name.startsWith("win_storage_") || name.startsWith("win.storage.") -> "storage"

        name.startsWith("win_memory_") || name.startsWith("win.memory.") -> "memory"

        // For example, "win_whea_errors" maps to boot_crash, while "win_unknown_x" matches no
        // prefix and yields null.
        name.startsWith("win_boot_") ||
            name.startsWith("win_bugcheck_") ||
            name.startsWith("win_crash_") ||
            name.startsWith("win_live_kernel_") ||
            name.startsWith("win_whea_") ||
            name.startsWith("win.boot_crash.") -> "boot_crash"
        else -> null
    }

    private fun webSearch(query: String): JSONObject {
        // A blank query, including the empty default that execute passes when "query" is missing,
        // is rejected before any search call.
        if (query.isBlank()) return JSONObject().put("error", "搜索关键词为空")
        return try {
            // The local try gives search failures their own message, with fallback text when the
            // exception message is null.
            DbManager.executeWebSearch(query)
        } catch (e: Exception) {
            JSONObject().put("error", "搜索失败: ${e.message ?: "未知错误"}")
        }
    }

    // 获取维修数据库的表结构，并补充各表的用途说明
    private fun getDatabaseSchema(args: JSONObject, workOrderId: String?): JSONObject {
        // The result counts as successful only when "ok" is true, so a missing "ok" is treated as
        // a failure.
        val schemaInfo = DbManager.getSchemaInfo(args, workOrderId)
        if (!schemaInfo.optBoolean("ok", false)) {
            // The reason is taken from "message", then from "error", then from fixed fallback
            // text.
            val msg = schemaInfo.optString("message", "").ifBlank {
                schemaInfo.optString("error", "")
            }.ifBlank { "未知原因" }
            return JSONObject().put("error", "维修数据库查询失败：$msg")
        }
        // 给缺少用途说明的表补上 purpose
        val purposes = mapOf(
            "board_data.boards" to "主板主表：每块已导入主板的总览（board_id、原理图文件名、页数）",
            "board_data.board_aliases" to "主板别名：把商品型号/板号变体映射到 board_id",
            "board_data.board_pages" to "主板原理图各页的内容摘要（页码、标题）",
            "board_data.big_chips" to "多引脚芯片（电源管理/EC/PCH/CPU/GPU等）：引脚 ref、芯片型号 chip_model、引脚名 pin_name、外部网络 external_net。查'芯片型号/引脚/由哪个芯片产生'来此表",
            "board_data.small_chips" to "体积较小的芯片/元件引脚（位号 ref、型号 chip_model、引脚 pin_name、外部网络）",
            "board_data.two_pin_components" to "两脚元件（电阻/电容/二极管/磁珠等）：part_spec 规格、pin1_net/pin2_net 两端网络",
            "board_data.pin_manual" to "芯片手册规格（按 model 型号）：引脚定义、输入输出、说明",
            "board_data.pin_manual_params" to "芯片手册补充参数",
            "board_data.pin_manual_zh" to "芯片手册中文注释",
            "board_data.signal_index" to "信号索引：网表信号名 net_name 总览（含分类、所在页）",
            "board_data.signal_detail" to "信号链路明细：每个信号 net_name 的连接端（end_ref 连接的器件/芯片、end_pin 引脚、via_components 经过元件）。查'信号由谁产生/连到哪个芯片'来此表",
            "board_data.signal_timing" to "信号时序信息（上电时序、信号与条件）",
            "board_data.power_net_index" to "电源网络索引：电源相关 net_name 总览",
            "board_data.power_wires" to "电源线连接明细（power net 各端点与经过元件）",
            "board_data.unresolved_refs" to "未解析的位号/引用列表",
            "public.repair_playbooks" to "维修手册/修复步骤（当前为空表）",
            "sessions.rule_engine_sessions" to "规则引擎会话记录"
        )
        // When "tables" is absent, annotation is skipped but the note is still added.
        val tables = schemaInfo.optJSONArray("tables")
        if (tables != null) {
            for (i in 0 until tables.length()) {
                val t = tables.getJSONObject(i)
                val key = t.optString("table", "")
                // An existing purpose is never overwritten, and the key must match the
                // "schema.table" form exactly, as in "board_data.boards".
                if (!t.has("purpose") && purposes.containsKey(key)) {
                    // This edits the table objects inside schemaInfo in place, so the returned
                    // object carries the added purposes.
                    t.put("purpose", purposes[key])
                }
            }
        }
        // Every successful result gets this note, and it replaces any "note" already present.
        schemaInfo.put(
            "note",
            "以下只包含当前账号已获授权的板号与可查询字段。查询资料必须使用 query_board_data，提交精确板号、白名单表名、字段和过滤条件；客户端不能执行 SQL 或批量导出。"
        )
        return schemaInfo
    }
}
