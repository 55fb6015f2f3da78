/*
 * Immutable description of an offered update: version bounds, display text, an assignment token,
 * plus an optional package and optional store URL.
 */
package com.zalrinix.android.update

data class UpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val minSupportedVersionCode: Long,
    val forceUpdate: Boolean,
    val updateType: String,
    val title: String,
    val description: String,
    val changelog: List<String>,
    val assignmentToken: String,
    val updatePackage: UpdatePackage?,
    val storeUrl: String?
)
