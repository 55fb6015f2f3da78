/*
 * Manages an in-app update at startup. checkUpdate runs at most once per instance: it posts build
 * and device data to the version service, checks the returned contract and stores the minimum
 * supported version. install either opens an HTTPS store page or gets an APK, by reusing an
 * earlier download or fetching one. It then checks size, SHA-256, package name and signer set,
 * asks the service to re-validate, and hands the file to the system installer through
 * FileProvider. A transaction record in private SharedPreferences links runs: the next check
 * finalizes an "installing" record, and cleanupBootstrap prunes files. Both entry points are gated
 * by applicationState.
 */
package com.zalrinix.android.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.StatFs
import androidx.core.content.FileProvider
import com.zalrinix.android.BuildConfig
import com.zalrinix.android.db.DbManager
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class AndroidUpdateManager(private val context: Context) {
    companion object {
        /**
         * Keys of the transaction record. States written here are downloading, downloaded,
         * installing, failed and success; cleanup also treats cleanup_pending and rollback as
         * finished.
         */
        private const val PREFS = "startup_update_manager"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_STATE = "transaction_state"
        private const val KEY_FROM = "from_version_code"
        private const val KEY_TO = "to_version_code"
        private const val KEY_PATH = "package_path"
        private const val KEY_TOKEN = "assignment_token"
        private const val KEY_MIN_SUPPORTED = "min_supported_version_code"
        /**
         * Accepts exactly 64 lowercase hex digits, the same format verifyApk and signerDigests
         * produce, so declared digests in uppercase are rejected.
         */
        private val SHA256 = Regex("^[0-9a-f]{64}$")
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()
    /**
     * Shares the API client's settings but allows ten minutes between reads for large APK bodies.
     */
    private val downloadClient = client.newBuilder().readTimeout(10, TimeUnit.MINUTES).build()
    /**
     * Each target version gets a subdirectory named by its version code, holding package.tmp while
     * downloading and package.apk once committed.
     */
    private val updateRoot = File(context.noBackupFilesDir, "update")

    @Volatile
    var applicationState: ApplicationState = ApplicationState.BOOTSTRAP
        private set

    /**
     * Set before any network work, so a check that fails still uses up this instance's one check.
     */
    private var checked = false

    /**
     * UPDATING passes so work can continue after install has begun; RUNNING and EXITING throw.
     */
    private fun assertBootstrap(operation: String) {
        if (applicationState != ApplicationState.BOOTSTRAP && applicationState != ApplicationState.UPDATING) {
            throw UpdateException("${operation} 仅允许在启动阶段执行", "UPDATE_NOT_ALLOWED_WHILE_RUNNING")
        }
    }

    /**
     * Allowed from any state except EXITING; once RUNNING, checkUpdate and install both throw.
     */
    fun enterRunning() {
        if (applicationState == ApplicationState.EXITING) throw UpdateException("应用正在退出", "UPDATE_NOT_ALLOWED_WHILE_RUNNING")
        applicationState = ApplicationState.RUNNING
    }

    fun enterExiting() { applicationState = ApplicationState.EXITING }
    /**
     * True only when the last check reported a minimum supported version above this build's version code.
     */
    fun knownUnsupported(): Boolean = BuildConfig.VERSION_CODE < prefs.getLong(KEY_MIN_SUPPORTED, 0)

    /**
     * Reuses the stored ID only if it parses as a UUID; otherwise it makes a random one and saves
     * it asynchronously.
     */
    private fun deviceId(): String {
        val current = prefs.getString(KEY_DEVICE_ID, "").orEmpty()
        if (runCatching { UUID.fromString(current) }.isSuccess) return current
        return UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    suspend fun checkUpdate(): UpdateInfo? {
        assertBootstrap("检查更新")
        if (checked) throw UpdateException("本次启动已经检查过更新", "UPDATE_CHECK_ALREADY_COMPLETED")
        checked = true
        // Finalizing before cleanup lets one pass finish a completed install. For example, with
        // state installing, target 42 and build 42, the state becomes success, and
        // cleanupBootstrap then deletes 42/package.apk and clears the record.
        return withContext(Dispatchers.IO) {
            finalizePreviousInstall()
            cleanupBootstrap()
            val body = JSONObject()
                .put("project", "repair_assistant")
                .put("platform", "android")
                .put("channel", "official")
                .put("version_name", BuildConfig.VERSION_NAME)
                .put("version_code", BuildConfig.VERSION_CODE)
                .put("device_id", deviceId())
                .put("arch", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
                .put("os_version", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            // post already throws on HTTP failure; a successful reply without a data object is
            // treated as a malformed contract.
            val data = post("/api/update/check", "/v1/update/check", body).optJSONObject("data") ?: throw UpdateException("版本服务响应缺少 data", "UPDATE_001")
            if (!data.optBoolean("has_update")) {
                // Recording this build's version code when there is no update keeps knownUnsupported false for this
                // build.
                prefs.edit().putLong(KEY_MIN_SUPPORTED, BuildConfig.VERSION_CODE.toLong()).apply()
                return@withContext null
            }
            val update = parseUpdate(data)
            // With min_supported_version_code 40 and this build at 38, knownUnsupported now
            // returns true.
            prefs.edit().putLong(KEY_MIN_SUPPORTED, update.minSupportedVersionCode).apply()
            update
        }
    }

    /**
     * Missing fields read as "" or 0 through optString and optLong, so the final check catches an
     * absent version or token.
     */
    private fun parseUpdate(data: JSONObject): UpdateInfo {
        val updateType = data.optString("update_type")
        val pkg = data.optJSONObject("package")?.let {
            UpdatePackage(it.optString("url"), it.optLong("size"), it.optString("sha256"), it.optString("signer_sha256"))
        }
        val changelog = ArrayList<String>()
        val source = data.optJSONArray("changelog") ?: JSONArray()
        // The changelog is capped: 150 entries of 500 characters become 100 entries of 300.
        for (i in 0 until minOf(source.length(), 100)) changelog.add(source.optString(i).take(300))
        val update = UpdateInfo(
            data.optString("version_name"),
            data.optLong("version_code"),
            data.optLong("min_supported_version_code"),
            data.optBoolean("force_update"),
            updateType,
            data.optString("title", "发现新版本"),
            data.optString("description"),
            changelog,
            data.optString("assignment_token"),
            pkg,
            data.optJSONObject("store")?.optString("url")
        )
        // Rejects versions not newer than this build, a blank token, a "full" update without package data,
        // and a "store" update without a store URL.
        if (update.versionCode <= BuildConfig.VERSION_CODE || update.assignmentToken.isBlank() || (updateType == "full" && pkg == null) || (updateType == "store" && update.storeUrl.isNullOrBlank())) {
            throw UpdateException("版本服务返回了不完整的更新合同", "UPDATE_001")
        }
        return update
    }

    /**
     * The state becomes UPDATING before any work and stays so on failure, so assertBootstrap still
     * allows a retry. Any updateType other than "store" takes the APK path.
     */
    suspend fun install(activity: Activity, update: UpdateInfo) {
        assertBootstrap("安装更新")
        applicationState = ApplicationState.UPDATING
        if (update.updateType == "store") {
            // A missing URL and a non-HTTPS URL both fail before any activity is started.
            val url = Uri.parse(update.storeUrl ?: throw UpdateException("应用商店地址缺失", "UPDATE_003"))
            if (url.scheme != "https") throw UpdateException("应用商店地址必须使用 HTTPS", "UPDATE_003")
            activity.startActivity(Intent(Intent.ACTION_VIEW, url))
            enterExiting()
            activity.finish(); return
        }
        val apk = withContext(Dispatchers.IO) {
            // A reused file is verified again just like a fresh one, so a changed cached APK is
            // deleted and the install aborts.
            val reusable = recoverPackage(update)
            val packageFile = reusable ?: download(update)
            verifyApk(packageFile, update)
            // The server is asked again right before installing. The "installing" record is saved
            // only after that passes, so the next startup finalizes only real install attempts.
            validateBeforeInstall(update)
            report(update, "install_started")
            saveTransaction("installing", update, packageFile)
            packageFile
        }
        // FileProvider.getUriForFile throws unless a provider with this authority exposes the
        // update directory.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".update-files", apk)
        // No result is requested and the activity finishes at once; the outcome is learned on the
        // next startup through finalizePreviousInstall.
        activity.startActivity(Intent(Intent.ACTION_INSTALL_PACKAGE, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true).putExtra(Intent.EXTRA_RETURN_RESULT, false))
        enterExiting()
        activity.finish()
    }

    private fun download(update: UpdateInfo): File {
        val pkg = update.updatePackage ?: throw UpdateException("更新包元数据缺失", "UPDATE_003")
        val parsed = runCatching { Uri.parse(pkg.url) }.getOrNull()
        if (parsed?.scheme != "https") throw UpdateException("更新包必须使用 HTTPS", "UPDATE_003")
        if (pkg.size <= 0 || !SHA256.matches(pkg.sha256) || !SHA256.matches(pkg.signerSha256)) throw UpdateException("更新包校验元数据非法", "UPDATE_003")
        val directory = File(updateRoot, update.versionCode.toString()).apply { mkdirs() }
        // Sizes the installed base APK; a missing file reads as length 0.
        val appSize = File(context.applicationInfo.sourceDir).length().coerceAtLeast(0)
        // Requires twice the package size plus the current app size; overflow means "too much".
        val required = runCatching { Math.addExact(Math.multiplyExact(pkg.size, 2), appSize) }.getOrDefault(Long.MAX_VALUE)
        val stat = StatFs(directory.absolutePath)
        if (stat.availableBytes <= required) throw UpdateException("存储空间不足，需要至少更新包两倍空间加当前应用大小", "UPDATE_010")
        val temporary = File(directory, "package.tmp")
        val target = File(directory, "package.apk")
        // A leftover partial file from an interrupted run is discarded; downloads never resume.
        if (temporary.exists()) temporary.delete()
        // The record points at the final path before any bytes arrive, so a crash leaves a
        // downloading state that recoverPackage will not reuse.
        saveTransaction("downloading", update, target)
        report(update, "download_started")
        try {
            val request = Request.Builder().url(pkg.url).get().build()
            downloadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw UpdateException("更新包下载失败（HTTP ${response.code}）", "UPDATE_002")
                val contentLength = response.body?.contentLength() ?: -1L
                // Checked only when the server sends a positive length; -1 (unknown) falls through
                // to the byte count below.
                if (contentLength > 0 && contentLength != pkg.size) throw UpdateException("更新包 Content-Length 不匹配", "UPDATE_004")
                val body = response.body ?: throw UpdateException("更新包响应为空", "UPDATE_002")
                body.byteStream().use { input -> FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(65536); var written = 0L
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        written += read
                        // The count is checked before writing, so bytes past the declared size
                        // never reach disk.
                        if (written > pkg.size) throw UpdateException("更新包超过声明大小", "UPDATE_004")
                        output.write(buffer, 0, read)
                    }
                    // Flushes to storage before the rename, so a committed package.apk is complete
                    // on disk.
                    output.fd.sync()
                } }
            }
            if (temporary.length() != pkg.size) throw UpdateException("更新包实际大小不匹配", "UPDATE_004")
            if (target.exists()) target.delete()
            // The download is committed only by renaming into package.apk, so package.apk never
            // holds a partial download from this method.
            if (!temporary.renameTo(target)) throw UpdateException("无法提交更新包", "UPDATE_005")
            saveTransaction("downloaded", update, target); report(update, "download_success")
            return target
        } catch (error: Exception) {
            // Every failure deletes the partial file, records failed and reports it, then rethrows
            // to install.
            temporary.delete(); saveTransaction("failed", update, target); report(update, "download_failed", error); throw error
        }
    }

    /**
     * The checks run from cheapest to costliest: size, SHA-256, package name, then signers. On any
     * failure the file is deleted, the state is set to failed and the error is reported.
     */
    private fun verifyApk(file: File, update: UpdateInfo) {
        val pkg = update.updatePackage ?: throw UpdateException("更新包元数据缺失", "UPDATE_004")
        try {
            if (!file.isFile || file.length() != pkg.size) throw UpdateException("APK 大小校验失败", "UPDATE_004")
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
            // Each byte is formatted as two lowercase hex digits to match the SHA256 pattern.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (sha != pkg.sha256) throw UpdateException("APK SHA-256 校验失败", "UPDATE_004")
            val archive = packageArchiveInfo(file) ?: throw UpdateException("APK 包信息无法读取", "UPDATE_SIGNATURE_REQUIRED")
            if (archive.packageName != context.packageName) throw UpdateException("APK 包名不匹配", "UPDATE_SIGNATURE_REQUIRED")
            val current = packageInfo(context.packageName) ?: throw UpdateException("当前 APK 签名无法读取", "UPDATE_SIGNATURE_REQUIRED")
            val currentSigners = signerDigests(current)
            val signers = signerDigests(archive)
            if (currentSigners.isEmpty() || signers.isEmpty()) throw UpdateException("无法读取 APK 签名证书，已停止更新，请重新下载或联系管理员", "UPDATE_SIGNATURE_REQUIRED")
            // The declared signer must be one of this app's signers, and the APK's signer set must
            // equal this app's exactly.
            if (pkg.signerSha256 !in currentSigners || signers != currentSigners) throw UpdateException("APK 签名证书与当前应用不匹配", "UPDATE_SIGNATURE_REQUIRED")
            saveTransaction("downloaded", update, file); report(update, "verify_success")
        } catch (error: Exception) { file.delete(); saveTransaction("failed", update, file); report(update, "verify_failed", error); throw error }
    }

    /**
     * From API 28 both signing flags are requested, so signingInfo is filled in for signerDigests.
     */
    private fun signingFlags(): Int = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES
    private fun packageInfo(name: String): PackageInfo? = if (Build.VERSION.SDK_INT >= 33) context.packageManager.getPackageInfo(name, PackageManager.PackageInfoFlags.of(signingFlags().toLong())) else context.packageManager.getPackageInfo(name, signingFlags())
    private fun packageArchiveInfo(file: File): PackageInfo? = if (Build.VERSION.SDK_INT >= 33) context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(signingFlags().toLong())) else context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())

    /**
     * From API 28 it uses apkContentsSigners, otherwise the legacy signatures array. Each
     * certificate becomes a lowercase SHA-256 hex string. An empty result makes verifyApk fail.
     */
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures
        if (signers.isNullOrEmpty()) return emptySet()
        return signers.map { signature -> java.security.MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
    }

    /**
     * A missing data object or any value other than allowed=true stops the install.
     */
    private fun validateBeforeInstall(update: UpdateInfo) {
        val body = JSONObject().put("project", "repair_assistant").put("platform", "android")
            .put("version_code", update.versionCode).put("device_id", deviceId()).put("assignment_token", update.assignmentToken)
        val data = post("/api/update/validate", "/v1/update/validate", body).optJSONObject("data")
        if (data?.optBoolean("allowed") != true) throw UpdateException("该版本已停止安装：${data?.optString("reason", "unknown")}", "UPDATE_RELEASE_PAUSED")
    }

    /**
     * It reuses only a file for the same target version in state downloaded or failed. The
     * canonical-path check keeps the stored path at updateRoot/<versionCode>/package.apk.
     */
    private fun recoverPackage(update: UpdateInfo): File? {
        if (prefs.getLong(KEY_TO, -1) != update.versionCode || prefs.getString(KEY_STATE, "") !in setOf("downloaded", "failed")) return null
        val file = File(prefs.getString(KEY_PATH, "").orEmpty())
        val root = File(updateRoot, update.versionCode.toString()).canonicalFile
        return if (file.canonicalFile.parentFile == root && file.name == "package.apk" && file.isFile) file else null
    }

    /**
     * apply writes asynchronously. The from-version is always this build's version code.
     */
    private fun saveTransaction(state: String, update: UpdateInfo, file: File) {
        prefs.edit().putString(KEY_STATE, state).putLong(KEY_FROM, BuildConfig.VERSION_CODE.toLong())
            .putLong(KEY_TO, update.versionCode).putString(KEY_PATH, file.absolutePath)
            .putString(KEY_TOKEN, update.assignmentToken).apply()
    }
    private fun clearTransaction() { prefs.edit().remove(KEY_STATE).remove(KEY_FROM).remove(KEY_TO).remove(KEY_PATH).remove(KEY_TOKEN).apply() }

    /**
     * Only an "installing" record is acted on; every other state is left for cleanupBootstrap.
     */
    private fun finalizePreviousInstall() {
        if (prefs.getString(KEY_STATE, "") != "installing") return
        val target = prefs.getLong(KEY_TO, -1)
        // After a successful install the running build is this one, so a stored target above its version code
        // means the installer never replaced this app and the transaction is marked failed. A
        // missing or non-positive target is also marked failed.
        if (target <= 0 || BuildConfig.VERSION_CODE < target) { prefs.edit().putString(KEY_STATE, "failed").apply(); return }
        // Reported before the state changes; storedUpdateInfo returns null, and nothing is
        // reported, when the target or token is missing.
        storedUpdateInfo()?.let { report(it, "startup_success") }
        prefs.edit().putString(KEY_STATE, "success").apply()
    }

    private fun storedUpdateInfo(): UpdateInfo? {
        val code = prefs.getLong(KEY_TO, -1); val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        // Only the version code and token matter, since report reads nothing else from this
        // object.
        return if (code < 1 || token.isBlank()) null else UpdateInfo("", code, 1, false, "full", "", "", emptyList(), token, null, null)
    }

    /**
     * In each numeric subdirectory the temp file is always deleted. package.apk survives only in
     * the current target's directory while the state is unfinished. For example, with target 42
     * and state failed, 42/package.apk stays and 41/package.apk is deleted. Empty directories are
     * removed.
     */
    private fun cleanupBootstrap() {
        updateRoot.mkdirs(); val target = prefs.getLong(KEY_TO, -1).toString(); val state = prefs.getString(KEY_STATE, "")
        updateRoot.listFiles()?.filter { it.isDirectory && it.name.matches(Regex("^\\d+$")) }?.forEach { directory ->
            File(directory, "package.tmp").delete()
            if (directory.name != target || state in setOf("success", "cleanup_pending", "rollback")) File(directory, "package.apk").delete()
            if (directory.list()?.isEmpty() == true) directory.delete()
        }
        // Clearing the record after a finished state stops recoverPackage from pointing at files
        // just deleted.
        if (state in setOf("success", "cleanup_pending", "rollback")) clearTransaction()
    }

    /**
     * Reporting is best effort: a blank token skips it, and runCatching swallows network or server
     * errors. from_version_code comes from the record, falling back to this build.
     */
    private fun report(update: UpdateInfo, status: String, error: Exception? = null) {
        if (update.assignmentToken.isBlank()) return
        runCatching {
            val body = JSONObject().put("event_id", UUID.randomUUID().toString()).put("assignment_token", update.assignmentToken)
                .put("project", "repair_assistant").put("platform", "android").put("device_id", deviceId())
                .put("from_version_code", prefs.getLong(KEY_FROM, BuildConfig.VERSION_CODE.toLong())).put("to_version_code", update.versionCode)
                .put("status", status).put("error_code", (error as? UpdateException)?.updateCode)
                .put("error_message", error?.message?.replace(Regex("[\\r\\n\\t]+"), " ")?.take(500))
            post("/api/update/result", "/v1/update/result", body)
        }
    }

    /**
     * DbManager.endpointUrl picks between the proxy and direct paths. A reply that is not JSON is
     * wrapped as a message of up to 200 characters, so a failed response still yields an
     * UpdateException with the server's message and code, or fallbacks.
     */
    private fun post(proxyPath: String, directPath: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url(DbManager.endpointUrl(proxyPath, directPath)).post(body.toString().toRequestBody(jsonMedia)).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("message", text.take(200)) }
            if (!response.isSuccessful) throw UpdateException(json.optString("message", "HTTP ${response.code}"), json.optString("code", "UPDATE_001"))
            return json
        }
    }
}
