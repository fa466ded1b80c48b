/*
 * Enforces the ordering rules for reminder mutations on one reminder occurrence, using decimal
 * revision strings and a per-occurrence barrier. begin records a pending intent and raises the
 * barrier's revision floor. While an intent is pending or the barrier is terminal, permitsSchedule
 * and permitsDelivery refuse. finish checks the proof of the outcome, clears the pending intent,
 * records it as completed and raises the floor to the proof's current revision.
 */
package dev.selnovex.selnovex_pilot

import java.math.BigInteger

object ReminderMutationPolicy {
    const val MAX_BARRIERS = 256
    private val MAX_REVISION = Long.MAX_VALUE.toString()

    /**
     * Revisions have no leading zeros, so a longer string is always larger: "9" versus "10" is
     * negative here, while a plain string comparison would be positive.
     */
    fun compare(a: String, b: String): Int = when {
        a.length != b.length -> a.length.compareTo(b.length)
        else -> a.compareTo(b)
    }

    /**
     * Accepts 1 through Long.MAX_VALUE; "0" and "01" fail the pattern, and a 19-digit value above
     * the Long limit fails the comparison.
     */
    fun validRevision(value: String): Boolean = value.matches(Regex("^[1-9][0-9]{0,18}$")) &&
            compare(value, MAX_REVISION) <= 0

    private fun maximum(a: String?, b: String?): String? {
        require(a == null || validRevision(a))
        require(b == null || validRevision(b))
        // A null side counts as absent, so the other value wins; maximum("12", "9") returns "12".
        return if (a == null || (b != null && compare(a, b) < 0)) b else a
    }

    fun requireEntryCapacity(entryExists: Boolean, entryCount: Int, otherReservations: Int) {
        require(entryCount in 0..MAX_BARRIERS && otherReservations in 0..MAX_BARRIERS)
        // A new entry needs a free slot after reservations: a count of 200 with 55 reserved passes
        // (255), but 56 reserved fails. An existing entry passes at any allowed count.
        require(entryExists || entryCount + otherReservations < MAX_BARRIERS)
    }

    fun begin(
        current: MutationBarrier?,
        intent: MutationIdentity,
        entryRevision: String?,
        alreadySent: Boolean,
        barrierCount: Int,
    ): MutationBegin {
        require(barrierCount in 0..MAX_BARRIERS)
        // An existing barrier must match the intent's reminder and occurrence, and any pending
        // intent must be this one. A completed intent with the same event must equal this intent
        // exactly.
        if (current == null) require(barrierCount < MAX_BARRIERS) else require(
            current.reminder == intent.reminder &&
                current.occurrence == intent.occurrence &&
                (current.pending == null || current.pending == intent) &&
                (current.completed?.event != intent.event || current.completed == intent)
        )
        val before = current ?: MutationBarrier(reminder = intent.reminder, occurrence = intent.occurrence)
        val floor = maximum(before.floor, entryRevision)
        // Replaying an already completed intent returns true without setting pending, so
        // scheduling is not blocked again.
        if (before.pending == null && before.completed == intent) {
            return MutationBegin(before.copy(floor = floor, mayHaveFired = before.mayHaveFired || alreadySent), true)
        }
        return MutationBegin(
            before.copy(
                floor = floor,
                pending = intent,
                mayHaveFired = before.mayHaveFired || alreadySent,
            ),
            false,
        )
    }

    /**
     * With a floor of "5", revision "4" is refused and "5" is allowed.
     */
    fun permitsSchedule(barrier: MutationBarrier?, revision: String, entryRevision: String? = null): Boolean {
        require(validRevision(revision))
        val floor = maximum(barrier?.floor, entryRevision)
        return barrier?.terminal != true && barrier?.pending == null &&
            (floor == null || compare(revision, floor) >= 0)
    }

    fun permitsDelivery(barrier: MutationBarrier?, revision: String): Boolean =
        permitsSchedule(barrier, revision)

    fun finish(barrier: MutationBarrier, intent: MutationIdentity, proof: MutationProof): MutationBarrier {
        require(
            barrier.reminder == intent.reminder && barrier.occurrence == intent.occurrence &&
                (barrier.pending ?: barrier.completed) == intent
        )
        require(
            proof.event == intent.event && proof.action == intent.action &&
                proof.base == intent.base
        )
        require(listOf(
            proof.observed, proof.applied, proof.invalidated, proof.currentRevision,
        ).all { it == null || validRevision(it) })
        require(proof.outcome in listOf(
            "applied", "unchanged", "revision_conflict", "time_passed",
            "already_cancelled", "revision_ahead", "revision_limit"
        ))
        if (proof.outcome == "applied") {
            // Applied must be observed plus one: observed "7" needs applied "8" and invalidated
            // "7".
            require(proof.applied != null && proof.invalidated == proof.observed &&
                BigInteger(proof.applied) == BigInteger(proof.observed).add(BigInteger.ONE))
            require(compare(proof.base, proof.observed) <= 0)
            if (proof.action == "edit") require(proof.base == proof.observed)
        } else if (proof.outcome == "unchanged") {
            require(proof.applied == proof.observed && proof.invalidated == null)
            require(compare(proof.base, proof.observed) <= 0)
            if (proof.action == "edit") require(proof.base == proof.observed)
        } else require(proof.applied == null && proof.invalidated == null)
        require(compare(proof.currentRevision, proof.applied ?: proof.observed) >= 0)
        require(barrier.floor == null || compare(proof.currentRevision, barrier.floor) >= 0)
        // Once terminal, the proof must show the reminder inactive.
        require(!barrier.terminal || !proof.currentActive)
        // An applied or unchanged cancel, or an already_cancelled outcome, must leave the reminder
        // inactive.
        require(((proof.action != "cancel" || proof.outcome !in listOf("applied", "unchanged")) &&
            proof.outcome != "already_cancelled") || !proof.currentActive)
        return barrier.copy(
            floor = maximum(barrier.floor, proof.currentRevision),
            terminal = barrier.terminal || !proof.currentActive,
            pending = null,
            completed = intent,
        )
    }

    /**
     * If persist throws, effect never runs.
     */
    fun persistBeforeEffect(persist: () -> Unit, effect: () -> Unit) {
        persist(); effect()
    }
}
