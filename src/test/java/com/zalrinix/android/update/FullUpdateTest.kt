/*
 * Runs the app's full-package update through download, hash and signer checks and the hand-off to
 * the installer, and checks each refusal screen. Before each test the HTTPS host from Packages
 * starts, the JVM is told to trust its certificate, free space is registered for the no-backup
 * dir, FileProvider's cached roots are dropped and the installed app is given the release signer.
 * offer() then sets the update the gateway replacement announces, and each test launches the app
 * and taps 立即更新. Packages makes each key and APK on first use through keytool, aapt and apksigner
 * and reuses it for the rest of the run.
 */
package com.zalrinix.android.update

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalrinix.android.AppTest
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

/**
 * Job 3's full-download path: the gateway replacement offers a "full" release whose APK (built and
 * v2-signed here at test time with aapt and apksigner) is served over HTTPS from 127.0.0.1 with a
 * self-signed certificate that this run trusts through the JVM's trust store properties.
 */
@Config(shadows = [ShadowPositionalApkDataSource::class, ShadowParsedSigningInfo::class])
class FullUpdateTest : AppTest() {
    private lateinit var server: HttpsServer

    @Before fun preparePackageHost() {
        server = Packages.serve()
        // The "tls" keystore holds the host's self-signed certificate, so the same file serves as
        // the trust store.
        System.setProperty("javax.net.ssl.trustStore", Packages.keystore("tls").path)
        System.setProperty("javax.net.ssl.trustStorePassword", Packages.PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Enough free space for the download; FileProvider would keep the roots of an earlier test's data dir.
        ShadowStatFs.registerStats(context.noBackupFilesDir, 100_000, 100_000, 100_000)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The installed app is signed with the release key.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        if (info.signingInfo == null) info.signingInfo = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(info.signingInfo).setSignatures(arrayOf(Signature(Packages.cert("release").encoded)))
    }

    @After fun stopPackageHost() {
        // Stops the host at once, with no grace delay, and removes the trust settings so later
        // tests see the JVM defaults.
        server.stop(0)
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
    }

    /** Offers [apk] as a full release; without [sha256] the replacement declares the file's own size and hash. */
    private fun offer(release: String, apk: File, https: Boolean = true, sha256: String? = null, allowed: Boolean = true) {
        // The same TLS-only host is named in both cases; with https = false the app is offered a
        // plain http URL.
        val url = (if (https) "https" else "http") + "://127.0.0.1:${server.address.port}/${apk.name}"
        // With no sha256 given, packageFile carries the APK path for the replacement to describe;
        // with one given, that hash is declared and packageFile is JSON null.
        val pkg = JSONObject().put("url", url).put("size", apk.length()).put("sha256", sha256 ?: "0".repeat(64))
            .put("signer_sha256", Packages.digest(Packages.cert("release").encoded))
        val update = JSONObject().put("release", release).put("validateAllowed", allowed).put("package", pkg)
            .put("packageFile", if (sha256 == null) apk.path else JSONObject.NULL)
        gateway.admin("config", JSONObject().put("update", update).toString())
    }

    @Test fun fullUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        offer("optional", Packages.apk("release"))
        lateinit var activity: Activity
        launch().onActivity { activity = it }
        acceptConsent()
        tap("立即更新")
        // The activity finishes once it hands the package to the installer; 30 seconds allow for
        // the download and checks.
        compose.waitUntil(30_000) { activity.isFinishing }

        // The last activity start recorded by Robolectric is the installer intent.
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        assertEquals("com.zalrinix.android.update-files", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK served through the app's FileProvider URI is byte for byte the file the host
        // sent.
        val served = context.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(Packages.apk("release").readBytes(), served)
        val results = JSONObject(gateway.admin("state")).getJSONArray("updateResults")
        // The gateway saw the four reports in this order, with no failure between them.
        assertEquals(listOf("download_started", "download_success", "verify_success", "install_started"),
            List(results.length()) { results.getJSONObject(it).getString("status") })
    }

    @Test fun refusedPackagesShowTheFailureScreenAndForcedUpdatesStillBlock() {
        // Order matters: a package refused only by validation stays on disk and would be reused.
        val cases = listOf(
            Triple({ offer("optional", Packages.apk("release"), https = false) }, "更新包必须使用 HTTPS", false),
            Triple({ offer("forced", Packages.apk("release"), sha256 = "ab".repeat(32)) }, "APK SHA-256 校验失败", true),
            Triple({ offer("optional", Packages.apk("other")) }, "APK 签名证书与当前应用不匹配", false),
            Triple({ offer("forced", Packages.apk("release"), allowed = false) }, "该版本已停止安装：release_paused", true),
        )
        cases.forEachIndexed { i, (setUp, message, forced) ->
            setUp()
            // Each case gets its own launch, closed before the next case sets up its offer.
            launch().use {
                if (i == 0) acceptConsent()
                tap("立即更新")
                waitFor(message)
                waitFor(if (forced) "必须更新" else "更新失败")
                // The skip button is shown only for optional releases; forced ones keep blocking.
                assertEquals(!forced, compose.onAllNodesWithText("跳过继续").fetchSemanticsNodes().isNotEmpty())
            }
        }
    }
}

/** Keys (keytool), APKs (aapt + apksigner) and the HTTPS package host, made once per run in a temp dir. */
private object Packages {
    const val PASS = "secret"
    /**
     * The temp dir is removed with all its keys and APKs when the JVM exits.
     */
    private val dir: File = Files.createTempDirectory("full-update").toFile()
        .also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }

    /**
     * stderr is merged into stdout and read to the end before waitFor, so the child cannot block
     * on a full pipe; a non-zero exit fails with the tool's output.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "${command[0]} failed: $output" }
    }

    private val keystores = HashMap<String, File>()
    fun keystore(name: String): File = keystores.getOrPut(name) {
        File(dir, "$name.p12").also {
            run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", it.path, "-storetype", "PKCS12",
                "-storepass", PASS, "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
        }
    }

    private fun load(name: String) = KeyStore.getInstance("PKCS12").apply { keystore(name).inputStream().use { load(it, PASS.toCharArray()) } }
    /**
     * The alias inside each keystore is the keystore's name.
     */
    fun cert(name: String) = load(name).getCertificate(name) as X509Certificate
    /**
     * Lowercase hex, two digits per byte: 64 characters for SHA-256.
     */
    fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private val unsigned: File by lazy {
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.zalrinix.android" """ +
                """android:versionCode="36" android:versionName="1.0.36"><uses-sdk android:minSdkVersion="26"/><application/></manifest>""")
        }
        File(dir, "unsigned.apk").also {
            // aapt links the manifest against framework-res.apk at a fixed system path and
            // packages it without signing.
            run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", it.path)
        }
    }

    /** The version-36 APK signed (v2 only) with the named key. */
    private val apks = HashMap<String, File>()
    /**
     * Every signer's APK is signed from the same unsigned file, so APKs for different keys differ
     * only in their signatures.
     */
    fun apk(signer: String): File = apks.getOrPut(signer) {
        File(dir, "app-$signer.apk").also {
            run("apksigner", "sign", "--ks", keystore(signer).path, "--ks-pass", "pass:$PASS", "--v1-signing-enabled", "false",
                "--v2-signing-enabled", "true", "--v3-signing-enabled", "false", "--out", it.path, unsigned.path)
        }
    }

    /** Serves the files of the temp dir by name over HTTPS with the "tls" key. */
    fun serve(): HttpsServer {
        // The server key comes from the "tls" keystore; null trust managers and random source
        // leave the TLS defaults in place.
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(load("tls"), PASS.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // Port 0 picks a free port, read back through server.address in offer().
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val bytes = File(dir, exchange.requestURI.path.substringAfterLast('/')).readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }
}
