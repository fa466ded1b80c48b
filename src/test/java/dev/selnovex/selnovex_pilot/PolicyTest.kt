/*
 * Drives the policy objects directly with fixed inputs. The proof cases share one intent at
 * revision "5" and a barrier holding it as pending. finish pairs them with a proof for the same
 * event, action and base revision, so each case varies only the outcome, the revisions and active.
 * Refusals must surface as IllegalArgumentException, except in the persistence case.
 */
package dev.selnovex.selnovex_pilot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules the jobs rest on, where the jobs' own tests don't reach them.
 */
class PolicyTest {
    private val intent = MutationIdentity(EVENT, REMINDER, A, "5", "edit", "a".repeat(64))

    private val barrier = MutationBarrier(REMINDER, A, pending = intent)

    /**
     * The defaults, current "6" and active true, are what the applied case needs.
     */
    private fun finish(outcome: String, applied: String?, invalidated: String?, current: String = "6", active: Boolean = true) =
        ReminderMutationPolicy.finish(
            barrier, intent, MutationProof(EVENT, "edit", "5", outcome, "5", applied, invalidated, current, active),
        )

    private fun fails(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    @Test
    fun channelEnabledNeedsImportanceAndAKnownUnblockedGroup() {
        // Importance 0 disables. With the second argument true, a null or true third argument also
        // disables.
        assertFalse(L1ChannelPolicy.enabled(0, false, null))
        assertTrue(L1ChannelPolicy.enabled(3, false, null))
        assertFalse(L1ChannelPolicy.enabled(3, true, null))
        assertFalse(L1ChannelPolicy.enabled(3, true, true))
        assertTrue(L1ChannelPolicy.enabled(3, true, false))
    }

    @Test
    fun budgetOnlyNarrowsAndRefusesPastItsLimit() {
        // Reserving B and then narrowing to A with limit 1 keeps spent at 1. So the next reserve
        // returns null, and B can't be added back.
        val narrowed = requireNotNull(ProofNotificationBudget.initial(listOf(A, B), 2).reserve(B)).configure(listOf(A), 1)
        assertEquals(1, narrowed.spent)
        fails { narrowed.configure(listOf(B), 1) }
        assertNull(narrowed.reserve(A))
        fails { ProofNotificationBudget.initial(listOf(A, A), 2) }
        fails { ProofNotificationBudget.initial(listOf(A.uppercase()), 1) }
    }

    @Test
    fun revisionsAndIdentitiesAreCanonical() {
        // Revisions compare as numbers, not strings. Long.MAX_VALUE is valid, while zero, a
        // leading zero and one past Long.MAX_VALUE are not.
        assertTrue(ReminderMutationPolicy.compare("9", "10") < 0)
        assertTrue(ReminderMutationPolicy.validRevision("9223372036854775807"))
        listOf("0", "01", "9223372036854775808").forEach { assertFalse(it, ReminderMutationPolicy.validRevision(it)) }
        // copy reruns the constructor checks, so an uppercase event, an uppercase digest and the
        // action "delete" are refused.
        fails { intent.copy(event = EVENT.uppercase()) }
        fails { intent.copy(action = "delete") }
        fails { intent.copy(payloadDigest = "A".repeat(64)) }
    }

    @Test
    fun beginAndScheduleRespectCapacityAndFloors() {
        // begin refuses when its last argument equals MAX_BARRIERS, and the floor passed in
        // becomes the barrier's floor.
        fails { ReminderMutationPolicy.begin(null, intent, null, false, ReminderMutationPolicy.MAX_BARRIERS) }
        assertEquals("7", ReminderMutationPolicy.begin(null, intent, "7", false, 0).barrier.floor)
        assertFalse(ReminderMutationPolicy.permitsSchedule(null, "1", "2"))
        // With true, a count of MAX_BARRIERS passes. With false, MAX_BARRIERS - 1 plus 1 more is
        // refused.
        ReminderMutationPolicy.requireEntryCapacity(true, ReminderMutationPolicy.MAX_BARRIERS, 0)
        fails { ReminderMutationPolicy.requireEntryCapacity(false, ReminderMutationPolicy.MAX_BARRIERS - 1, 1) }
    }

    @Test
    fun finishChecksTheProofPerOutcome() {
        // Applied moves the floor to "6". Unchanged needs invalidated to be null, and applied
        // fails while current stays "5".
        assertEquals("6", finish("applied", "6", "5").floor)
        assertTrue(finish("unchanged", "5", null, current = "5", active = false).terminal)
        fails { finish("unchanged", "5", "5") }
        fails { finish("time_passed", "6", null) }
        fails { finish("lost", null, null) }
        fails { finish("applied", "6", "5", current = "5") }
        fails { finish("already_cancelled", null, null) }
    }

    @Test
    fun persistFailureStopsTheEffect() {
        var effect = false
        // A failing persist step throws before the effect block runs, so effect stays false.
        assertThrows(IllegalStateException::class.java) {
            ReminderMutationPolicy.persistBeforeEffect({ check(false) }) { effect = true }
        }
        assertFalse(effect)
    }
}
