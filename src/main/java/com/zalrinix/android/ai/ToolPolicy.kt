package com.zalrinix.android.ai

import org.json.JSONObject

/**
 * Client-side policy for the AI agent's tools: which tools need the owner's
 * confirmation, which read untrusted content, and which are answered by the
 * gateway model.
 */
object ToolPolicy {

    /** Tools that change something on the device — always confirm. */
    private val MUTATING: Set<String> = setOf(
        "uninstall_app", "open_app", "set_volume", "toggle_airplane", "toggle_bluetooth",
    )

    /** Tools whose results carry untrusted web content. */
    private val UNTRUSTED_SOURCE: Set<String> = setOf("web_search")

    /**
     * Tools that are fully answered gateway-side: the gateway model writes
     * the prose that comes back with the result.
     */
    private val ANSWERED_BY_GATEWAY_MODEL: Set<String> = setOf(
        // Database tools
        "get_database_schema", "query_board_data", "get_work_order",
        "list_work_orders", "log_measurement", "log_repair_event",
        // Web search
        "web_search",
    )

    /** Does this tool change something on the device? */
    fun isMutating(name: String): Boolean = name in MUTATING

    /** Does this tool read the open web / another untrusted source? */
    fun readsUntrustedContent(name: String): Boolean = name in UNTRUSTED_SOURCE

    /** Is this tool's prose already a gateway-written answer? */
    fun answeredByGatewayModel(name: String): Boolean = name in ANSWERED_BY_GATEWAY_MODEL

    /**
     * Must the owner tap a confirmation before this tool runs?
     * Only mutating tools ask.
     */
    fun requiresConfirmation(name: String): Boolean = isMutating(name)

    /**
     * The human-readable plan shown in the confirmation sheet — what will
     * actually happen, in words the owner can judge.
     */
    fun describePlan(name: String, args: JSONObject): String = when (name) {
        "uninstall_app" -> "卸载应用：${args.optString("packageName", "(未指定包名)")}\n" +
            "确认后会调起系统卸载页，仍需在系统页面再确认一次。"
        "open_app" -> "打开应用：${args.optString("packageName", "(未指定包名)")}"
        "set_volume" -> "设置${if (args.optBoolean("isMusic", true)) "媒体" else "系统"}音量为 ${args.optInt("percent", 50)}%"
        "toggle_airplane" -> "打开系统飞行模式设置页（${if (args.optBoolean("enable", true)) "请求开启" else "请求关闭"}），需要你在系统页面手动完成"
        "toggle_bluetooth" -> "${if (args.optBoolean("enable", true)) "开启" else "关闭"}蓝牙（Android 12 及以上只能打开系统蓝牙设置页，由你手动开关）"
        else -> "$name $args"
    }

    /**
     * The tool result the model reads when the owner declines the confirmation
     * — the action did not run, and the model is told not to retry it.
     */
    fun declinedResult(name: String): JSONObject = JSONObject()
        .put("ok", false)
        .put("blocked", true)
        .put("reason", "user_declined")
        .put(
            "message",
            "用户在确认框里拒绝了「$name」，该操作没有执行。请不要重试，先问清楚用户的意图。",
        )

    /**
     * The tool result the model reads when it asks for a mutating tool after
     * untrusted web content has been read in this turn.
     */
    fun untrustedContentResult(name: String): JSONObject = JSONObject()
        .put("ok", false)
        .put("blocked", true)
        .put("reason", "untrusted_content_seen")
        .put(
            "message",
            "本轮已经读入过联网搜索结果（不可信内容），因此不再执行修改类工具「$name」。" +
                "请把建议如实告诉用户，由用户在新的一轮里自己发起这个操作。",
        )
}
