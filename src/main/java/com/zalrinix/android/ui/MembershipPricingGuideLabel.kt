/*
 * Captions an expand/collapse toggle from a shared flag. When expanded it shows the collapse
 * caption; when collapsed it names what will open.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MembershipPricingGuideLabel(
    private val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (expanded.value) "收起使用说明" else "查看工单、数据库与退款规则")
    }
}
