// Starts the gateway replacement (stubs/gateway/gateway.py) on 127.0.0.1 with a free port, and points
// the app at it through the app's own stored settings. Used by the run command and the tests.
package com.zalrinix.android.host

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class GatewayProcess private constructor(private val process: Process, val url: String) : AutoCloseable {

    /** Writes the settings the app reads: the gateway URL and the network probes, both on this machine. */
    fun pointApp(context: Context) {
        context.getSharedPreferences("gateway_config", Context.MODE_PRIVATE).edit()
            .putString("gateway_url", url).commit()
        context.getSharedPreferences("network_probe", Context.MODE_PRIVATE).edit()
            .putString("ip_host", "127.0.0.1").putString("name_host", "localhost").commit()
    }

    /** Calls one of the replacement's /__admin/ endpoints; returns the body. */
    fun admin(path: String, json: String? = null): String {
        val conn = URL("$url/__admin/$path").openConnection() as HttpURLConnection
        if (json != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
        }
        return try {
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** [config] is the replacement's start configuration as JSON, or null for its defaults. */
        fun start(config: String? = null): GatewayProcess {
            val command = mutableListOf("python3", "stubs/gateway/gateway.py", "--port", "0")
            if (config != null) {
                val file = File.createTempFile("gateway", ".json").apply { deleteOnExit(); writeText(config) }
                command += listOf("--config", file.path)
            }
            val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val line = process.inputStream.bufferedReader().readLine()
                ?: error("gateway replacement did not start")
            val port = line.removePrefix("PORT ").trim()
            return GatewayProcess(process, "http://127.0.0.1:$port")
        }
    }
}
