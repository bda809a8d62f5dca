package ir.calrato.omidiptv

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.PreferenceManager
import ir.calrato.omidiptv.data.iptv.ApiClient
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The server stand-in from stubs/server, started once for the test run on a free port.
 */
object StubServer {
    val address: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server/iptv_server.py", port.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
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

private fun composeRoots(view: View): List<RootForTest> = when (view) {
    is RootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> listOf()
}

/** The Compose semantics nodes of the activity's window and of the dialogs it shows, in order. */
@OptIn(ExperimentalComposeUiApi::class)
fun composeNodes(activity: Activity): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    val windows = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    // Nothing draws here, so the layout that a draw would bring is asked for, as Compose's tests do.
    val roots = windows.flatMap(::composeRoots)
    roots.forEach { it.measureAndLayoutForTest() }
    return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
}

val SemanticsNode.text: String
    get() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
}

fun List<SemanticsNode>.clickables() = filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

fun List<SemanticsNode>.fields() = filter { it.config.getOrNull(SemanticsActions.SetText) != null }

fun SemanticsNode.enter(text: String) {
    config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}

val SemanticsNode.editableText: String?
    get() = config.getOrNull(SemanticsProperties.EditableText)?.text

/**
 * Destroys the activity and runs out what Compose's main dispatcher has pending: the dispatcher
 * outlives the test, and work of its that the looper drops leaves it waiting for good.
 */
fun ActivityController<out Activity>.destroyAndSettle() {
    pause().stop()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    destroy()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
