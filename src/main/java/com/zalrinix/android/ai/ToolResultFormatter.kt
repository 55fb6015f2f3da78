/*
 * Turns a tool's JSON result into a short Chinese plain-text summary. `format` first checks for an
 * error, then picks a formatter by tool name. Each formatter builds text with `buildString`, and
 * reads fields through `opt*` defaults, so missing keys become placeholder text instead of
 * exceptions. The board-data formatters share four lookup tables: display names and hints for
 * tables, labels for columns, and hidden sets for tables and columns. Small `JSONArray` extensions
 * at the end turn nullable arrays into lists or sequences. The object keeps no state that changes
 * between calls.
 */
package com.zalrinix.android.ai

import org.json.JSONArray
import org.json.JSONObject

internal object ToolResultFormatter {
    /**
     * Keyed by table name after `tableKey` strips the "board_data." prefix. Each value pairs a
     * display name with a hint. Insertion order is kept on purpose, because `formatSchema` sorts
     * its output by it. `formatBoardQuery` uses only the display name.
     */
    private val TABLE_LABELS = linkedMapOf(
        "power_sequence_current" to ("上电时序" to "从 G3 到 S0 的每一步、对应电源轨与使能条件"),
        "signal_timing_current" to ("信号时序" to "信号名、测量点、正常范围"),
        "power_net_index_current" to ("电源网络" to "网名、电压档、上电顺序、使能信号"),
        "power_probe_points" to ("测量点位" to "某个电源该在哪一点测、正常范围多少"),
        "chip_pins" to ("芯片引脚" to "位号、引脚号、引脚名、外接网络"),
        "two_pin_parts" to ("电阻/电容/电感等元件" to "位号、规格、两端各接什么网络"),
        "connector_pins" to ("接口与座子针脚" to "针脚号、功能、对应信号"),
        "net_signals" to ("信号走向" to "信号名、所在图纸页、经过的元件"),
        "board_overview" to ("整板框图" to "功能块与块之间的连接"),
        "board_pages" to ("图纸页目录" to "页码与标题"),
        "boards" to ("板号与机型" to "品牌、机型、平台"),
        "board_aliases" to ("板号别名" to "同一块板的其他写法")
    )

    /**
     * Checked only in `formatSchema`, before the `TABLE_LABELS` lookup, so these keys are never
     * listed as queryable categories.
     */
    private val HIDDEN_TABLES = setOf("signal_timing", "power_net_index")

    /**
     * Column names that have no entry here are still printed in `formatBoardQuery`, but as the
     * bare value with no label.
     */
    private val FIELD_LABELS = mapOf(
        "board_id" to "板号",
        "model" to "机型",
        "brand" to "品牌",
        "platform" to "平台",
        "alias_value" to "别名",
        "alias_type" to "别名类型",
        "page_no" to "图纸页",
        "title" to "标题",
        "sequence_order" to "顺序",
        "signal_name" to "信号",
        "step_name" to "步骤",
        "measurement_point" to "测量点",
        "normal_range" to "正常范围",
        "enable_signal" to "使能信号",
        "expected_delay_ms" to "延时(ms)",
        "note" to "说明",
        "net_name" to "网络",
        "voltage_class" to "电压档",
        "probe_role" to "测点用途",
        "reference_designator" to "位号",
        "pin_number" to "引脚",
        "pin_name" to "引脚名",
        "measurement_mode" to "测量方式",
        "required_power_state" to "所需供电状态",
        "expected_min" to "下限",
        "expected_max" to "上限",
        "unit" to "单位",
        "chip_class" to "芯片类别",
        "chip_model" to "芯片型号",
        "external_net" to "外接网络",
        "pin_function" to "引脚功能",
        "normal_voltage" to "正常电压",
        "operating_condition_note" to "工作条件",
        "judgement_method" to "判断方法",
        "remark" to "备注",
        "part_type" to "元件类型",
        "part_spec" to "规格",
        "pin1_power_net" to "1 脚网络",
        "pin2_power_net" to "2 脚网络",
        "category" to "类别",
        "part_number" to "料号",
        "pin_function_std" to "针脚功能",
        "net_signal" to "信号",
        "direction" to "方向",
        "continued_page" to "续接页",
        "passed_parts" to "经过元件",
        "endpoint_designator" to "终点位号",
        "endpoint_pin" to "终点引脚",
        "endpoint_net" to "终点网络",
        "anchor_block" to "功能块",
        "linked_block1" to "连接块 1",
        "linked_block2" to "连接块 2",
        "linked_block3" to "连接块 3",
        "channel1" to "通道 1",
        "channel2" to "通道 2",
        "channel3" to "通道 3",
        "pin1_linked_part" to "1 脚相连元件",
        "pin1_signal_flow" to "1 脚信号流向",
        "pin1_endpoint" to "1 脚终点",
        "pin2_linked_part" to "2 脚相连元件",
        "pin2_signal_flow" to "2 脚信号流向",
        "pin2_endpoint" to "2 脚终点",
        "endpoint_type" to "终点类型",
        "drawing_state" to "图面状态",
        "same_copper_endpoint" to "同铜终点",
        "through_endpoint" to "贯通终点",
        "series_parts" to "串联元件",
        "branch_protection" to "支路保护",
        "part_detail" to "元件详情",
        "circuit_structure" to "电路结构",
        "connection_state" to "连接状态"
    )

    /**
     * Any column named here is dropped from every row in `formatBoardQuery`, whatever its value.
     */
    private val HIDDEN_FIELDS = setOf(
        "id", "catalog_row_id", "template_row_id", "snapshot_row_id",
        "row_order", "workflow_id", "wire_no", "port_x", "port_y",
        "endpoint_x", "endpoint_y", "depth",
        "non_adjacent_break", "non_adjacent_direct",
        "evidence_source", "source_revision", "operating_condition_class"
    )

    /**
     * `label` appears only in the failure line and the generic fallback. `name` alone picks the
     * formatter.
     */
    fun format(name: String, label: String, result: JSONObject): String {
        // A non-blank "error" always wins. Otherwise only an explicit "ok": false counts as
        // failure, because a missing "ok" defaults to true, and its "message" or a default text
        // becomes the error. A blank or JSON null "error" counts as no error.
        val error = (if (result.isNull("error")) "" else result.optString("error")).ifBlank {
            if (!result.optBoolean("ok", true)) {
                result.optString("message", "工具未返回成功结果")
            } else {
                ""
            }
        }
        // Example: {"ok": false, "message": "超时"} with label "查询" returns "❌ 查询 失败：超时". Without
        // "message" it returns the default text instead.
        if (error.isNotBlank()) return "❌ $label 失败：$error"

        // Any tool name not listed falls through to `formatGeneric`, which dumps the top-level
        // keys.
        return when (name) {
            "get_device_info" -> formatDevice(result)
            "get_battery_info" -> formatBattery(result)
            "get_storage_info" -> formatStorage(result)
            "get_app_list" -> formatApps(result)
            "get_network_info" -> formatNetwork(result)
            "get_database_schema" -> formatSchema(result)
            "query_board_data" -> formatBoardQuery(result)
            "web_search" -> formatSearch(result)
            else -> formatGeneric(label, result)
        }
    }

    /**
     * Numeric fields go through `opt` so they print as returned. Only a missing key yields "未知".
     */
    private fun formatDevice(j: JSONObject): String = buildString {
        appendLine("设备信息（本次实时读取）")
        appendLine("系统：${j.optString("os", "未知")}（SDK ${j.opt("sdk") ?: "未知"}）")
        appendLine("品牌/型号：${j.optString("brand", "未知")} ${j.optString("model", "未知")}")
        appendLine("设备/硬件：${j.optString("device", "未知")} / ${j.optString("hardware", "未知")}")
        appendLine("CPU 架构：${j.optString("cpuAbi", "未知")}")
        appendLine("安全补丁：${j.optString("securityPatch", "未知")}")
        appendLine("内存：总计 ${j.opt("totalMemMB") ?: "未知"} MB，可用 ${j.opt("availMemMB") ?: "未知"} MB，占用 ${j.opt("memUsagePercent") ?: "未知"}%")
        // The closing note uses `append` rather than `appendLine`, so the text has no trailing
        // newline. The other formatters end the same way.
        append("说明：以上仅是当前状态，不能单独证明历史重启或故障原因。")
    }

    private fun formatBattery(j: JSONObject): String = buildString {
        // Warnings sit in a nested "list" array inside "warnings". If either is absent or the
        // array is empty, the fixed no-warning sentence is printed instead.
        val warnings = j.optJSONObject("warnings")
        val warningItems = warnings?.optJSONArray("list")
        appendLine("电池信息（本次实时读取）")
        appendLine("电量：${j.opt("level") ?: "未知"}%")
        appendLine("状态：${j.optString("statusText", "未知")}")
        appendLine("系统健康状态：${j.optString("health", "未知")}")
        appendLine("温度：${j.optString("temperatureC", "未知")}℃")
        appendLine("电压：${j.opt("voltage") ?: "未知"} mV")
        appendLine("电池技术：${j.optString("technology", "未知")}")
        if (warningItems != null && warningItems.length() > 0) {
            appendLine("当前提示：${warningItems.strings().joinToString("；")}")
        } else {
            appendLine("当前提示：系统接口未返回温度过高、损坏或低电量警告。")
        }
        append("说明：“健康”是 Android 当前状态码，不代表已经完成电池老化检测，也不能解释过去的重启。")
    }

    private fun formatStorage(j: JSONObject): String = buildString {
        appendLine("存储信息（本次实时读取）")
        appendStorage("内部存储", j.optJSONObject("internalStorage"))
        appendStorage("共享存储", j.optJSONObject("sharedStorage"))
        // A missing cache size prints as 0 KB, not as unknown.
        appendLine("本应用缓存：${j.optLong("appCacheKB", 0)} KB")
        append("说明：当前剩余空间只能说明现状，不能单独证明历史重启原因。")
    }

    /**
     * Appends one line per storage area. A missing object prints "未返回" instead of three unknown
     * numbers.
     */
    private fun StringBuilder.appendStorage(label: String, value: JSONObject?) {
        if (value == null) {
            appendLine("$label：未返回")
            return
        }
        appendLine(
            "$label：总计 ${value.optString("totalGB", "未知")} GB，" +
                "可用 ${value.optString("availGB", "未知")} GB，" +
                "占用 ${value.opt("usePercent") ?: "未知"}%"
        )
    }

    private fun formatApps(j: JSONObject): String = buildString {
        // A missing "apps" array becomes an empty one, so the count fallback and the loop both see
        // zero.
        val apps = j.optJSONArray("apps") ?: JSONArray()
        appendLine("应用清单（本次实时读取）")
        appendLine("本次返回：${j.optInt("count", apps.length())} 个；全部第三方应用：${j.optInt("thirdPartyCount", 0)} 个；全部安装项：${j.optInt("totalInstalled", 0)} 个")
        appendLine("是否截断：${if (j.optBoolean("truncated", false)) "是" else "否"}；本次可疑特征命中：${j.optInt("suspiciousCount", 0)} 个")
        if (apps.length() == 0) {
            appendLine("没有返回符合条件的应用。")
        } else {
            for (i in 0 until apps.length()) {
                // Entries that are not objects are skipped silently.
                val app = apps.optJSONObject(i) ?: continue
                // The display name falls back to the package name, then to "未知应用".
                val label = app.optString("label", app.optString("packageName", "未知应用"))
                val packageName = app.optString("packageName", "未知包名")
                // `strings()` turns a missing "suspicious" array into an empty list, so no hint
                // suffix is added.
                val suspicious = app.optJSONArray("suspicious").strings()
                append("• $label（$packageName）")
                if (suspicious.isNotEmpty()) append("；提示：${suspicious.joinToString("、")}")
                appendLine()
            }
        }
        append("说明：只按系统接口实际返回的包展示；“未命中特征”不等于已完成恶意软件排除。")
    }

    private fun formatNetwork(j: JSONObject): String = buildString {
        appendLine("网络信息（本次实时读取）")
        appendLine("网络能力：${if (j.optBoolean("hasInternetCapability", false)) "系统报告具备互联网能力" else "系统未报告互联网能力"}")
        // Both flags true gives "Wi‑Fi + 移动网络". Neither flag gives "未知".
        val transports = buildList {
            if (j.optBoolean("transportWifi", false)) add("Wi‑Fi")
            if (j.optBoolean("transportCellular", false)) add("移动网络")
        }.ifEmpty { listOf("未知") }
        appendLine("传输类型：${transports.joinToString(" + ")}")
        // Android reports "<unknown ssid>" when the SSID cannot be read. Any blank value, or any
        // value containing "unknown" in any case, shows as not authorised.
        val ssid = j.optString("wifiSSID", "").let { ssid ->
            if (ssid.isBlank() || ssid.contains("unknown", ignoreCase = true)) "未授权读取 SSID" else ssid
        }
        appendLine("Wi‑Fi：$ssid；RSSI ${j.opt("wifiSignalRssi") ?: "未知"} dBm；速率 ${j.opt("wifiLinkSpeed") ?: "未知"} Mbps")
        appendLine("IP：${j.optJSONArray("ipAddresses").strings().ifEmpty { listOf("未返回") }.joinToString("，")}")
        appendLine("DNS：${j.optJSONArray("dnsServers").strings().ifEmpty { listOf("未返回") }.joinToString("，")}")
        // The reachability line is written only when a "reachability" object is present.
        j.optJSONObject("reachability")?.let { reach ->
            appendLine("可达性探测：8.8.8.8=${reach.opt("google_8_8_8_8") ?: "未返回"}，www.baidu.com=${reach.opt("www_baidu_com") ?: "未返回"}")
        }
        val issues = j.optJSONArray("issues").strings()
        appendLine("当前问题：${issues.ifEmpty { listOf("未发现") }.joinToString("；")}")
        append("说明：可达性探测失败可能只是 ICMP 被限制，不能据此单独判定完全断网，更不能证明历史重启原因。")
    }

    /**
     * Example: "board_data.chip_pins" becomes "chip_pins". Names without the prefix pass through
     * unchanged.
     */
    private fun tableKey(raw: String): String = raw.removePrefix("board_data.")

    private fun formatSchema(j: JSONObject): String = buildString {
        val boards = j.optJSONArray("boards").boardNames()
        val tables = j.optJSONArray("tables") ?: JSONArray()
        appendLine("维修资料库（本账号可查）")
        if (boards.isEmpty()) {
            appendLine("当前账号还没有可查的主板资料。")
        } else {
            // Either flag marks the board list as partial when no larger total is given.
            val hasMoreData = j.optBoolean("truncated", false) ||
                j.optBoolean("hasMore", false)
            // With boards=5 and boardTotal=20, the first branch gives " 等（共 20 块，这里先列 5 块）". A
            // missing total defaults to 0, so that branch cannot fire.
            val totalBoards = j.optInt("boardTotal", 0)
            val suffix = when {
                totalBoards > boards.size -> " 等（共 $totalBoards 块，这里先列 ${boards.size} 块）"
                hasMoreData -> " 等（只列出前 ${boards.size} 块）"
                else -> "（共 ${boards.size} 块）"
            }
            appendLine("收录主板：${boards.joinToString("、")}$suffix")
        }
        // The table name comes from "name", falling back to "table". Hidden or unknown keys map to
        // null and are dropped, leaving (display name, hint) pairs.
        val readable = tables
            .objectsAsSequence()
            .mapNotNull { table ->
                val name = table.optString("name", table.optString("table", ""))
                val key = tableKey(name)
                if (key in HIDDEN_TABLES) null else TABLE_LABELS[key]
            }
            .toList()
        // The category list and the sample question are printed only when there is at least one
        // board. An account with no boards gets just the one notice line.
        if (boards.isNotEmpty()) {
            if (readable.isEmpty()) {
                appendLine("暂时没有可查的资料类别。")
            } else {
                appendLine("每块板可以查这些资料：")
                // 按 TABLE_LABELS 顺序输出，而不是数据库返回顺序。
                val order = TABLE_LABELS.values.toList()
                // `indexOf` finds each pair's position in `TABLE_LABELS`, so a listed table always
                // appears in the same slot, whatever order the schema returns.
                readable.sortedBy { order.indexOf(it) }.forEach { (label, hint) ->
                    appendLine("• $label：$hint")
                }
            }
        }
        if (boards.isNotEmpty()) {
            // The sample question is built from the first board name returned.
            append("直接问，例如「${boards.first()} 的上电时序第一步是什么」。")
        }
    }

    private fun formatSearch(j: JSONObject): String = buildString {
        val results = j.optJSONArray("results") ?: JSONArray()
        // The count is the raw array length, so entries that are not objects are counted but then
        // skipped below.
        appendLine("联网搜索结果：${results.length()} 条")
        for (i in 0 until results.length()) {
            val item = results.optJSONObject(i) ?: continue
            appendLine("• ${item.optString("title", "无标题")}")
            appendLine("  ${item.optString("url", "")}")
            val snippet = item.optString("snippet", "")
            if (snippet.isNotBlank()) appendLine("  $snippet")
        }
        // When there are results, the text ends with the newline from the last `appendLine`.
        if (results.length() == 0) append("没有搜索到结果。")
    }

    private fun formatBoardQuery(j: JSONObject): String = buildString {
        val rows = j.optJSONArray("rows") ?: JSONArray()
        // A table that is missing or unknown has no label, and the title falls back to "维修资料".
        val label = TABLE_LABELS[tableKey(j.optString("table", ""))]?.first
        // Both a blank value and the literal string "null" mean no single board.
        val boardId = j.optString("boardId", "").takeIf { it.isNotBlank() && it != "null" }
        // Example: boardId "X1" with table "board_data.chip_pins" gives "X1 · 芯片引脚". Without a
        // board id, only the label is shown.
        val title = listOfNotNull(boardId, label ?: "维修资料").joinToString(" · ")
        appendLine(title)
        if (rows.length() == 0) {
            appendLine("没有查到匹配的资料。")
        } else {
            // Prefers the server's "rowCount", which may exceed the rows returned. It falls back
            // to the number of rows received.
            val total = j.optInt("rowCount", rows.length())
            val moreHint = if (j.optBoolean("hasMore", false)) "（还有更多，可问得更具体些）" else ""
            appendLine("共 $total 条$moreHint：")
        }
        // "columns" only sets the order. Keys missing from it are still printed after the listed
        // ones.
        val columns = j.optJSONArray("columns").strings()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val segments = mutableListOf<String>()
            val rowKeys = row.keysList()
            // 先按 columns 给出的列顺序，再补上 columns 里没有的键
            val orderedKeys = columns.filter { it in rowKeys } + rowKeys.filter { it !in columns }
            for (key in orderedKeys) {
                if (key in HIDDEN_FIELDS) continue
                // board_id 已经在标题里说过；单板查询时不要每行重复一遍。
                if (key == "board_id" && boardId != null) continue
                val value = row.opt(key)
                // A missing value, a JSON null or a blank value leaves no empty "label：" segment.
                if (value == null || value == JSONObject.NULL || value.toString().isBlank()) continue
                val fieldLabel = FIELD_LABELS[key]
                // Example: "pin_name"="VCC" becomes "引脚名：VCC". An unknown key "foo"="bar" becomes
                // just "bar".
                segments += if (fieldLabel != null) "$fieldLabel：$value" else value.toString()
            }
            // A row whose fields are all hidden or empty produces no bullet at all.
            if (segments.isNotEmpty()) appendLine("• " + segments.joinToString("；"))
        }
        append("以上是资料库原样返回的内容，没有补写。")
    }

    /**
     * Prints each top-level key with its raw value. Nested objects appear as their JSON text, and
     * `trimEnd` removes the final newline.
     */
    private fun formatGeneric(label: String, j: JSONObject): String = buildString {
        appendLine("$label 已执行。")
        j.keys().forEach { key ->
            appendLine("$key：${j.opt(key)}")
        }
    }.trimEnd()

    /**
     * A null array gives an empty list. Entries that are not strings are converted by `optString`,
     * and blank results are dropped.
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }
    }

    /**
     * For object entries, "board_id" wins, then "boardId", then "model". A present but blank
     * "board_id" is not replaced, so that entry is dropped.
     */
    private fun JSONArray?.boardNames(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { index ->
            when (val item = opt(index)) {
                is JSONObject -> item.optString(
                    "board_id",
                    item.optString("boardId", item.optString("model", ""))
                )
                null -> ""
                else -> item.toString()
            }.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Lazily yields only the object entries. A null array yields an empty sequence.
     */
    private fun JSONArray?.objectsAsSequence(): Sequence<JSONObject> {
        if (this == null) return emptySequence()
        return (0 until length()).asSequence().mapNotNull { optJSONObject(it) }
    }

    /**
     * Copies the key iterator into a list, so `formatBoardQuery` can run repeated membership tests
     * and ordering on it.
     */
    private fun JSONObject.keysList(): List<String> {
        val iterator = keys()
        return buildList {
            while (iterator.hasNext()) add(iterator.next())
        }
    }
}
