/*
 * Update failure exception carrying a machine-readable code, defaulting to UPDATE_FAILED.
 */
package com.zalrinix.android.update

class UpdateException(
    message: String,
    val updateCode: String = "UPDATE_FAILED"
) : Exception(message)
