/*
 * Wraps a set of device actions (uninstalling or launching an app, opening its details page or a
 * named settings page, requesting Bluetooth or airplane-mode changes, and setting stream volume)
 * and reports each outcome as a JSONObject. Most actions build an Intent with
 * FLAG_ACTIVITY_NEW_TASK, which lets them start an Activity from a non-Activity Context, and hand
 * it to the system. In those cases an ok:true result only means the system page was opened, not
 * that the change happened. The object holds no state, so calls are independent and need no
 * particular order. Every exception is caught and returned as ok:false, with the exception message
 * or, when that is null, the exception's class name.
 */
package com.zalrinix.android.tools

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import org.json.JSONObject

/**
 * 应用与设置控制模块 —— 卸载应用、打开应用、打开应用详情页、打开系统设置页、
 * 蓝牙/飞行模式切换、音量设置。
 *
 * 所有方法返回 JSONObject（ok/message，必要时附 requiresUserAction/requestedState/needPermission），
 * 异常在方法内捕获并转为 ok:false 的结果。
 */
object AppActionTools {

    // =========================================================================
    // 卸载应用
    // =========================================================================

    /** 卸载 [packageName]：调起系统卸载确认页（系统会弹出确认框，需用户点确认）。 */
    fun uninstallApp(context: Context, packageName: String): JSONObject {
        // isBlank rejects both empty and whitespace-only names before any Intent is built.
        if (packageName.isBlank()) return JSONObject().put("ok", false).put("message", "未提供要卸载的应用包名")
        // Uninstalling this app itself is refused here, so the system dialog is never opened for
        // it.
        if (packageName == context.packageName) {
            return JSONObject().put("ok", false).put("message", "不能卸载本应用自身")
        }
        return try {
            // ACTION_UNINSTALL_PACKAGE 调起系统卸载确认弹窗
            val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Only the confirmation screen is shown; the user may still cancel, so the ok:true
            // below does not confirm removal.
            context.startActivity(intent)
            JSONObject().put("ok", true).put("message", "已调起系统卸载确认页，等待用户在系统弹窗确认后卸载")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "调起卸载页失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 打开应用
    // =========================================================================

    /** 打开 [packageName] 应用：通过 PackageManager 取其启动 Intent 并启动。 */
    fun openApp(context: Context, packageName: String): JSONObject {
        if (packageName.isBlank()) return JSONObject().put("ok", false).put("message", "未提供要打开的应用包名")
        return try {
            // The package manager returns null when the package has no launchable entry, for
            // example when it is not installed.
            val launch = context.packageManager.getLaunchIntentForPackage(packageName)
            if (launch == null) {
                // This return sits inside the try and exits the function directly, skipping the
                // flag and start below.
                return JSONObject().put("ok", false).put("message", "应用不可启动（未安装或无法启动）: $packageName")
            }
            // The flag is added to the Intent object returned by the package manager before it is
            // started.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launch)
            JSONObject().put("ok", true).put("message", "已启动应用 $packageName")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "打开应用失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 打开应用详情页
    // =========================================================================

    /** 打开 [packageName] 的系统应用信息详情页（可强制停止、清缓存、管权限）。 */
    fun openAppDetails(context: Context, packageName: String): JSONObject {
        if (packageName.isBlank()) return JSONObject().put("ok", false).put("message", "未提供应用包名")
        return try {
            // The package: URI selects which app's information page the settings screen shows.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            JSONObject().put("ok", true).put("message", "已跳转应用详情页，可在系统页执行强制停止/清除缓存/管理权限")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "跳转详情页失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 打开系统设置页
    // =========================================================================

    /** 跳转系统设置页。panel: wifi/bluetooth/storage/data/location/app/developer/airplane。 */
    fun openSettings(context: Context, panel: String): JSONObject {
        // Lowercasing makes "WiFi" and "wifi" equivalent, and "app" and "apps" share one action.
        // Any other name falls to the else branch, which the isEmpty check below rejects.
        val action = when (panel.lowercase()) {
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            "data" -> Settings.ACTION_DATA_ROAMING_SETTINGS
            "app", "apps" -> Settings.ACTION_APPLICATION_SETTINGS
            "developer" -> Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
            "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
            else -> ""
        }
        if (action.isEmpty()) {
            return JSONObject().put("ok", false)
                .put("message", "未知设置面板: $panel（可选 wifi/bluetooth/storage/data/location/app/developer/airplane）")
        }
        return try {
            context.startActivity(
                Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // The message echoes panel as the caller passed it, not the lowercased form.
            JSONObject().put("ok", true).put("message", "已跳转系统 $panel 设置页")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "跳转设置页失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 蓝牙开关
    // =========================================================================

    /** 切换蓝牙开关。enable=true 开启/enable=false 关闭。A12+ 不允许应用直接开关，打开系统蓝牙设置页。 */
    @SuppressLint("MissingPermission")
    fun toggleBluetooth(context: Context, enable: Boolean): JSONObject {
        // Android 12+ 不再允许应用静默开关蓝牙，必须引导用户在系统设置手动开关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above nothing is toggled: ok is true and requiresUserAction is set,
            // while requestedState only echoes enable so the caller can re-read the real state
            // later.
            return try {
                context.startActivity(
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                JSONObject().put("ok", true).put("requiresUserAction", true).put("requestedState", enable)
                    .put("message", "Android 12 及以上不允许 APP 直接开关蓝牙，已打开系统蓝牙设置页；请由用户手动${if (enable) "开启" else "关闭"}，完成后需重新读取状态确认")
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("message", "打开蓝牙设置页失败: ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // Android 12 以下：直接调用 BluetoothAdapter.enable()/disable()
        return try {
            // A device without Bluetooth yields no adapter, and the elvis return inside the try
            // ends the call early.
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return JSONObject().put("ok", false).put("message", "设备不支持蓝牙")
            // The boolean reports whether the request was accepted. The state change itself
            // happens asynchronously, so ok:true does not mean the radio has already switched.
            val result = if (enable) adapter.enable() else adapter.disable()
            JSONObject().put("ok", result).put("requestedState", enable)
                .put("message", if (result) "已向系统请求${if (enable) "开启" else "关闭"}蓝牙（系统异步执行，请复核开关状态）" else "系统拒绝了这次蓝牙开关请求，蓝牙状态没有改变")
        } catch (e: SecurityException) {
            JSONObject().put("ok", false).put("needPermission", "android.permission.BLUETOOTH_CONNECT")
                .put("message", "需要蓝牙连接权限：请在系统弹窗授权 BLUETOOTH_CONNECT 后重试")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "蓝牙操作失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 飞行模式
    // =========================================================================

    /** 飞行模式。应用无法直接开关，打开系统飞行模式设置页引导用户手动完成。 */
    fun toggleAirplaneMode(context: Context, enable: Boolean): JSONObject {
        // 只打开系统飞行模式设置页，由用户手动切换
        return try {
            // enable only affects requestedState and the wording of the message; the setting
            // itself is never changed here.
            context.startActivity(
                Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            JSONObject().put("ok", true).put("requiresUserAction", true).put("requestedState", enable)
                .put("message", "已打开系统飞行模式设置页；请由用户手动${if (enable) "开启" else "关闭"}，APP 无法直接切换，完成后需重新读取状态确认")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "打开飞行模式设置页失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // =========================================================================
    // 音量设置
    // =========================================================================

    /** 设置音量百分比 0-100。isMusic=true 设媒体音量，否则设系统音量。 */
    fun setVolume(context: Context, percent: Int, isMusic: Boolean): JSONObject {
        // Values outside 0..100, such as -1 or 101, are rejected before any permission check or
        // system call.
        if (percent !in 0..100) return JSONObject().put("ok", false).put("message", "音量需在 0-100 之间")
        // 未获得「修改系统设置」权限时，引导用户到系统页授予
        if (!Settings.System.canWrite(context)) {
            // If opening the permission page fails, the failure is silently ignored; the result
            // below is still ok:false with needPermission, so the caller must retry after the user
            // grants it.
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) { }
            return JSONObject().put("ok", false).put("needPermission", android.Manifest.permission.WRITE_SETTINGS)
                .put("message", "需要「修改系统设置」权限，已引导开启")
        }
        return try {
            // AUDIO_SERVICE is cast directly to AudioManager; a failure here is caught by the
            // handler below.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Any false isMusic selects the system stream rather than a separate ringer or alarm
            // stream.
            val stream = if (isMusic) AudioManager.STREAM_MUSIC else AudioManager.STREAM_SYSTEM
            val max = am.getStreamMaxVolume(stream)
            // Integer division truncates the result. With max 15, percent 50 gives 750/100 = 7,
            // and percent 5 gives 75/100 = 0, so small nonzero percentages can silence the stream.
            val target = max * percent / 100
            // Flags 0 means no volume UI is shown and no feedback sound is played.
            am.setStreamVolume(stream, target, 0)
            // The message reports both the requested percent and the actual index out of max,
            // since the two can differ after truncation.
            JSONObject().put("ok", true).put("message", "音量已设为 $percent%（$target/$max）")
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", "设置音量失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
