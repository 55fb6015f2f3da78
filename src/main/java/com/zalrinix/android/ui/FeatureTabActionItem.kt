/*
 * Draws one clickable card for each lazy-list item, using two parallel lists. The invoke operator
 * is called with an item index inside a LazyItemScope. It takes the icon, label and detail at that
 * index from actions, and on tap it passes the prompt at the same index to onAction. The private
 * content composable then lays out the three values as an icon, with the label stacked over its
 * detail beside it.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** LazyColumn 中功能操作项的 item 内容，点击时发送对应的提示语。 */
internal class FeatureTabActionItem(
    private val actions: List<Triple<ImageVector, String, String>>,
    private val onAction: (String) -> Unit,
    private val prompts: List<String>,
) {
    /**
     * Both lists are read at the same index, so index 2 shows actions[2] and sends prompts[2]; the
     * index must be in range for each list.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (icon, label, detail) = actions[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAction(prompts[index]) },
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { FeatureTabActionItemContent(icon, label, detail) }
    }
}

@Composable
private fun FeatureTabActionItemContent(icon: ImageVector, label: String, detail: String) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label beside it names the action, so the icon carries no description of its own.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column {
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
