/*
 * Keeps a fixed list of AI providers and which one is selected; lookups resolve the selected id
 * against that list.
 */
package com.zalrinix.android.ai

object AiConfig {

    data class Provider(
        val id: String,
        val label: String,
        val baseUrl: String,
        val apiKey: String,
        val model: String,
        val wireApi: String,
        val headers: Map<String, String>?,
    )

    /**
     * Holds a single entry, so the fallback's index zero always exists.
     */
    val PROVIDERS = listOf(
        Provider(
            id = "deepseek",
            label = "DeepSeek",
            baseUrl = "",
            apiKey = "",
            model = "deepseek-flash",
            wireApi = "chat",
            headers = null,
        ),
    )

    /**
     * Volatile makes a selection written on one thread visible to readers on others.
     */
    @Volatile
    var currentProviderId = "deepseek"

    // Falls back to the first provider when the selected id is unknown.
    fun currentProvider() = PROVIDERS.firstOrNull { it.id == currentProviderId } ?: PROVIDERS[0]
}
