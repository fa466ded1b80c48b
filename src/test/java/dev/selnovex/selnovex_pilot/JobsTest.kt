/*
 * Exercises MainActivity's channel end to end under Robolectric, using PilotExample's helpers to
 * send calls, answer permission prompts and fire alarms. Results are checked through the replies,
 * the AlarmManager and NotificationManager shadows, and direct calls to DeviceL1.deliver.
 * Robolectric gives each test a fresh application, so stored state does not carry over between
 * tests. Error replies are compared by their code, the text before the first space.
 */
package dev.selnovex.selnovex_pilot

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.provider.Settings

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.util.ReflectionHelpers

/**
 * Distinct occurrence, reminder and event ids shaped like UUIDs.
 */
const val A = "aaaaaaaa-aaaa-4aaa-8aaa-aaaaaaaaaaaa"
const val B = "bbbbbbbb-bbbb-4bbb-8bbb-bbbbbbbbbbbb"
const val REMINDER = "cccccccc-cccc-4ccc-8ccc-cccccccccccc"
const val EVENT = "eeeeeeee-eeee-4eee-8eee-eeeeeeeeeeee"
/**
 * The code the tests expect for every rejected call: missing arguments, no valid binding, a
 * conflicting mutation or a proof that breaks a rule.
 */
private const val UNAVAILABLE = "DEVICE_L1_UNAVAILABLE"
private const val EPOCH = "epoch-1"
/**
 * A wall-clock time in milliseconds; LATER falls one minute after it, so a re-armed alarm can be
 * told apart from the first.
 */
private const val DUE = 1_800_000_000_000L
private const val LATER = DUE + 60_000

/**
 * Each job through MainActivity's channel, as the start joins it.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var activity: MainActivity

    /**
     * A proof that passes finish: applied is observed plus one.
     * editedReminderIsReArmedAtItsNewTime shows that applied 3 is rejected.
     */
    private val applied = mapOf("outcome" to "applied", "observed" to "1", "applied" to "2", "invalidated" to "1")

    /**
     * text!! assumes the handler answered during send, so a held reply makes it throw.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        send(activity, method, mapOf(*arguments)).text!!

    private fun json(method: String, vararg arguments: Pair<String, Any?>) = JSONObject(call(method, *arguments))

    private fun code(method: String, vararg arguments: Pair<String, Any?>) = call(method, *arguments).substringBefore(' ')

    /**
     * An expiry of Long.MAX_VALUE keeps the binding valid for the whole test.
     */
    private fun bind(epoch: String = EPOCH, expiry: Long = Long.MAX_VALUE) =
        call("bind", "epoch" to epoch, "owner" to "o", "device" to "d", "generation" to "g", "expiry" to expiry)

    private fun schedule(occurrence: String, revision: String = "1") = json(
        "schedule",
        "epoch" to EPOCH, "occurrence" to occurrence, "reminder" to REMINDER, "revision" to revision, "due" to DUE,
    )

    /**
     * Uses the channel's argument names, always for occurrence A at base revision 1; finish
     * appends its extra arguments through more.
     */
    private fun mutate(
        method: String,
        action: String = "edit",
        event: String = EVENT,
        payload: String = "p",
        vararg more: Pair<String, Any?>,
    ) = call(
        method,
        "epoch" to EPOCH, "clientEventId" to event, "reminderId" to REMINDER, "occurrenceId" to A,
        "baseRevision" to "1", "action" to action, "payload" to payload, *more,
    )

    /**
     * currentRevision 2 and due LATER describe the reminder after the change, and active false
     * describes one that no longer exists.
     */
    private fun finish(operation: Map<String, String?>, action: String = "edit", active: Boolean = true) = mutate(
        "finishMutation", action,
        more = arrayOf("operation" to operation, "currentRevision" to "2", "currentActive" to active, "due" to LATER),
    )

    private fun alarms() = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Only the snapshot reply carries entries.
     */
    private fun entries() = json("snapshot").getJSONObject("entries")

    @Before
    fun setUp() {
        activity = start()
    }

    @Test
    fun startAnswersStateAndErrors() {
        // Static shadow state, set so that exactAlarms reads true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val setup = json("setupSnapshot")
        assertEquals(L1ChannelPolicy.MANAGED, setup.getString("channel"))
        // setupSnapshot reports readiness only, without entries.
        assertTrue(setup.getBoolean("exactAlarms") && setup.getBoolean("channelEnabled") && !setup.has("entries"))
        assertTrue(json("snapshot").isNull("binding"))
        assertEquals("notImplemented", call("noSuchMethod"))
        // bind with only an epoch lacks the other required arguments and is rejected.
        assertEquals(UNAVAILABLE, code("bind", "epoch" to EPOCH))
        // Below 33, DeviceL1.supported is false. The finally block restores 35 even if an
        // assertion fails, so later tests do not run as an old device.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            assertEquals("""{"supported":false}""", call("snapshot"))
            assertEquals("DEVICE_L1_DISABLED", bind().substringBefore(' '))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun settingsPagesOpenAndAnswer() {
        mapOf(
            "setupNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "setupSoundSettings" to Settings.ACTION_SOUND_SETTINGS,
            "setupBatterySettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "setupExactSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "notificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "exactSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        ).forEach { (method, action) ->
            // The setup pages answer setupSnapshot, the others inspect.
            assertEquals(method, !method.startsWith("setup"), json(method).has("entries"))
            assertEquals(method, action, shadowOf(activity).nextStartedActivity.action)
        }
        // Once notifications are permitted, the setup notification page opens the managed
        // channel's own settings instead of the app's page.
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        call("setupNotificationSettings")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.action)
        assertEquals(L1ChannelPolicy.MANAGED, page.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        assertEquals(activity.packageName, page.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun permissionPromptHoldsTheReplyUntilAnswered() {
        // The reply is held while the system prompt is open, so its text stays null.
        val setup = send(activity, "requestSetupNotifications", emptyMap<String, Any>())
        assertNull(setup.text)
        // A second request made while a prompt is open is refused.
        assertEquals(UNAVAILABLE, code("requestNotifications"))
        answerPrompt(activity, grant = false)
        assertFalse(JSONObject(setup.text).getBoolean("notificationPermission"))
        // Refused before with no rationale wanted: the app's notification page opens instead.
        assertFalse(json("requestSetupNotifications").has("entries"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The plain request answers with the full inspect state, entries included, once the prompt
        // is granted.
        val plain = send(activity, "requestNotifications", emptyMap<String, Any>())
        answerPrompt(activity, grant = true)
        assertTrue(JSONObject(plain.text).getBoolean("notificationPermission") && JSONObject(plain.text).has("entries"))
    }

    @Test
    fun channelFollowsThePolicy() {
        val manager = activity.getSystemService(NotificationManager::class.java)
        val tone = "android.resource://${activity.packageName}/${R.raw.l1_demo_3s}"
        // Each legacy case starts on a device that has only the legacy channel.
        fun legacy(setUp: NotificationChannel.() -> Unit): NotificationChannel? {
            // Clears every channel, so each case starts with only the legacy one.
            ShadowNotificationManager.reset()
            manager.createNotificationChannel(
                NotificationChannel(L1ChannelPolicy.LEGACY, "old", NotificationManager.IMPORTANCE_LOW).apply(setUp),
            )
            return manager.getNotificationChannel(DeviceL1.channelId(activity))
        }
        // With no legacy channel, the managed channel is created with the bundled tone.
        assertEquals(L1ChannelPolicy.MANAGED, DeviceL1.channelId(activity))
        assertEquals(tone, manager.getNotificationChannel(L1ChannelPolicy.MANAGED).sound.toString())
        // An ordinary legacy channel is replaced; its importance carries over.
        val replaced = legacy {}
        assertEquals(tone, replaced?.sound.toString())
        assertEquals(NotificationManager.IMPORTANCE_LOW, replaced?.importance)
        assertNull(manager.getNotificationChannel(L1ChannelPolicy.LEGACY))
        // A sound the user chose on it is kept.
        val userSound = legacy { javaClass.getMethod("lockFields", Int::class.java).invoke(this, 32) }
        // The legacy channel was created with the default notification sound, so that is the
        // user-set sound that must survive.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, userSound?.sound)
        // A setting the new channel would not copy keeps the legacy channel in use.
        assertEquals(L1ChannelPolicy.LEGACY, legacy { setBypassDnd(true) }?.id)
        // When the legacy channel is kept, no managed channel is created.
        assertNull(manager.getNotificationChannel(L1ChannelPolicy.MANAGED))
    }

    @Test
    fun scheduledReminderShowsOnceWhenItsAlarmFires() {
        bind()
        val token = schedule(A).getString("token")
        // schedule arms exactly one alarm, at DUE.
        assertEquals(DUE, alarms().single().triggerAtMs)
        fireNextAlarm(activity)
        val shown = notifications().single()
        assertEquals(L1ChannelPolicy.MANAGED, shown.channelId)
        assertEquals(L1ChannelPolicy.DURATION_MS, shown.timeoutAfter)
        assertTrue(entries().getJSONObject(A).getBoolean("sent"))
        // Refusals show nothing and throw nothing: sent already, a stale token, another epoch, expired.
        assertFalse(DeviceL1.deliver(activity, A, EPOCH, token))
        // Rescheduling issues a new token and resets sent, so the first token now fails.
        val fresh = schedule(A).getString("token")
        assertFalse(DeviceL1.deliver(activity, A, EPOCH, token))
        bind(epoch = "epoch-2")
        assertFalse(DeviceL1.deliver(activity, A, EPOCH, fresh))
        // An expired binding refuses both delivery and new schedules.
        bind(expiry = 1)
        assertFalse(DeviceL1.deliver(activity, A, EPOCH, fresh))
        assertEquals(UNAVAILABLE, code("schedule", "epoch" to EPOCH))
        bind()
        // Restoring a binding that has not expired makes the fresh token deliverable again.
        assertTrue(DeviceL1.deliver(activity, A, EPOCH, fresh))
    }

    @Test
    fun debugDeliverIsRefusedInThePilotPackage() {
        bind()
        val token = schedule(A).getString("token")
        // No notification appears even with a valid token.
        assertEquals(UNAVAILABLE, code("debugDeliver", "occurrence" to A, "epoch" to EPOCH, "token" to token))
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun proofBudgetGatesDeliveriesUntilQuiesced() {
        bind()
        assertFalse(json("proofConfiguration").getBoolean("configured"))
        // Authorizes only A and B; REMINDER is then scheduled as an occurrence outside that list.
        call("proofAuthorizePositives", "occurrences" to listOf(A, B))
        val tokens = listOf(A, B, REMINDER).associateWith { schedule(it).getString("token") }
        assertFalse(DeviceL1.deliver(activity, REMINDER, EPOCH, tokens.getValue(REMINDER)))
        assertTrue(DeviceL1.deliver(activity, A, EPOCH, tokens.getValue(A)))
        // The one successful delivery counts against the budget.
        assertEquals(1, json("proofConfiguration").getInt("spent"))
        assertTrue(json("proofQuiesce").getBoolean("stopped"))
        // After quiesce, even an authorized occurrence is refused.
        assertFalse(DeviceL1.deliver(activity, B, EPOCH, tokens.getValue(B)))
    }

    @Test
    fun clearCancelsAlarmsAndKeepsTheBudget() {
        bind()
        // Authorizes A with a limit of one.
        call("proofAuthorizePositives", "occurrences" to listOf(A), "positiveLimit" to 1)
        schedule(A)
        schedule(B)
        assertEquals(2, alarms().size)
        // Leaves a barrier for A, which clear must also remove.
        mutate("beginMutation")
        val cleared = json("clear")
        assertTrue(cleared.isNull("binding") && cleared.getJSONObject("entries").length() == 0 && alarms().isEmpty())
        assertEquals(0, json("proofMutationState").getJSONObject("barriers").length())
        // The budget survives clear.
        assertTrue(json("proofConfiguration").getBoolean("configured"))
    }

    @Test
    fun editedReminderIsReArmedAtItsNewTime() {
        bind()
        schedule(A)
        // Beginning an edit cancels the armed alarm, and scheduling stays refused while the
        // mutation is pending.
        assertFalse(JSONObject(mutate("beginMutation")).getBoolean("alreadyResolved"))
        assertTrue(alarms().isEmpty())
        assertFalse(schedule(A).getBoolean("scheduled"))
        // A proof that breaks a rule: applied must be observed plus one.
        assertEquals(UNAVAILABLE, finish(applied + ("applied" to "3")).substringBefore(' '))
        assertTrue(JSONObject(finish(applied)).getBoolean("scheduled"))
        // The edit re-arms the alarm at the new due time.
        assertEquals(LATER, alarms().single().triggerAtMs)
        fireNextAlarm(activity)
        assertEquals(1, notifications().size)
        // The floor is now revision 2.
        assertFalse(schedule(A, revision = "1").getBoolean("scheduled"))
        assertTrue(schedule(A, revision = "2").getBoolean("scheduled"))
    }

    @Test
    fun cancelledReminderNeverShows() {
        bind()
        val token = schedule(A).getString("token")
        mutate("beginMutation", "cancel")
        // A cancel that finishes with active false leaves a terminal barrier and no entry, so the
        // old token cannot deliver.
        val done = JSONObject(finish(applied, "cancel", active = false))
        assertFalse(done.getBoolean("scheduled"))
        assertTrue(done.getJSONObject("barrier").getBoolean("terminal"))
        assertTrue(alarms().isEmpty() && !entries().has(A))
        assertFalse(DeviceL1.deliver(activity, A, EPOCH, token))
        // A terminal barrier refuses even a newer revision.
        assertFalse(schedule(A, revision = "3").getBoolean("scheduled"))
    }

    @Test
    fun replayedIntentResolvesAndConflictingOnesFail() {
        bind()
        schedule(A)
        fireNextAlarm(activity)
        // Beginning after the alarm fired marks the barrier mayHaveFired.
        assertTrue(JSONObject(mutate("beginMutation")).getJSONObject("barrier").getBoolean("mayHaveFired"))
        val other = "ffffffff-ffff-4fff-8fff-ffffffffffff"
        // While the first event is pending, a different event for the same occurrence conflicts.
        assertEquals(UNAVAILABLE, mutate("beginMutation", event = other).substringBefore(' '))
        finish(applied)
        // Replaying the finished event with the same payload resolves without changing anything.
        assertTrue(JSONObject(mutate("beginMutation")).getBoolean("alreadyResolved"))
        // The same event with another payload is another intent.
        assertEquals(UNAVAILABLE, mutate("beginMutation", payload = "x").substringBefore(' '))
        // Everything for occurrence A shares one barrier.
        assertEquals(1, json("mutationCapabilities").getInt("barriers"))
        val stored = json("proofMutationState").getJSONObject("barriers").getJSONObject(A)
        assertEquals(EVENT, stored.getJSONObject("completed").getString("event"))
    }
}
