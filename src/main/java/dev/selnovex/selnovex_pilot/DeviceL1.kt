/*
 * Keeps the device-level reminder state and turns the decisions of L1ChannelPolicy,
 * ReminderMutationPolicy and ProofNotificationBudget into notification channels, exact alarms and
 * notifications. All state is JSON text under four keys (binding, entries, barriers and budget),
 * read fresh on each call and saved by write in one synchronous commit. A binding with an epoch
 * and an expiry gates scheduling, mutations and delivery. schedule and finishMutation arm alarms
 * for each occurrence through arm, L1AlarmReceiver passes each firing to deliver, and
 * beginMutation and finishMutation advance the occurrence's barrier, which governs later arming
 * and delivery. Each change that touches AlarmManager or NotificationManager reaches
 * ReminderMutationPolicy.persistBeforeEffect as a pair: the write first and the system effect
 * second.
 */
package dev.selnovex.selnovex_pilot

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins the policy classes to Android: it feeds them the device's state and stores what they decide
 * in the SharedPreferences file "device_l1". Every answer is a JSON string; invalid input throws.
 */
object DeviceL1 {
    /**
     * Used both as the channel's visible name and as the title of every notification.
     */
    private const val NAME = "การเตือนทดลอง"
    /**
     * Every notification shares this id and uses its occurrence as the tag, so posting for one
     * occurrence replaces only that occurrence's notification.
     */
    private const val NOTIFICATION = 1

    /**
     * Requires API level 33 (Tiramisu) or newer.
     */
    fun supported(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Ensures the channel that L1ChannelPolicy picks and returns its id.
     */
    fun channelId(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The legacy channel's settings are summarized for the policy, which decides whether the
        // managed channel can replace it or whether the legacy channel stays in use.
        val legacy = manager.getNotificationChannel(L1ChannelPolicy.LEGACY)
        val plan = L1ChannelPolicy.plan(
            manager.getNotificationChannel(L1ChannelPolicy.MANAGED) != null,
            legacy?.let {
                // groupKnown is true when the channel has no group or its group still exists.
                // notificationAudio looks only at the usage in the channel's audio attributes.
                L1ChannelPolicy.Legacy(
                    importance = it.importance,
                    sound = it.sound?.toString(),
                    userSetSound = it.hasUserSetSound(),
                    notificationAudio = it.audioAttributes?.usage == AudioAttributes.USAGE_NOTIFICATION,
                    conversation = it.conversationId != null,
                    bypassDnd = it.canBypassDnd(),
                    groupKnown = it.group == null || manager.getNotificationChannelGroup(it.group) != null,
                )
            },
            Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
        )
        // Without create, the chosen channel (managed or legacy) is returned as it stands.
        if (plan.create) {
            // Importance carries over from a legacy channel and defaults to high otherwise;
            // JobsTest checks that a low-importance legacy channel produces a low-importance
            // managed one.
            val channel = NotificationChannel(plan.channel, NAME, legacy?.importance ?: NotificationManager.IMPORTANCE_HIGH)
            // R stays in the pilot's package while the proof builds rename the app, so the tone
            // is named by its id.
            channel.setSound(
                if (plan.bundledSound) {
                    Uri.parse("android.resource://${context.packageName}/${R.raw.l1_demo_3s}")
                } else {
                    // Otherwise the legacy channel's sound is kept, for instance one the user
                    // picked; a null sound here means the channel plays none.
                    legacy?.sound
                },
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
            )
            // The new channel is created before the legacy one is deleted, and deletion runs only
            // when a legacy channel was found.
            manager.createNotificationChannel(channel)
            if (legacy != null) manager.deleteNotificationChannel(L1ChannelPolicy.LEGACY)
        }
        return plan.channel
    }

    fun setupSnapshot(context: Context): String = setup(context).toString()

    /**
     * binding becomes JSON null when none is stored, and entries becomes an empty object when none
     * are stored.
     */
    fun inspect(context: Context): String = setup(context)
        .put("binding", stored(context, "binding") ?: JSONObject.NULL)
        .put("entries", read(context, "entries"))
        .toString()

    /**
     * Replaces any earlier binding as a whole; entries, barriers and budget are left as they are.
     * expiry is in epoch milliseconds, the unit bound compares it in.
     */
    fun bind(context: Context, epoch: String, owner: String, device: String, generation: String, expiry: Long): String {
        write(
            context,
            "binding" to JSONObject().put("epoch", epoch).put("owner", owner).put("device", device)
                .put("generation", generation).put("expiry", expiry),
        )
        return inspect(context)
    }

    fun schedule(context: Context, epoch: String, occurrence: String, reminder: String, revision: String, due: Long): String {
        // require throws when nothing is bound to this epoch or the binding has expired.
        require(bound(context, epoch))
        // A barrier refusal becomes an ordinary answer, scheduled false, rather than an error.
        val token = arm(context, epoch, occurrence, reminder, revision, due)
            ?: return JSONObject().put("scheduled", false).toString()
        return JSONObject().put("scheduled", true).put("token", token).toString()
    }

    /**
     * The alarm's delivery. A refusal returns false and throws nothing.
     */
    fun deliver(context: Context, occurrence: String, epoch: String, token: String): Boolean {
        val entries = read(context, "entries")
        val entry = entries.optJSONObject(occurrence) ?: return false
        // An entry refuses delivery if it was already sent, if its token or epoch differs from the
        // alarm's, if the binding no longer holds, or if the barrier rejects its stored revision.
        // A second firing, a token from an earlier schedule, or a changed or expired binding
        // therefore each return false.
        if (entry.getBoolean("sent") || entry.getString("token") != token ||
            entry.getString("epoch") != epoch || !bound(context, epoch) ||
            !ReminderMutationPolicy.permitsDelivery(barrier(read(context, "barriers"), occurrence), entry.getString("revision"))
        ) {
            return false
        }
        // With no budget stored, delivery is not counted. With a budget, reserve must return the
        // updated budget, and a null from it means this occurrence may not be shown.
        val budget = budget(context)
        val spent = budget?.reserve(occurrence)
        if (budget != null && spent == null) return false
        // The entry is marked sent and the spent budget saved in one commit. Without a budget,
        // spent is null, and write removes a budget key that is already absent.
        ReminderMutationPolicy.persistBeforeEffect({
            write(
                context,
                "entries" to entries.put(occurrence, entry.put("sent", true)),
                "budget" to spent?.let(::budgetJson),
            )
        }) {
            // channelId runs again here, so the channel is ensured before posting; the
            // notification removes itself after DURATION_MS.
            context.getSystemService(NotificationManager::class.java).notify(
                occurrence,
                NOTIFICATION,
                Notification.Builder(context, channelId(context))
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(NAME)
                    .setTimeoutAfter(L1ChannelPolicy.DURATION_MS)
                    .build(),
            )
        }
        // Reached only when the write and the notify call both returned without throwing.
        return true
    }

    /**
     * The proof budget stays: nothing clears it.
     */
    fun clear(context: Context): String {
        // Entries are read before the write removes them, because their keys are the only record
        // of which alarms to cancel.
        val entries = read(context, "entries")
        ReminderMutationPolicy.persistBeforeEffect({
            // Binding, entries and barriers are removed in one commit; budget is not named, so it
            // survives.
            write(context, "binding" to null, "entries" to null, "barriers" to null)
        }) {
            // keys yields the occurrence ids, and cancel matches each occurrence's alarm by its
            // PendingIntent.
            entries.keys().forEach { cancel(context, it) }
        }
        return inspect(context)
    }

    /**
     * An existing budget is reconfigured through configure; without one, initial starts a fresh
     * budget.
     */
    fun authorizeProofPositives(context: Context, occurrences: List<String>, limit: Int): String {
        val next = budget(context)?.configure(occurrences, limit)
            ?: ProofNotificationBudget.initial(occurrences, limit)
        write(context, "budget" to budgetJson(next))
        return proofConfiguration(context)
    }

    fun quiesceProof(context: Context): String {
        // requireNotNull throws IllegalArgumentException when no budget has been authorized.
        write(context, "budget" to budgetJson(requireNotNull(budget(context)).quiesce()))
        return proofConfiguration(context)
    }

    /**
     * configured reports whether a budget exists, and the stored budget fields come back alongside
     * it.
     */
    fun proofConfiguration(context: Context): String =
        (stored(context, "budget")?.put("configured", true) ?: JSONObject().put("configured", false))
            .toString()

    fun beginMutation(
        context: Context, epoch: String, event: String, reminder: String, occurrence: String, base: String,
        action: String, payload: String,
    ): String {
        require(bound(context, epoch))
        val barriers = read(context, "barriers")
        val entry = read(context, "entries").optJSONObject(occurrence)
        // The policy is given the current barrier, this request's identity, the entry's revision
        // and sent flag, and the current barrier count; MAX_BARRIERS is the cap that
        // mutationCapabilities reports.
        val begin = ReminderMutationPolicy.begin(
            barrier(barriers, occurrence),
            identity(event, reminder, occurrence, base, action, payload),
            entry?.getString("revision"),
            entry?.getBoolean("sent") == true,
            barriers.length(),
        )
        // The new barrier is stored before the alarm is cancelled; a replay that is already
        // resolved leaves the alarm alone.
        ReminderMutationPolicy.persistBeforeEffect({
            write(context, "barriers" to barriers.put(occurrence, barrierJson(begin.barrier)))
        }) {
            if (!begin.alreadyResolved) cancel(context, occurrence)
        }
        return JSONObject().put("alreadyResolved", begin.alreadyResolved)
            .put("barrier", barrierJson(begin.barrier)).toString()
    }

    fun finishMutation(
        context: Context, epoch: String, event: String, reminder: String, occurrence: String, base: String,
        action: String, payload: String, operation: JSONObject, currentRevision: String, currentActive: Boolean, due: Long,
    ): String {
        require(bound(context, epoch))
        val barriers = read(context, "barriers")
        // requireNotNull makes finishing throw when no barrier is stored for the occurrence, so
        // beginMutation must come first.
        val next = ReminderMutationPolicy.finish(
            requireNotNull(barrier(barriers, occurrence)),
            identity(event, reminder, occurrence, base, action, payload),
            MutationProof(
                event, action, base, operation.getString("outcome"), operation.getString("observed"),
                operation.text("applied"), operation.text("invalidated"), currentRevision, currentActive,
            ),
        )
        // Written in its own commit, so the barrier's new state is kept even when arming is then
        // refused or throws.
        write(context, "barriers" to barriers.put(occurrence, barrierJson(next)))
        // arm asks permitsSchedule of the barrier just stored; a refusal drops the entry.
        val token = if (currentActive) arm(context, epoch, occurrence, reminder, currentRevision, due) else null
        // Inactive occurrences and refused arms both end up here. The entry is dropped and its
        // alarm cancelled, so a later delivery finds no entry and returns false.
        if (token == null) {
            val entries = read(context, "entries")
            entries.remove(occurrence)
            ReminderMutationPolicy.persistBeforeEffect({ write(context, "entries" to entries) }) {
                cancel(context, occurrence)
            }
        }
        return JSONObject().put("barrier", barrierJson(next)).put("scheduled", token != null).toString()
    }

    fun proofMutationState(context: Context): String =
        JSONObject().put("barriers", read(context, "barriers")).toString()

    /**
     * Fixed capabilities plus the live barrier count.
     */
    fun mutationCapabilities(context: Context): String = JSONObject()
        .put("supported", true)
        .put("actions", JSONArray(listOf("edit", "cancel")))
        .put("maxBarriers", ReminderMutationPolicy.MAX_BARRIERS)
        .put("barriers", read(context, "barriers").length())
        .toString()

    /**
     * channelId runs first, so the channel it looks up has been ensured.
     */
    private fun setup(context: Context): JSONObject {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel(channelId(context))
        // The group is looked up only when the channel has one; otherwise L1ChannelPolicy.enabled
        // receives null for isBlocked.
        val group = channel.group?.let { manager.getNotificationChannelGroup(it) }
        val audio = context.getSystemService(AudioManager::class.java)
        // Every field is a fresh reading and none is stored. soundOn requires both normal ringer
        // mode and a nonzero notification stream volume, so vibrate or silent mode reads false
        // even at full volume.
        return JSONObject()
            .put("supported", true)
            .put(
                "notificationPermission",
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
            )
            .put("notificationsEnabled", manager.areNotificationsEnabled())
            .put("channel", channel.id)
            .put("channelEnabled", L1ChannelPolicy.enabled(channel.importance, channel.group != null, group?.isBlocked))
            .put(
                "soundOn",
                audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                    audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0,
            )
            .put(
                "batteryUnrestricted",
                context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName),
            )
            .put("exactAlarms", context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms())
    }

    /**
     * Stores a new entry and then sets its exact alarm, as schedule does; null when
     * permitsSchedule refuses.
     */
    private fun arm(context: Context, epoch: String, occurrence: String, reminder: String, revision: String, due: Long): String? {
        // Entries and barriers are reread rather than passed in, so arm sees a barrier that
        // finishMutation has just written.
        val entries = read(context, "entries")
        val barriers = read(context, "barriers")
        // The capacity check counts the entries plus barriers whose occurrence has no entry, and
        // is told whether this occurrence already has an entry. It runs before the barrier check.
        ReminderMutationPolicy.requireEntryCapacity(
            entries.has(occurrence),
            entries.length(),
            barriers.keys().asSequence().count { !entries.has(it) },
        )
        val entry = entries.optJSONObject(occurrence)
        // Compares the requested revision with the barrier and with the revision already stored.
        // JobsTest shows revision 1 refused and revision 2 accepted once an edit has finished at
        // revision 2.
        if (!ReminderMutationPolicy.permitsSchedule(barrier(barriers, occurrence), revision, entry?.getString("revision"))) {
            return null
        }
        // A new random token on every arm means that rescheduling leaves the earlier alarm's token
        // stale, and deliver refuses it.
        val token = UUID.randomUUID().toString()
        // The entry is replaced as a whole, so sent starts again at false even after a delivery.
        entries.put(
            occurrence,
            JSONObject().put("epoch", epoch).put("reminder", reminder).put("revision", revision)
                .put("due", due).put("token", token).put("sent", false),
        )
        // With RTC_WAKEUP, due is wall-clock epoch milliseconds; setExactAndAllowWhileIdle lets
        // the alarm fire during Doze.
        ReminderMutationPolicy.persistBeforeEffect({ write(context, "entries" to entries) }) {
            context.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                due,
                alarm(context, occurrence, Intent().putExtra("epoch", epoch).putExtra("token", token)),
            )
        }
        return token
    }

    /**
     * One alarm per occurrence: the identifier keeps their PendingIntents apart.
     */
    private fun alarm(context: Context, occurrence: String, extras: Intent = Intent()): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            extras.setClass(context, L1AlarmReceiver::class.java).setIdentifier(occurrence)
                .putExtra("occurrence", occurrence),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Builds an equal PendingIntent without extras. Intent equality ignores extras but includes
     * the identifier, so this matches the alarm armed for the occurrence.
     */
    private fun cancel(context: Context, occurrence: String) =
        context.getSystemService(AlarmManager::class.java).cancel(alarm(context, occurrence))

    /**
     * For example, bind(expiry = 1) in JobsTest makes every check fail because that time has long
     * passed.
     */
    private fun bound(context: Context, epoch: String): Boolean {
        val binding = stored(context, "binding") ?: return false
        return binding.getString("epoch") == epoch && System.currentTimeMillis() < binding.getLong("expiry")
    }

    /**
     * The payload is kept only as a lowercase hex SHA-256 digest of its UTF-8 bytes, so two
     * requests match only when their payload strings are identical.
     */
    private fun identity(event: String, reminder: String, occurrence: String, base: String, action: String, payload: String) =
        MutationIdentity(
            event, reminder, occurrence, base, action,
            MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) },
        )

    /**
     * A missing identity is stored as JSON null, which identityOf reads back as null through
     * optJSONObject.
     */
    private fun identityJson(identity: MutationIdentity?): Any = identity?.let {
        JSONObject().put("event", it.event).put("reminder", it.reminder).put("occurrence", it.occurrence)
            .put("base", it.base).put("action", it.action).put("payloadDigest", it.payloadDigest)
    } ?: JSONObject.NULL

    private fun identityOf(json: JSONObject?) = json?.let {
        MutationIdentity(
            it.getString("event"), it.getString("reminder"), it.getString("occurrence"), it.getString("base"),
            it.getString("action"), it.getString("payloadDigest"),
        )
    }

    /**
     * The field names must match those that barrier reads. A null floor is stored as JSON null and
     * comes back as null through text.
     */
    private fun barrierJson(barrier: MutationBarrier) = JSONObject()
        .put("reminder", barrier.reminder)
        .put("occurrence", barrier.occurrence)
        .put("floor", barrier.floor ?: JSONObject.NULL)
        .put("terminal", barrier.terminal)
        .put("pending", identityJson(barrier.pending))
        .put("completed", identityJson(barrier.completed))
        .put("mayHaveFired", barrier.mayHaveFired)

    /**
     * Null when the occurrence has no barrier yet.
     */
    private fun barrier(barriers: JSONObject, occurrence: String) =
        barriers.optJSONObject(occurrence)?.let {
            MutationBarrier(
                it.getString("reminder"), it.getString("occurrence"), it.text("floor"), it.getBoolean("terminal"),
                identityOf(it.optJSONObject("pending")), identityOf(it.optJSONObject("completed")),
                it.getBoolean("mayHaveFired"),
            )
        }

    /**
     * allowed is stored as a JSON array, and budget turns it back into a set, so duplicate
     * occurrences collapse.
     */
    private fun budgetJson(budget: ProofNotificationBudget) = JSONObject()
        .put("limit", budget.limit)
        .put("allowed", JSONArray(budget.allowed))
        .put("spent", budget.spent)
        .put("stopped", budget.stopped)

    private fun budget(context: Context) = stored(context, "budget")?.let {
        val allowed = it.getJSONArray("allowed")
        ProofNotificationBudget(
            it.getInt("limit"), (0 until allowed.length()).map(allowed::getString).toSet(), it.getInt("spent"),
            it.getBoolean("stopped"),
        )
    }

    /**
     * JSON null reads as null.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * One private preferences file holds every key.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("device_l1", Context.MODE_PRIVATE)

    /**
     * A stored string that is not a JSON object makes the JSONObject constructor throw.
     */
    private fun stored(context: Context, key: String) = prefs(context).getString(key, null)?.let(::JSONObject)

    private fun read(context: Context, key: String) = stored(context, key) ?: JSONObject()

    /**
     * Commits at once and fails when the commit does; a null value removes its key.
     */
    private fun write(context: Context, vararg values: Pair<String, Any?>) {
        // All pairs go into one editor, so a single commit applies them together.
        val editor = prefs(context).edit()
        values.forEach { (key, value) ->
            if (value == null) editor.remove(key) else editor.putString(key, value.toString())
        }
        // commit is synchronous and returns false on failure; check turns that into an
        // IllegalStateException, so code after a failed write never runs.
        check(editor.commit())
    }
}
