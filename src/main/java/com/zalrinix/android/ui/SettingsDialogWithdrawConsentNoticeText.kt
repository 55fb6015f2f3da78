package com.zalrinix.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 撤回隐私同意的后果说明（停服务 + 清状态 + 提示重新同意）。 */
internal val SettingsDialogWithdrawConsentNoticeText: @Composable () -> Unit = { Text("撤回后将停止联网和账号服务并清除本机登录状态，同时删除本机保存的本账号对话记录；已保存的账号密码不会被应用擅自修改。再次使用时需要重新同意并登录。") }
