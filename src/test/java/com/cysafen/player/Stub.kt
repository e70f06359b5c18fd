package com.cysafen.player

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts stubs/provider_server.py once per test JVM and gives its base URL. */
object Stub {
    val url: String
        get() {
            // System properties outlive Robolectric's per-test class loaders, so the server starts once.
            System.getProperty("stub.url")?.let { return it }
            val port = ServerSocket(0).use { it.localPort }
            val p = ProcessBuilder("python3", "stubs/provider_server.py", "--port", "$port")
                .directory(File(System.getProperty("basedir", ".")))
                .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val u = "http://127.0.0.1:$port"
            repeat(100) {
                runCatching {
                    (URL("$u/player_api.php").openConnection() as HttpURLConnection).apply { connectTimeout = 200 }.responseCode
                    System.setProperty("stub.url", u)
                    return u
                }
                Thread.sleep(100)
            }
            error("stub server did not start; see target/stub.log")
        }

    /** A GET on the stub (test hooks such as /site/_last_code). */
    fun get(path: String): String = URL(url + path).readText()
}
