/*
 * Collects device snapshots as JSONObjects: build and memory figures, battery state with
 * plain-language warnings, and storage use for the data partition, shared storage and this app's
 * cache. Each public method builds its own object and catches exceptions, recording the message
 * under an error key, so callers get an object back even on failure. Percentages use integer
 * arithmetic, and sizes in GB are formatted as one-decimal strings.
 */
package com.zalrinix.android.tools

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备信息工具：系统信息、电池信息、存储信息
 */
object DeviceTools {

    fun getSystemInfo(context: Context): JSONObject {
        val json = JSONObject()
        json.put("os", "Android ${Build.VERSION.RELEASE}")
        json.put("sdk", Build.VERSION.SDK_INT)
        json.put("brand", Build.BRAND)
        json.put("model", Build.MODEL)
        json.put("manufacturer", Build.MANUFACTURER)
        json.put("device", Build.DEVICE)
        json.put("product", Build.PRODUCT)
        json.put("hardware", Build.HARDWARE)
        // The supported ABIs are joined into one comma-separated string.
        json.put("cpuAbi", Build.SUPPORTED_ABIS?.joinToString(", "))
        json.put("securityPatch", Build.VERSION.SECURITY_PATCH)
        json.put("buildTime", Build.TIME)

        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // Bytes become MB by integer division, which drops any fraction.
            val totalMB = memInfo.totalMem / 1024 / 1024
            val availMB = memInfo.availMem / 1024 / 1024
            json.put("totalMemMB", totalMB)
            json.put("availMemMB", availMB)
            // Usage is 100 minus the available share. For example, 8000 MB total and 3000 MB
            // available gives 3000*100/8000 = 37, so 63. A zero total yields 0 rather than
            // dividing by zero.
            json.put("memUsagePercent", if (totalMB > 0) 100 - (availMB * 100 / totalMB) else 0L)
        } catch (e: Exception) {
            json.put("memoryError", e.message)
        }

        return json
    }

    fun getBatteryInfo(context: Context): JSONObject {
        val json = JSONObject()
        try {
            // A null receiver returns the current sticky battery broadcast without registering
            // anything. If that intent is null, every value falls back to its default, so level is
            // reported as unknown and temperature as 0.0.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val health = batteryIntent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1
            val tempRaw = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 412 becomes 41.2.
            val temp = tempRaw / 10.0
            val voltage = batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
            val technology = batteryIntent?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: ""

            // level is scaled to a percent: level 57 with scale 100 gives 57, and level 3 with
            // scale 5 gives 60. A missing level or a non-positive scale gives -1, which the next
            // line reports as the unknown text instead of a number.
            val percent = if (scale > 0 && level >= 0) level * 100 / scale else -1
            json.put("level", if (percent >= 0) percent else "未知")

            // Codes outside the map, including the -1 default, fall back to the unknown text. The
            // health lookup below works the same way.
            val statusStr = mapOf(
                BatteryManager.BATTERY_STATUS_UNKNOWN to "未知",
                BatteryManager.BATTERY_STATUS_CHARGING to "充电中",
                BatteryManager.BATTERY_STATUS_DISCHARGING to "放电中",
                BatteryManager.BATTERY_STATUS_NOT_CHARGING to "未充电",
                BatteryManager.BATTERY_STATUS_FULL to "已充满"
            )[status] ?: "未知"
            json.put("statusText", statusStr)

            val healthStr = mapOf(
                BatteryManager.BATTERY_HEALTH_UNKNOWN to "未知",
                BatteryManager.BATTERY_HEALTH_GOOD to "良好",
                BatteryManager.BATTERY_HEALTH_OVERHEAT to "过热",
                BatteryManager.BATTERY_HEALTH_DEAD to "损坏",
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE to "过压",
                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE to "故障",
                BatteryManager.BATTERY_HEALTH_COLD to "过冷"
            )[health] ?: "未知"
            json.put("health", healthStr)

            json.put("temperatureC", "%.1f".format(temp))
            json.put("voltage", voltage)
            json.put("technology", technology)

            // 风险分析
            val warnings = JSONArray()
            // These checks are independent, so 62.0 degrees adds both the 45 and the 60 warnings.
            if (temp >= 45.0) warnings.put("电池温度偏高(${"%.1f".format(temp)}℃)，注意散热")
            if (temp >= 60.0) warnings.put("电池温度严重过高！有胀包风险，请立即停止使用")
            if (health == BatteryManager.BATTERY_HEALTH_DEAD) warnings.put("电池已损坏，建议更换")
            // The range 0..14 leaves out the -1 unknown value, so a missing level never triggers
            // the low-battery warning.
            if (percent in 0..14) warnings.put("电量不足 15%，建议充电")
            // The warnings array is wrapped in an object under list rather than stored directly.
            json.put("warnings", JSONObject().put("list", warnings))
        } catch (e: Exception) {
            json.put("error", e.message)
        }
        return json
    }

    fun getStorageInfo(context: Context): JSONObject {
        val json = JSONObject()
        try {
            val internalDir = Environment.getDataDirectory()
            val stat = StatFs(internalDir.path)
            val totalBytes = stat.totalBytes
            val availBytes = stat.availableBytes
            // The percent of used space is computed with integers: 128 GB total with 32 GB free
            // gives 100 - 25 = 75.
            val usePercent = if (totalBytes > 0) 100 - (availBytes * 100 / totalBytes) else 0L

            json.put("internalStorage", JSONObject()
                .put("mount", internalDir.path)
                .put("totalGB", "%.1f".format(totalBytes / 1024.0 / 1024.0 / 1024.0))
                .put("availGB", "%.1f".format(availBytes / 1024.0 / 1024.0 / 1024.0))
                .put("usePercent", usePercent))

            // Shared storage is reported only while it is mounted. Otherwise the sharedStorage key
            // is absent.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val extDir = Environment.getExternalStorageDirectory()
                val extStat = StatFs(extDir.path)
                val extTotal = extStat.totalBytes
                val extAvail = extStat.availableBytes
                json.put("sharedStorage", JSONObject()
                    .put("mount", extDir.path)
                    .put("totalGB", "%.1f".format(extTotal / 1024.0 / 1024.0 / 1024.0))
                    .put("availGB", "%.1f".format(extAvail / 1024.0 / 1024.0 / 1024.0))
                    .put("usePercent", if (extTotal > 0) 100 - (extAvail * 100 / extTotal) else 0L))
            }

            // 缓存大小
            val cacheSize = getFolderSize(context.cacheDir)
            // The cache size is reported in whole KB, and any remainder is dropped.
            json.put("appCacheKB", cacheSize / 1024)
        } catch (e: Exception) {
            json.put("error", e.message)
        }
        return json
    }

    private fun batteryTechnology(context: Context): String {
        return try {
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            batteryIntent?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: ""
        } catch (_: Exception) { "" }
    }

    /**
     * Sums the lengths of regular files under dir, including those in subfolders. A missing
     * directory gives 0, and an exception during the walk discards the partial sum and also gives
     * 0.
     */
    private fun getFolderSize(dir: File): Long {
        if (!dir.exists()) return 0
        return try {
            dir.walkBottomUp().filter { it.isFile }.map { it.length() }.sum()
        } catch (_: Exception) { 0 }
    }
}
