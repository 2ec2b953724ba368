/*
 * Runs a script of channel calls against a MainActivity built by Robolectric. start reads the
 * calls file and splits each line into a method name and a JSON argument. It then prints the lines
 * that Dart.call gathers for that call. Dart owns one activity and talks to it through the
 * engine's messenger. Each call sends the message, settles the main looper and AsyncTask's pool,
 * answers any sign-in request, and collects the dialogs and log lines that are new since the
 * previous call. Those counters persist, so per-call output holds only when calls go through one
 * Dart in order.
 */
package com.lorvetix.middle_earth

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.DriveServer
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/**
 * The start: plays the Dart side of the app. It starts MainActivity under Robolectric, sends each
 * call of the calls file named by -Dcalls over the channel, and prints what each call gave: its
 * reply, the activities it started, the dialogs it showed and the app's log lines. Google sign-in
 * is answered with the account named by -Daccount (none when it is left out), and the Drive
 * stand-in server serves the app. Not part of the test run:
 * mvn -q test -Dtest=DartSide -Dcalls=example/calls.txt -Daccount=reader@example.org
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun start() {
        // Without -Dcalls the test returns at once and passes, so a normal test run skips it.
        val calls = File(System.getProperty("calls") ?: return)
        DriveServer().use { server ->
            System.setProperty("drive.rootUrl", server.url)
            val dart = Dart(System.getProperty("account"))
            for (line in calls.readLines().filter { it.isNotBlank() }) {
                println("> $line")
                // The argument is the text after the first space, or empty when there is none. For
                // example, `extractAssetsZip {"name":"g.zip","path":"$FILES/out"}` calls
                // extractAssetsZip with the path rewritten to the activity's files folder.
                val argument = line.substringAfter(' ', "").replace("\$FILES", dart.activity.filesDir.path)
                dart.call(line.substringBefore(' '), parse(argument)).forEach { println("  $it") }
            }
        }
    }

    /** A JSON object becomes a map, as Flutter's codec hands it on; nothing becomes null. */
    private fun parse(json: String): Any? {
        if (json.isBlank()) return null
        val value = JSONTokener(json).nextValue()
        // Only the outer object is converted: nested objects stay JSONObject and arrays stay
        // JSONArray. A bare number or string comes back as JSONTokener gives it.
        return if (value is JSONObject) value.keys().asSequence().associateWith { value.get(it) } else value
    }
}

/** The Dart side of the channel for one MainActivity, started as Android starts it. */
class Dart(private val account: String?) {
    /**
     * setup runs create, start and resume, so onCreate has already built flutterEngine when the
     * messenger is read.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * ShadowLog and ShadowDialog keep everything since the test began. These marks let call report
     * only what is new.
     */
    private var logsSeen = ShadowLog.getLogs().size
    private var dialogsSeen = ShadowDialog.getShownDialogs().size

    /** Sends one call, waits for the work it starts, and gives the lines that tell what came of it. */
    fun call(method: String, argument: Any?): List<String> {
        val lines = ArrayList<String>()
        // The Result appends to lines. If no handler is set for this channel, the messenger
        // answers notImplemented, which is recorded as such.
        messenger.send("flutter.native/screenShot", MethodCall(method, argument), object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Maps are printed as JSON and Kotlin's Unit as "Unit", so a handler that replies
                // with a map yields a line like `reply: {"notes":[]}`.
                lines.add("reply: " + if (result is Map<*, *>) JSONObject(result) else if (result == Unit) "Unit" else result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                lines.add("reply: error $errorCode: $errorMessage")
            }

            override fun notImplemented() {
                lines.add("reply: notImplemented")
            }
        })
        settle()
        while (true) {
            // Each started activity is taken off the queue once. The loop ends when none is left,
            // including activities started in response to a sign-in answer.
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            lines.add("started: ${started.intent}")
            if (started.intent.action == GoogleSignIn.ACTION_SIGN_IN) {
                val answer = Intent()
                if (account != null) answer.putExtra(GoogleSignIn.EXTRA_EMAIL, account)
                // The sign-in reply is always RESULT_OK. The GoogleSignIn class shown here turns
                // an answer carrying an email into a signed-in account, and one without into a
                // failure.
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer)
                // The answer starts more work, such as a Drive request, so the looper and pool are
                // settled again before looking for the next activity.
                settle()
            }
        }
        // Marks calls whose handler never replied, for instance when the 20-second settle ran out
        // first.
        if (lines.none { it.startsWith("reply:") }) lines.add(0, "reply: none")
        val dialogs = ShadowDialog.getShownDialogs()
        dialogs.drop(dialogsSeen).forEach { lines.add("dialog: ${shadowOf(it as AlertDialog).title}") }
        dialogsSeen = dialogs.size
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).forEach { lines.add("log: ${it.tag}: ${it.msg}" + (it.throwable?.let { e -> " ($e)" } ?: "")) }
        logsSeen = logs.size
        return lines
    }

    /** Runs the main looper until it and the background pool that the app's tasks use are idle. */
    private fun settle() {
        // The app's Tasks run on this shared pool. When the pool's completed count has caught up
        // with its task count and the looper is idle, no background work or posted callback is
        // left.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20_000
        do {
            looper.idle()
            Thread.sleep(5)
        } while ((pool.completedTaskCount < pool.taskCount || !looper.isIdle) && System.currentTimeMillis() < deadline)
    }
}
