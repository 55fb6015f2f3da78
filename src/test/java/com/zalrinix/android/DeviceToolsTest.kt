/*
 * Runs each device tool through ToolExecutor exactly as the agent would, after setting memory,
 * battery, storage, installed packages, network, Wi-Fi and audio state through Robolectric's
 * shadows, and checks the JSON each tool returns. The tool helper builds a fresh executor for
 * every call and blocks on it, so each result reflects the shadow state at that moment. Action
 * tools are checked by the intents they start, read one at a time from the application's queue of
 * started activities, so the order in which started() is called has to match the order of the tool
 * calls. Refusals are checked by their ok flag and message, and by the absence of any started
 * activity.
 */
package com.zalrinix.android

import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.provider.Settings
import com.zalrinix.android.ai.ToolExecutor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo

/** Job 32: the device tools as the agent calls them (ToolExecutor), on device state set through Robolectric's shadows. */
class DeviceToolsTest : AppTest() {

    /**
     * Parses args as JSON before the call, so every args string here must be a valid JSON object;
     * the default "{}" means no arguments.
     */
    private fun tool(name: String, args: String = "{}"): JSONObject = runBlocking { ToolExecutor(context).execute(name, JSONObject(args)) }

    /**
     * Turns a JSON array of strings under key into a Kotlin list so it can be compared with listOf
     * in one assertion.
     */
    private fun strings(json: JSONObject, key: String) = json.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }

    /**
     * Removes and returns the next queued started intent, so each call consumes one; calling it
     * when nothing was started gives null.
     */
    private fun started(): Intent = shadowOf(context as Application).nextStartedActivity

    /**
     * The icon default of 1 and permission default of 0 keep a package free of the "no icon" and
     * "too many permissions" flags unless a test asks for them. Permission names are generated as
     * P0, P1 and so on, so only their count matters.
     */
    private fun install(pkg: String, label: String, flags: Int = 0, icon: Int = 1, permissions: Int = 0) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = Array(permissions) { "android.permission.P$it" }
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.flags = flags
                this.icon = icon
            }
        })
    }

    /**
     * The shl 20 shift turns the memory values into megabytes: 8000 MB total and 3000 MB
     * available, so 5000 of 8000 MB are in use, which is 62.5 percent and is expected back as 63.
     */
    @Test fun systemBatteryAndStorageReadTheDeviceState() {
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8000L shl 20; availMem = 3000L shl 20 },
        )
        // A sticky broadcast stays registered, so the tool's later read of ACTION_BATTERY_CHANGED
        // receives these extras. The temperature is given in tenths of a degree: 612 becomes
        // "61.2".
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_DEAD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 612).putExtra(BatteryManager.EXTRA_VOLTAGE, 3700),
        )
        // With 4096-byte blocks, 128 shl 18 blocks make 128 GB and 30 shl 18 make 30 GB, so 98 of
        // 128 GB are used, 76.6 percent, expected as 77.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 128 shl 18, 30 shl 18, 30 shl 18)  // 4 KB blocks: 128 GB, 30 GB free

        val system = tool("get_device_info")
        assertEquals(8000L, system.getLong("totalMemMB"))
        assertEquals(63L, system.getLong("memUsagePercent"))

        val battery = tool("get_battery_info")
        assertEquals(10, battery.getInt("level"))
        assertEquals("充电中", battery.getString("statusText"))
        assertEquals("损坏", battery.getString("health"))
        assertEquals("61.2", battery.getString("temperatureC"))
        // A single reading produces four warnings: 61.2 degrees triggers both temperature
        // warnings, the health value is dead, and level 10 of scale 100 is under 15 percent. The
        // list is compared in that exact order.
        val warnings = battery.getJSONObject("warnings").getJSONArray("list")
        assertEquals(
            listOf("电池温度偏高(61.2℃)，注意散热", "电池温度严重过高！有胀包风险，请立即停止使用", "电池已损坏，建议更换", "电量不足 15%，建议充电"),
            (0 until warnings.length()).map { warnings.getString(it) },
        )

        val internal = tool("get_storage_info").getJSONObject("internalStorage")
        assertEquals(77L, internal.getLong("usePercent"))
        assertEquals("128.0", internal.getString("totalGB"))
        assertEquals("30.0", internal.getString("availGB"))
    }

    /**
     * Installs 84 packages: badapp, com.admin.app, one system package and 81 bulk ones. The "%02d"
     * padding keeps the bulk labels "Zz 00" to "Zz 80" of equal width.
     */
    @Test fun appListFiltersTruncatesAndFlagsSuspiciousApps() {
        install("badapp", "Bad Tool", icon = 0, permissions = 20)
        install("com.admin.app", "Admin Tool")
        shadowOf(context.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("com.admin.app", "com.admin.app.Receiver"))
        install("com.android.fake", "Fake System", flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        repeat(81) { install("com.bulk.app$it", "Zz %02d".format(it)) }

        // Third-party means every package except the one carrying FLAG_SYSTEM, which leaves 83.
        // Only 80 are listed and truncated is set, while totalInstalled and systemCount still
        // count all 84.
        val third = tool("get_app_list", """{"thirdPartyOnly": true}""")
        assertEquals(83, third.getInt("count"))
        assertTrue(third.getBoolean("truncated"))
        assertEquals(80, third.getJSONArray("apps").length())
        assertEquals(84, third.getInt("totalInstalled"))
        assertEquals(1, third.getInt("systemCount"))
        assertEquals(2, third.getInt("suspiciousCount"))
        val apps = third.getJSONArray("apps")
        // The asserted order puts com.admin.app first and badapp second, ahead of every "Zz"
        // package; these are the only two flagged, which matches suspiciousCount 2.
        assertEquals("com.admin.app", apps.getJSONObject(0).getString("packageName"))
        assertEquals(listOf("已激活为设备管理器(可防卸载，需谨慎)"), strings(apps.getJSONObject(0), "suspicious"))
        // badapp collects three flags at once: its package name has no dot, icon 0 counts as none,
        // and 20 requested permissions count as too many.
        assertEquals(listOf("包名不标准(缺少点分段)", "无图标", "申请权限过多(20 项)"), strings(apps.getJSONObject(1), "suspicious"))

        val system = tool("get_app_list", """{"systemOnly": true}""").getJSONArray("apps")
        assertEquals(1, system.length())
        // Setting FLAG_UPDATED_SYSTEM_APP on top of FLAG_SYSTEM is what raises this package's
        // flag.
        assertEquals(listOf("系统应用被更新过(可能是恶意伪装)"), strings(system.getJSONObject(0), "suspicious"))

        // Lowercase "bad tool" finds the label "Bad Tool", so the keyword matches labels
        // regardless of case, and it matches only that one package.
        val byLabel = tool("get_app_list", """{"keyword": "bad tool"}""").getJSONArray("apps")
        assertEquals("badapp", byLabel.getJSONObject(0).getString("packageName"))
        assertEquals(1, byLabel.length())
    }

    @Test fun networkDiagnosisProbesThisMachine() {
        // The shadow's default active network is given internet capability and Wi-Fi transport;
        // the Wi-Fi info carries the SSID and an RSSI of -55.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setSSID("ShopNet")
        shadowOf(wifi).setRssi(-55)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)

        val online = tool("get_network_info")
        assertTrue(online.getBoolean("hasInternetCapability"))
        assertTrue(online.getBoolean("transportWifi"))
        // The SSID comes back wrapped in quotes, just as the shadow WifiInfo reports it.
        assertEquals("\"ShopNet\"", online.getString("wifiSSID"))
        assertEquals(-55, online.getInt("wifiSignalRssi"))
        // Both probes go where the network_probe setting points: this machine.
        val reach = online.getJSONObject("reachability")
        assertEquals(true, reach.get("google_8_8_8_8"))
        assertEquals(true, reach.get("www_baidu_com"))
        // With both probes reachable and internet capability present, no issue about reachability,
        // DNS or internet capability may appear.
        assertTrue(strings(online, "issues").none { it.contains("可达性") || it.contains("DNS") || it.contains("上网能力") })

        // A null active network together with an empty WifiInfo models a device with no connection
        // at all. The unknown-SSID value is reported as "未连接 WiFi".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance())  // "<unknown ssid>"
        val offline = tool("get_network_info")
        assertEquals("未连接 WiFi", offline.getString("wifiSSID"))
        assertTrue(strings(offline, "issues").containsAll(listOf("当前没有任何活动网络连接", "当前网络不具备上网能力(可能处于受限连接)", "未连接任何 WiFi")))
        assertTrue(strings(offline, "suggestions").contains("尝试开启/切换移动数据或 WiFi"))
    }

    /**
     * Registers a launcher activity for com.shop.app so open_app can resolve and start it. Each
     * tool call is followed by started() to take the intent that call produced.
     */
    @Test fun actionsOpenTheSystemPages() {
        val shop = ComponentName("com.shop.app", "com.shop.app.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(shop)
        shadowOf(context.packageManager).addIntentFilterForActivity(shop, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        assertTrue(tool("uninstall_app", """{"packageName": "com.shop.app"}""").getBoolean("ok"))
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started().action)
        assertEquals("已启动应用 com.shop.app", tool("open_app", """{"packageName": "com.shop.app"}""").getString("message"))
        assertEquals(shop, started().component)
        tool("open_app_details", """{"packageName": "com.shop.app"}""")
        started().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:com.shop.app", it.dataString) }
        assertEquals("已跳转系统 Location 设置页", tool("open_settings", """{"panel": "Location"}""").getString("message"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().action)
        // Bluetooth cannot be switched directly here, so the tool sends the user to the Bluetooth
        // settings page and reports the state that was asked for, false, together with
        // requiresUserAction.
        val bluetooth = tool("toggle_bluetooth", """{"enable": false}""")
        assertTrue(bluetooth.getBoolean("requiresUserAction"))
        assertFalse(bluetooth.getBoolean("requestedState"))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().action)
        tool("toggle_airplane")
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, started().action)
        // 50 percent of a maximum of 15 is 7.5, which the tool sets as 7, and the stream volume is
        // checked to confirm it.
        assertEquals("音量已设为 50%（7/15）", tool("set_volume", """{"percent": 50}""").getString("message"))
        assertEquals(7, context.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun actionsRefuseWhatTheyCannotDo() {
        // Asserts ok is false and returns the message, so each line below checks both the refusal
        // and its wording.
        fun refusal(name: String, args: String) = tool(name, args).also { assertFalse(it.getBoolean("ok")) }.getString("message")
        assertEquals("未提供要卸载的应用包名", refusal("uninstall_app", "{}"))
        // The app's own package name is refused even though it is installed.
        assertEquals("不能卸载本应用自身", refusal("uninstall_app", """{"packageName": "${context.packageName}"}"""))
        assertEquals("应用不可启动（未安装或无法启动）: com.none", refusal("open_app", """{"packageName": "com.none"}"""))
        assertEquals("未提供应用包名", refusal("open_app_details", "{}"))
        assertTrue(refusal("open_settings", """{"panel": "moon"}""").startsWith("未知设置面板: moon"))
        assertEquals("音量需在 0-100 之间", refusal("set_volume", """{"percent": 150}"""))
        // None of the refused calls may start an activity, so the queue of started activities is
        // still empty afterwards.
        assertEquals(null, shadowOf(context as Application).nextStartedActivity)
    }
}
