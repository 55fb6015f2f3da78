/*
 * Deletes IPv4 addresses carrying a scheme or port, and credential-like tokens, from text: each
 * match first becomes "[已过滤]", then the markers and any comma and whitespace after them are
 * stripped, leftover leading commas removed and runs of spaces collapsed.
 */
package com.zalrinix.android.ui

/** AI 输出脱敏过滤器 */
object AiOutputFilter {

    /** 带协议或端口的 IPv4 地址，以及令牌 / 密钥 / 密码 / Bearer 等敏感凭据 */
    private val PRIVACY_PATTERNS = listOf(
        Regex("""https?://\d{1,3}(?:\.\d{1,3}){3}:?\d*"""),
        Regex("""\d{1,3}(?:\.\d{1,3}){3}:\d{2,5}"""),
        Regex(
            """(?:令牌|密钥|密码|apikey|api[_-]?key|authorization)(?:\s*[:=]\s*|\s+)(?:Bearer\s+)?[A-Za-z0-9_\-]{6,}""",
            RegexOption.IGNORE_CASE
        ),
        Regex("""Bearer\s+[A-Za-z0-9_\-]{8,}""", RegexOption.IGNORE_CASE)
    )

    fun sanitize(text: String?): String {
        // Null yields ""; blank text is returned unchanged.
        if (text.isNullOrBlank()) return text ?: ""
        var result: String = text
        // Example: "密码: abc12345，继续" becomes "[已过滤]，继续", then "继续".
        for (p in PRIVACY_PATTERNS) {
            result = p.replace(result, "[已过滤]")
        }
        // 清理因替换产生的多余标点/空格，保持可读性
        // 1) 删除 "[已过滤]" 及其后紧跟的逗号与空白
        // 2) 删除句首残留的中文逗号（过滤词本身是句首时遗留）
        result = result
            .replace(Regex("""\[已过滤]([，,])?\s*"""), "")
            .replace(Regex("""(^|[。；;\n])\s*，"""), "$1")
            .replace(Regex("""[ \t]{2,}"""), " ")   // 仅合并水平空格，不合并换行
            .trim()
        return result
    }
}
