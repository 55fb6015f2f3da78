"""Stand-in of the language model behind the gateway stub's POST /v1/ai/chat/completions (stubs/gateway/,
a replacement of the app's HTTP gateway written from the app's callers: AiService, ToolExecutor, ToolPolicy).
Deterministic: a question picks one tool from its words (tool and argument names as ToolExecutor reads
them), and one more step asked for after "然后" once the first result is back; tool results are written up
as text; nothing fitting gets a short answer built from the question."""
import json
import re

FINAL = "本次提问可用的查询步数已经用完。"  # AiService.FINAL_ANSWER_SIGNAL
OFF = ("关闭", "关掉", "关上", "禁用", "off", "disable")
PKG = re.compile(r"(?<![A-Za-z0-9_.])[a-zA-Z][a-zA-Z0-9_]*(?:\.[a-zA-Z][a-zA-Z0-9_]*)+")
WINDOWS = [(("网络", "network", "wifi"), "win_network_diagnose"), (("磁盘", "硬盘", "disk"), "win_storage_health"),
           (("蓝屏", "崩溃", "bsod", "crash"), "win_bugcheck_analyze")]
PANELS = [(("wifi", "wi-fi", "无线", "wlan"), "wifi"), (("蓝牙", "bluetooth"), "bluetooth"),
          (("定位", "位置", "location", "gps"), "location"), (("存储", "storage"), "storage"),
          (("流量", "移动数据", "漫游", "data"), "data"), (("开发者", "developer"), "developer"),
          (("飞行", "airplane"), "airplane"), (("应用", "app", "apps"), "app")]
TABLES = [(("信号时序", "signal timing"), "signal_timing_current"), (("上电时序", "时序", "power sequence"), "power_sequence_current"),
          (("电源网络", "供电网络", "power net"), "power_net_index_current"), (("测量点", "测点", "probe"), "power_probe_points"),
          (("引脚", "芯片", "pin", "chip"), "chip_pins"), (("电阻", "电容", "电感", "元件"), "two_pin_parts"),
          (("接口", "座子", "针脚", "connector"), "connector_pins"), (("走向", "连到", "net"), "net_signals"),
          (("框图", "功能块", "overview"), "board_overview"), (("图纸页", "页码", "目录", "page"), "board_pages"),
          (("别名", "alias"), "board_aliases"), (("机型", "品牌", "平台", "brand"), "boards")]
DEVICE = [(("电池", "电量", "充电", "battery"), "get_battery_info"), (("存储", "空间", "storage"), "get_storage_info"),
          (("网络", "网速", "上网", "联网", "断网", "wifi", "network", "internet"), "get_network_info"),
          (("应用", "软件", "app", "apps"), "get_app_list"), (("设备", "型号", "系统版本", "手机信息", "device"), "get_device_info")]
LOCAL = ("本机", "这台手机", "在手机上", "on this phone", "locally")


def has(text, *words):
    low = text.lower()
    return any(re.search(r"(?<![a-z0-9])" + re.escape(w) + r"(?![a-z0-9])", low) if w.isascii() else w in text
               for w in words)


def first(pairs, text):
    return next((value for words, value in pairs if has(text, *words)), None)


def tokens(text):
    """Words of a search: ASCII words and CJK character pairs."""
    low = text.lower()
    words = set(re.findall(r"[a-z0-9_#]{2,}", low))
    for run in re.findall(r"[\u4e00-\u9fff]+", low):
        words.update([run] if len(run) == 1 else [run[i:i + 2] for i in range(len(run) - 1)])
    return words


def is_question(m):
    return m.get("role") == "user" and str(m.get("content") or "").strip() != FINAL


def kind(messages, tool_choice):
    """question: the user asked (a question sent again after plain assistant text counts too); tools: tool
    results came back; final: text only."""
    last = next((m for m in reversed(messages) if m.get("role") != "assistant" or m.get("tool_calls")), messages[-1])
    if tool_choice == "none" or not (is_question(last) or last.get("role") == "tool"):
        return "final"
    return "tools" if last.get("role") == "tool" else "question"


def answer(messages, kind, boards, tables, work_order_id, tools):
    start = max([i for i, m in enumerate(messages) if is_question(m)] or [-1])
    q = str(messages[start].get("content") or "") if start >= 0 else ""
    if kind != "question":
        names, results = {}, []
        for m in messages[start + 1:]:
            for tc in m.get("tool_calls") or []:
                names[tc.get("id")] = (tc.get("function") or {}).get("name", "")
            if m.get("role") == "tool":
                try:
                    res = json.loads(m.get("content") or "")
                except ValueError:
                    res = {"text": m.get("content")}
                results.append(describe(names.get(m.get("tool_call_id"), "tool"), res, q))
        then = pick(q.split("然后", 1)[1], messages, boards, tables, work_order_id) if kind == "tools" and "然后" in q else {}
        if "tool" in then and then["tool"] not in names.values():  # a second step asked for after "然后"
            return then
        return {"text": "\n\n".join(results) if results else plain(q)}
    out = pick(q, messages, boards, tables, work_order_id)
    return {"text": plain(q)} if "tool" in out and tools and out["tool"] not in tools else out


def call(name, **args):
    return {"tool": name, "args": args}


def pick(q, messages, boards, tables, wo):
    if has(q, "windows", "win10", "win11", "电脑上", "电脑端", "这台电脑", "我的电脑"):
        return {"local": {"domain": "windows", "tool": first(WINDOWS, q) or "win_system_overview", "args": {}},
                "text": "这个问题需要在 Windows 电脑上检测。"}
    found = re.search(r"WO\d{8}-\d{4}", q)
    oid = found.group(0) if found else (wo or "")
    pkg = (PKG.search(q) or [""])[0]
    if has(q, "总结", "summary", "summarize"):
        if not oid:
            asked = [str(m.get("content"))[:80] for m in messages if is_question(m)][-5:]
            return {"text": "维修总结（本会话没有关联服务端工单，以下只列出会话里说过的情况）：\n" + "\n".join("• " + a for a in asked)}
        return call("get_work_order", order_id=oid)
    if has(q, "搜索", "搜一下", "网上查", "search"):
        query = re.sub(r"(帮我|请)?(联网)?(搜索|搜一下)(一下)?|search( for)?", "", q, flags=re.I).strip(" ：:，,。?？")
        return call("web_search", query=query or q)
    if has(q, "卸载", "uninstall"):
        return call("uninstall_app", packageName=pkg) if pkg else {"text": "请告诉我要卸载的应用包名，例如 com.example.app。"}
    if pkg and has(q, "详情", "details"):
        return call("open_app_details", packageName=pkg)
    if pkg and has(q, "打开", "启动", "open", "launch"):
        return call("open_app", packageName=pkg)
    numbers = [float(n) for n in re.findall(r"(?<![A-Za-z0-9_.])\d+(?:\.\d+)?", q)]
    if has(q, "音量", "volume"):
        return call("set_volume", percent=next((int(n) for n in numbers if n <= 100), 50), isMusic=not has(q, "系统", "铃声", "system", "ring"))
    if has(q, "设置页", "设置界面", "系统设置", "settings"):
        return call("open_settings", panel=first(PANELS, q) or "wifi")
    if has(q, "蓝牙", "bluetooth"):
        return call("toggle_bluetooth", enable=not has(q, *OFF))
    if has(q, "飞行模式", "airplane", "flight mode"):
        return call("toggle_airplane", enable=not has(q, *OFF))
    caps = [t for t in re.findall(r"(?<![A-Za-z0-9_])[A-Z][A-Z0-9_]{2,}#?", q) if re.search(r"[\d_#]", t)]
    if has(q, "测得", "测到", "量得", "量到", "实测", "measured") and numbers:
        point = caps[0] if caps else ""
        m = re.search(r"(-?\d+(?:\.\d+)?)\s*(mV|V|mA|A|kΩ|Ω|ohm|W|Hz)?", q.replace(point, "") if point else q)
        return call("log_measurement", order_id=oid, measurement_point=point, value=m.group(1) if m else "",
                    unit=(m.group(2) or "") if m else "", note=q[:200])
    if has(q, "结案", "修好了", "已修好", "fixed"):
        return call("log_repair_event", order_id=oid, event_type="complete", status="completed", description=q[:500])
    if has(q, "更换", "换了", "补焊", "重焊", "维修记录", "replaced", "repaired", "reflow"):
        return call("log_repair_event", order_id=oid, event_type="replace" if has(q, "更换", "换了", "replaced") else "repair",
                    description=q[:500])
    if has(q, "工单", "work order", "work orders"):
        if oid and not has(q, "列表", "所有", "全部", "list", "all"):
            return call("get_work_order", order_id=oid)
        return call("list_work_orders", limit=20)
    board = next((name for name, _ in boards if name.lower() in q.lower()), None)
    if board or has(q, "板号", "主板", "board", "原理图", "上电时序"):
        if not board:
            board = (re.search(r"[A-Za-z]{1,5}-?[A-Za-z]?\d{2,5}[A-Za-z0-9-]*", q) or [""])[0]
        table = first(TABLES, q) or "power_sequence_current"
        args = {"board_query": board, "table": table}
        token = next((t for t in caps if t not in board.upper()), None)
        if token:
            args["filters"] = {tables[table]["key"]: token}
        return call("query_board_data", **args)
    if has(q, "数据库", "资料库", "database", "schema"):
        return call("get_database_schema")
    tool = first(DEVICE, q)
    if not tool:
        return {"text": plain(q)}
    args = {}
    if tool == "get_app_list" and has(q, "第三方", "third-party"):
        args = {"thirdPartyOnly": True}
    elif tool == "get_app_list" and has(q, "系统应用", "system apps"):
        args = {"systemOnly": True}
    if has(q, *LOCAL):
        return {"local": {"domain": "android", "tool": tool, "args": args}, "text": "这个问题由手机本机执行。"}
    return call(tool, **args)


def plain(q):
    s = re.sub(r"get_\w+", "", q, flags=re.I).replace("调用", "")[:60].strip()
    return f"收到：「{s}」。我可以读取电池、存储、网络、应用和设备信息，查询板号资料与工单，或联网搜索；请说得更具体些。" \
        if s else "请描述你遇到的问题。"


def describe(name, res, q):
    if not isinstance(res, dict):
        return f"{name}：{str(res)[:300]}"
    err = res.get("error") if isinstance(res.get("error"), str) else ""
    if err or res.get("ok") is False:
        return f"「{name}」没有完成：{err or res.get('message') or '未说明原因'}"
    if name == "query_board_data":
        rows = res.get("rows") or []
        lines = ["• " + "；".join(f"{k}：{v}" for k, v in r.items() if k != "board_id" and v not in ("", None)) for r in rows[:10]]
        head = f"{res.get('boardId') or ''} {str(res.get('table', '')).removeprefix('board_data.')}：共 {res.get('rowCount', len(rows))} 条"
        return head + ("\n" + "\n".join(lines) if lines else "，没有查到匹配的资料。")
    if name == "get_database_schema":
        boards = "、".join(str(b.get("board_id")) for b in res.get("boards") or [])
        names = "、".join(str(t.get("table", "")).removeprefix("board_data.") for t in res.get("tables") or [])
        return f"资料库收录主板：{boards or '无'}。可查的资料表：{names}。提问时请给出精确板号。"
    if name == "web_search":
        items = res.get("results") or []
        found = "".join(f"\n{i}. {x.get('title')}（{x.get('url')}）：{x.get('snippet', '')}" for i, x in enumerate(items, 1))
        return f"联网搜索「{res.get('query', '')}」找到 {len(items)} 条：{found or '没有相关结果。'}\n以上来自网页，仅供参考。"
    if name == "list_work_orders":
        orders = (res.get("data") or {}).get("orders") or []
        return f"共有 {len(orders)} 张工单：" + "".join(
            f"\n• {o.get('id')}（{o.get('status')}）{o.get('brand_model') or o.get('board_no') or ''}：{str(o.get('symptom', ''))[:40]}" for o in orders)
    if name in ("get_work_order", "log_measurement", "log_repair_event"):
        o = res.get("data") or {}
        ms = "；".join(f"{m.get('measurement_point') or '测点'} = {m.get('value')}{m.get('unit') or ''}" for m in o.get("measurements") or []) or "未记录"
        evs = "；".join(e.get("description") or e.get("event_type", "") for e in o.get("repair_events") or []) or "未记录"
        if has(q, "总结", "summary", "summarize"):
            return "\n".join([f"工单 {o.get('id')} 维修总结", f"故障现象：{o.get('symptom') or '未记录'}", f"检测与测量：{ms}",
                              f"根因：{o.get('conclusion') or '未记录'}", f"实际处理：{evs}",
                              f"验证结果：{'已结案' if o.get('status') == 'completed' else '未记录'}", "遗留风险：未记录"])
        done = {"log_measurement": "已记下测量。", "log_repair_event": "已记下维修记录。"}.get(name, "")
        return f"{done}工单 {o.get('id')}（{o.get('status')}）：板号 {o.get('board_no') or '未填写'}，现象 {o.get('symptom') or '未记录'}；测量：{ms}；处理：{evs}。"
    fields = [f"{k}：{v}" for k, v in res.items() if k not in ("ok", "quota") and not isinstance(v, (dict, list))][:6]
    return f"{name} 结果：" + ("；".join(fields) or "已完成")
