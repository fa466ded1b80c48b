/*
 * Drives MainActivity under Robolectric the way the Dart side would. run reads a script of calls,
 * sends each one as a MethodCall on CHANNEL through the engine's binary messenger, and prints the
 * text that Reply records. Two script words are handled here instead of being sent: grant or deny
 * answers an open permission prompt, and fire fires the earliest alarm and counts the
 * notifications that result. A token found in any reply replaces $token in later lines, so a
 * script can schedule something and then refer to what came back. The helpers are top level so
 * that JobsTest can reuse them.
 */
package dev.selnovex.selnovex_pilot

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, playing the Dart side: each line of the -Dcalls file (see README) is sent on the
 * channel and its reply printed.
 */
@RunWith(RobolectricTestRunner::class)
class PilotExample {
    @Test
    fun run() {
        val activity = start()
        // Stays empty until some reply carries a token, so a line that uses $token before then
        // gets an empty string in its place.
        var token = ""
        // Blank lines and lines starting with # are skipped. When the calls property is unset, the
        // File constructor throws before any line is read.
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { line ->
                println("> $line")
                // Everything after the first space is the JSON argument object, and a line with no
                // space gets {}. For example, "schedule {"epoch":"e"}" sends {"epoch":"e"}, while
                // a bare "snapshot" sends {}.
                val arguments = line.substringAfter(' ', "{}").replace("\$token", token)
                // Only the first word chooses what happens; any word other than grant, deny or
                // fire is sent as a channel method.
                when (val method = line.substringBefore(' ')) {
                    "grant", "deny" -> answerPrompt(activity, method == "grant")
                    "fire" -> println(fireNextAlarm(activity))
                    else -> send(activity, method, plain(JSONObject(arguments))) {
                        println("< $it")
                        // Only the first "token":"…" pair in the reply text is captured. A later
                        // reply that carries a token overwrites it, and a reply without one leaves
                        // it unchanged.
                        Regex("\"token\":\"([^\"]+)\"").find(it)?.let { found -> token = found.groupValues[1] }
                    }
                }
            }
    }
}

const val CHANNEL = "dev.selnovex/device_l1_preview"

/**
 * Robolectric's setup runs the activity through its lifecycle up to resumed before it is returned.
 */
fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Holds the reply as text: the success value, "CODE message" or "notImplemented".
 */
class Reply(private val report: (String) -> Unit) : MethodChannel.Result {
    // Stays null until the channel answers, so a caller can tell a held reply from one that has
    // arrived; JobsTest's permission test relies on this.
    var text: String? = null

    // Every outcome passes through here, so text and the report callback always see the same
    // string.
    private fun answer(value: String) {
        text = value
        report(value)
    }

    // The value is string-templated, so a JSON string reply arrives unchanged and a null result
    // becomes the text null.
    override fun success(result: Any?) = answer("$result")

    // Callers that only need the code take the text before the first space.
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        answer("$errorCode $errorMessage")

    override fun notImplemented() = answer("notImplemented")
}

/**
 * JobsTest reads the returned text as soon as this returns, so it expects the handler to answer
 * during the call; a reply held for a prompt stays null until the prompt is answered.
 */
fun send(activity: MainActivity, method: String, arguments: Any?, report: (String) -> Unit = {}): Reply {
    val reply = Reply(report)
    // The cast checks only that arguments is a non-null Map; the types of its keys and values are
    // not checked.
    @Suppress("UNCHECKED_CAST")
    activity.flutterEngine!!.dartExecutor.binaryMessenger
        .send(CHANNEL, MethodCall(method, arguments as Map<String, Any?>), reply)
    return reply
}

/**
 * JSON as the Dart side's codec hands it over: maps, lists and null.
 */
fun plain(value: Any?): Any? = when (value) {
    // For example, {"a":[1,null]} becomes a map from a to the list [1, null].
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}

/**
 * The user answers the system prompt that MainActivity asked for; the reply comes back as the
 * system sends it, so the activity's own bookkeeping of the open request is cleared too.
 */
fun answerPrompt(activity: MainActivity, grant: Boolean) {
    // If no activity was started for a result, there is no prompt to answer and nothing happens.
    val prompt = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
    // The requested names are read back from the prompt intent; !! fails if that started activity
    // was not a permission request.
    val permissions = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // The permission state changes before the result is delivered, so a checkSelfPermission call
    // made while the result is handled already sees the answer.
    if (grant) {
        shadowOf(activity.application).grantPermissions(*permissions)
    } else {
        shadowOf(activity.application).denyPermissions(*permissions)
    }
    // Every requested permission gets the same answer.
    val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(activity).receiveResult(
        prompt,
        Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { state }),
    )
}

/**
 * Fires only the earliest scheduled alarm, then idles the main looper so the resulting broadcast
 * is handled before notifications are counted.
 */
fun fireNextAlarm(activity: MainActivity): String {
    val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
    val alarm = alarms.peekNextScheduledAlarm() ?: return "no alarm"
    alarms.fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
    // Counts every notification currently posted, not only the ones this alarm produced.
    val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).size()
    return "alarm at ${alarm.triggerAtMs} fired; notifications posted: $posted"
}
