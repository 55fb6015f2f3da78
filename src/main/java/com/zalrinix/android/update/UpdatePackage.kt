/*
 * Download location, byte size and SHA-256 digests for an update package.
 */
package com.zalrinix.android.update

data class UpdatePackage(
    val url: String,
    val size: Long,
    val sha256: String,
    val signerSha256: String
)
