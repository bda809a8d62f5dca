package ir.calrato.omidiptv

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.ApiClient
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The server stand-in from stubs/server, started once for the test run on a free port.
 */
object StubServer {
    val address: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server/iptv_server.py", port.toString())
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()
        "http://127.0.0.1:$port"
    }
}

/**
 * Runs the main looper, its clock going on with the real one, until condition holds: Volley,
 * Dispatchers.Main and Compose's frames are delivered there.
 */
fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Runs a suspending call off the main thread while the main looper delivers its callbacks. */
fun <T> await(block: suspend () -> T): T {
    val deferred = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil { deferred.isCompleted }
    return runBlocking { deferred.await() }
}

/** Points the app at the stand-in; with a user, stores the access token that it issues. */
fun useServer(context: Context, address: String = StubServer.address, username: String? = "demo", password: String = "demo-pass") {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    preferences.edit().putString("server_address", address).commit()
    ApiClient.INSTANCE.setServerAddress(address)
    if (username != null) {
        val token = await { ApiClient.INSTANCE.getAccessToken(context, username, password) }
        preferences.edit().putString("access_token", token).commit()
    }
}
