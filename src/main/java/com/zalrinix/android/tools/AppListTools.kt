/*
 * Builds a JSON report of the installed packages other than the calling app. getAppList loads
 * every ApplicationInfo, filters it by type and keyword, sorts the result by label and records
 * device-wide counts. It then truncates the list to MAX_RESULTS and turns each remaining app into
 * an entry through buildAppEntry. Each entry carries label, version, flags, permission count and a
 * list of heuristic suspicion strings, with isDeviceAdmin checking the active device admins. A
 * failure in the main path leaves a partly filled object with an error key instead of throwing.
 */
package com.zalrinix.android.tools

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用列表工具（带过滤）—— 精简版 get_app_list
 * - 支持关键词过滤（包名或应用名）
 * - 支持只看系统应用 / 只看第三方应用
 * - 检测可疑应用（包名不标准、无图标、权限过多、系统应用被更新、设备管理器等）
 */
object AppListTools {

    // 单次返回上限
    private const val MAX_RESULTS = 80

    /**
     * The keyword matches package name or label without regard to case, and a blank keyword
     * matches everything. When both systemOnly and thirdPartyOnly are true, systemOnly wins
     * because the when checks it first.
     */
    fun getAppList(
        context: Context,
        keyword: String = "",
        systemOnly: Boolean = false,
        thirdPartyOnly: Boolean = false
    ): JSONObject {
        val json = JSONObject()
        val pm = context.packageManager
        val appList = JSONArray()

        try {
            // The calling package is dropped here, so totalInstalled and the type counts never
            // include this app.
            val allApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                // 永远排除自身
                .filter { it.packageName != context.packageName }
            val totalCount = allApps.size

            // 第三方应用：既不是系统应用，也不是被更新过的系统应用
            val isThirdParty = { app: ApplicationInfo ->
                (app.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
            }

            // 按条件过滤
            val filtered = allApps.filter { app ->
                // 类型过滤
                val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val matchType = when {
                    systemOnly -> isSystem
                    thirdPartyOnly -> isThirdParty(app)
                    else -> true
                }
                if (!matchType) return@filter false

                // 关键词过滤（包名或应用名）
                if (keyword.isNotBlank()) {
                    // A failed label lookup becomes an empty string, so the app can still match on
                    // its package name.
                    val label = try { pm.getApplicationLabel(app).toString() } catch (_: Exception) { "" }
                    app.packageName.contains(keyword, ignoreCase = true) ||
                            label.contains(keyword, ignoreCase = true)
                } else {
                    true
                }
            }.sortedBy {
                // The label is looked up again here, apart from the filter's lookup. Labels that
                // fail to load sort as empty strings, ahead of all others.
                try { pm.getApplicationLabel(it).toString() } catch (_: Exception) { "" }
            }

            // 统计全量第三方 / 系统数量（无论是否过滤），作为整机规模参考
            val thirdPartyTotal = allApps.count(isThirdParty)
            // count is the filtered size before truncation, so 120 matches give a count of 120
            // while apps holds 80. The three totals ignore the filters entirely, and systemCount
            // includes every app with FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set.
            json.put("count", filtered.size)
            json.put("thirdPartyCount", thirdPartyTotal)
            json.put("systemCount", totalCount - thirdPartyTotal)
            json.put("totalInstalled", totalCount)
            json.put("filter", JSONObject()
                .put("keyword", keyword)
                .put("systemOnly", systemOnly)
                .put("thirdPartyOnly", thirdPartyOnly))

            // 截断：过多则只返回前 MAX_RESULTS 条，并标注 truncated
            val truncated = filtered.size > MAX_RESULTS
            json.put("truncated", truncated)
            // take keeps the first 80 in label order, so the apps dropped are the ones later in
            // that order.
            val toReturn = if (truncated) filtered.take(MAX_RESULTS) else filtered

            // Only returned entries are counted, so apps cut off by truncation never add to
            // suspiciousCount.
            var suspiciousCount = 0
            for (app in toReturn) {
                val item = buildAppEntry(context, pm, app)
                appList.put(item)
                // 统计体检重点：命中可疑项的应用会带 suspicious 数组
                if ((item.optJSONArray("suspicious")?.length() ?: 0) > 0) suspiciousCount++
            }

            json.put("suspiciousCount", suspiciousCount)
            json.put("apps", appList)
            // 说明：用什么参数、统计字段怎么用、是否被截断
            json.put("note",
                "统计字段：count=本次返回条数(可能截断最多80), thirdPartyCount=全部第三方应用数, " +
                "systemCount=系统应用数, totalInstalled=全部已装应用数, truncated=是否因过多被截断。 " +
                "查第三方应用清单请用 {thirdPartyOnly:true} 一次获取全部第三方；不要再逐个关键词查询。"
            )
        } catch (e: Exception) {
            // Keys written before the failure stay in the object, so callers may see counts next
            // to error.
            json.put("error", e.message)
        }
        return json
    }

    /**
     * 构建单个应用条目（精简版）
     */
    private fun buildAppEntry(context: Context, pm: PackageManager, app: ApplicationInfo): JSONObject {
        val item = JSONObject()
        val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isUpdatedSystem = (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        val isInstalled = (app.flags and ApplicationInfo.FLAG_INSTALLED) != 0

        item.put("packageName", app.packageName)

        val appName = try {
            pm.getApplicationLabel(app).toString()
        } catch (_: Exception) { app.packageName }
        item.put("label", appName)

        val versionName = try {
            // versionName may be null, and org.json's put with a null value removes the key, so
            // the entry then has no versionName. A lookup exception gives an empty string instead.
            pm.getPackageInfo(app.packageName, 0).versionName
        } catch (_: Exception) { "" }
        item.put("versionName", versionName)

        item.put("isSystem", isSystem)
        item.put("isUpdatedSystem", isUpdatedSystem)
        item.put("isInstalled", isInstalled)
        item.put("sourceDir", app.sourceDir)
        item.put("isDeviceAdmin", isDeviceAdmin(context, app.packageName))
        item.put("hasIcon", app.icon != 0)

        // 权限数量（本地 PackageManager 读取）
        val permCount = try {
            pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.size ?: 0
        } catch (_: Exception) { 0 }
        item.put("permissionCount", permCount)

        // 可疑标记
        val suspicious = mutableListOf<String>()
        // The package-name, permission and device-admin checks skip system apps. The permission
        // check fires at 20 or more requested permissions, so 20 is flagged and 19 is not.
        if (!isSystem && !app.packageName.contains(".")) {
            suspicious.add("包名不标准(缺少点分段)")
        }
        if (app.icon == 0) {
            suspicious.add("无图标")
        }
        if (permCount >= 20 && !isSystem) {
            suspicious.add("申请权限过多($permCount 项)")
        }
        // 系统应用被更新过 = 可能是恶意伪装
        if (isSystem && isUpdatedSystem) {
            suspicious.add("系统应用被更新过(可能是恶意伪装)")
        }
        // 设备管理器 = 高敏能力（可锁屏/清数据/防卸载），非系统应用拿到它需谨慎
        if (isDeviceAdmin(context, app.packageName) && !isSystem) {
            suspicious.add("已激活为设备管理器(可防卸载，需谨慎)")
        }

        val arr = JSONArray()
        suspicious.forEach { arr.put(it) }
        item.put("suspicious", arr)

        return item
    }

    /**
     * 检查是否是设备管理器（高风险：可锁屏/清除数据/防卸载）
     */
    private fun isDeviceAdmin(context: Context, packageName: String): Boolean {
        // Scans the active admin components for one owned by the package. A null list or any
        // exception counts as not an admin.
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val active = dpm.activeAdmins
            active != null && active.any { it.packageName == packageName }
        } catch (_: Exception) { false }
    }
}
