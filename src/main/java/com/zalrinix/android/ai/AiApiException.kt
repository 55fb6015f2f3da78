/*
 * Exception type that carries only a message, for AI API failures.
 */
package com.zalrinix.android.ai

class AiApiException(message: String) : Exception(message)
