package com.zalrinix.android.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网络诊断相关工具（联网能力自检 / 常见网路故障与修复建议）。
 *
 * 规则：
 *  - 使用 ConnectivityManager + WifiManager。
 *  - 所有操作均为只读，不修改网络配置。
 *  - WiFi / IP / DNS 读取与可达性探测中的异常被捕获，失败时将错误信息写入 JSON 字段。
 *  - 联网类检测（ping / 域名解析）可能耗时，调用方应放在 IO 线程执行。
 */
object NetworkTools {

    /**
     * 综合检测当前网络状态，并根据检测结果给出"常见故障修复建议"。
     *
     * 返回字段说明：
     *  - hasInternetCapability  : boolean  当前活动网络是否具备上网能力(来自 ConnectivityManager)
     *  - transportWifi          : boolean  当前是否通过 WiFi 传输
     *  - transportCellular      : boolean  当前是否通过蜂窝网络传输
     *  - ipAddresses            : JSONArray 当前设备 wlan / rmnet / radio / eth 接口上非回环的 IPv4 地址("接口名=地址")
     *  - wifiSSID               : String   已连接的 WiFi 名称(未连接时为"未连接 WiFi")
     *  - wifiSignalRssi         : Int?     WiFi 信号 RSSI(未连接时省略)
     *  - wifiLinkSpeed          : Int?     当前连接速度 Mbps(未连接时省略)
     *  - dnsServers             : JSONArray DNS 服务器地址(仅 API 29+ 读取)
     *  - reachability           : JSONObject 对 8.8.8.8 / www.baidu.com 的可达性探测结果
     *                              ← 说明：部分运营商会屏蔽 ICMP，导致 ping 不通但"能上网"，
     *                                因此 isReachable 失败**不能单独判定断网**，需结合
     *                                hasInternetCapability 综合判断。
     *  - issues                 : JSONArray 检测出的问题项(短句)
     *  - suggestions            : JSONArray 针对 issues 的修复建议
     *
     * 使用 `android` 自带网络 API + java.net，不依赖第三方库。
     * 实现思路：
     * 1. 通过 ConnectivityManager 获取当前活动网络及其 NetworkCapabilities，
     *    判断是否具备上网能力(NET_CAPABILITY_INTERNET)以及是走 WiFi 还是蜂窝网络。
     * 2. 通过 WifiManager 读取已连接的 WiFi 信息(SSID、信号、链路速度)；未连接时写入占位值，
     *    且不走蜂窝网络时记录 issues。
     * 3. 通过 NetworkInterface 枚举已启用的系统接口(wlan / rmnet / radio / eth)，收集所有非回环的
     *    IPv4 地址到 ipAddresses。
     * 4. 对 8.8.8.8 与 www.baidu.com 用 InetAddress.isReachable(3s) 做可达性探测，
     *    未通过或异常时记录 issues。
     * 5. 根据以上结果，归纳 issues 并给出"常见故障修复建议"。
     */
    fun diagnoseNetwork(context: Context): JSONObject {
        val o = JSONObject()
        val issues = mutableListOf<String>()
        val suggestions = mutableListOf<String>()

        // ---------- 1. 当前活动网络 ----------
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        // With no active network, no capabilities are queried. A null caps makes all three flags
        // below false.
        val caps = if (activeNetwork != null) cm.getNetworkCapabilities(activeNetwork) else null

        val hasInternetCap = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val transportWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val transportCell = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

        o.put("hasInternetCapability", hasInternetCap)
        o.put("transportWifi", transportWifi)
        o.put("transportCellular", transportCell)

        if (activeNetwork == null) {
            issues += "当前没有任何活动网络连接"
        }
        // With no active network this also fires, so that case always records both issues.
        if (!hasInternetCap) {
            issues += "当前网络不具备上网能力(可能处于受限连接)"
        }

        // ---------- 2. WiFi 信息 ----------
        try {
            val wifiMgr = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val info = wifiMgr.connectionInfo
            // When this branch is skipped, wifiSignalRssi and wifiLinkSpeed are left out of the
            // result, not filled with placeholders. With no Wi-Fi connection the platform gives
            // "<unknown ssid>" too, so that name counts only while Wi-Fi carries the network.
            if (info != null && info.ssid != null && (transportWifi || info.ssid != WifiManager.UNKNOWN_SSID)) {
                // Android 10+ 无定位权限时 SSID 会返回 "<unknown ssid>"，这里照实输出
                o.put("wifiSSID", info.ssid.toString())
                o.put("wifiSignalRssi", info.rssi)
                o.put("wifiLinkSpeed", info.linkSpeed)
            } else {
                o.put("wifiSSID", "未连接 WiFi")
                // Missing Wi-Fi counts as an issue only when traffic is not on cellular.
                if (!transportCell) {
                    issues += "未连接任何 WiFi"
                }
            }
        } catch (e: Exception) {
            // org.json removes the key when the value is null, so an exception without a message
            // leaves no wifiError field at all.
            o.put("wifiError", e.message)
        }

        // ---------- 3. IP 地址列表 ----------
        try {
            val ips = mutableListOf<String>()
            val ifaces = NetworkInterface.getNetworkInterfaces()
            if (ifaces != null) {
                for (intf in Collections.list(ifaces)) {
                    if (!intf.isUp) continue
                    // 仅收集 WiFi / 蜂窝 / 以太网等有意义的接口
                    if (!intf.name.startsWith("wlan") && !intf.name.startsWith("rmnet") &&
                        !intf.name.startsWith("radio") && !intf.name.startsWith("eth")) continue
                    val addrs = intf.inetAddresses ?: continue
                    for (addr in Collections.list(addrs)) {
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            ips += "${intf.name}=${addr.hostAddress}"
                        }
                    }
                }
            }
            val ipArr = JSONArray()
            for (ip in ips) ipArr.put(ip)
            o.put("ipAddresses", ipArr)
            // This is reached only when enumeration succeeds. An exception writes ipError instead
            // and adds no issue.
            if (ips.isEmpty()) issues += "未获取到有效 IP 地址"
        } catch (e: Exception) {
            o.put("ipError", e.message)
        }

        // ---------- 3.1 DNS 服务器(仅 API 29+ 读取，低版本为空列表) ----------
        try {
            val dnsList = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val lp = cm.getLinkProperties(activeNetwork)
                lp?.dnsServers?.forEach { dnsList += it.hostAddress ?: "" }
            }
            val dnsArr = JSONArray()
            for (d in dnsList) dnsArr.put(d)
            o.put("dnsServers", dnsArr)
        } catch (e: Exception) {
            o.put("dnsError", e.message)
        }

        // ---------- 4. 可达性探测 ----------
        // ⚠️ 8.8.8.8 用 ICMP Echo 探测：部分运营商/宽带会屏蔽 ICMP，
        //    这会导致 www.baidu.com 能开网页但 8.8.8.8 ping 不通。
        //    因此本字段 false 不能单独判定"断网"，仅作辅助参考。
        val reach = JSONObject()
        // 探测目标可由设置 network_probe 改指（例如测试时指向本机），默认仍为 8.8.8.8 / www.baidu.com。
        val probes = context.getSharedPreferences("network_probe", Context.MODE_PRIVATE)
        // 8.8.8.8（ICMP 探测）
        try {
            // The two probes run one after the other. Each has a 3000 ms timeout plus name lookup
            // time, so this method can block for several seconds.
            val ok = InetAddress.getByName(probes.getString("ip_host", "8.8.8.8")).isReachable(3000) // 3s 超时
            reach.put("google_8_8_8_8", ok)
            if (!ok) {
                issues += "8.8.8.8 ICMP 可达性探测未通过（可能被网络策略限制，不等于断网）"
            }
        } catch (e: Exception) {
            reach.put("google_8_8_8_8", "error: ${e.message}")
            issues += "外网连通性测试失败"
        }
        // www.baidu.com(依赖 DNS 解析 + 可达性探测)
        try {
            val ok = InetAddress.getByName(probes.getString("name_host", "www.baidu.com")).isReachable(3000)
            reach.put("www_baidu_com", ok)
            if (!ok) {
                issues += "www.baidu.com 可达性探测未通过（需结合系统网络能力与实际 HTTP 请求判断）"
            }
        } catch (e: Exception) {
            reach.put("www_baidu_com", "error: ${e.message}")
            // This text must keep the substring "DNS", because the suggestion check below matches
            // on it.
            issues += "域名解析/访问异常(可能 DNS 被劫持)"
        }
        o.put("reachability", reach)

        // ---------- 5. 常见故障修复建议 ----------
        if (issues.isEmpty()) {
            suggestions += "网络连接正常，未发现问题"
        } else {
            if (activeNetwork == null) {
                suggestions += "尝试开启/切换移动数据或 WiFi"
            }
            if (transportWifi && !hasInternetCap) {
                suggestions += "尝试在 WiFi 设置中[忘记并重新连接]该网络"
            }
            // Only the lookup-failure issue contains "DNS". A plain unreachable result does not
            // trigger this.
            if (issues.any { it.contains("DNS") }) {
                suggestions += "将 DNS 改为 8.8.8.8 / 114.114.114.114 后重试(排查 DNS 劫持)"
            }
            // 仅在联网本身被证伪时才建议"重连网络"；ICMP 不通不触发此项
            if (!hasInternetCap || activeNetwork == null) {
                suggestions += "先检查 WiFi/移动数据连接，再决定是否需要重新连接网络"
            }
        }
        // Both arrays keep the order in which the checks ran.
        o.put("issues", JSONArray().apply { issues.forEach { put(it) } })
        o.put("suggestions", JSONArray().apply { suggestions.forEach { put(it) } })
        return o
    }
}
