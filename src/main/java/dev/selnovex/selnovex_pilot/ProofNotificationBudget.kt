/*
 * Immutable cap on reservations for one or two canonical UUID ids, where every operation returns a
 * new instance rather than changing this one.
 */
package dev.selnovex.selnovex_pilot

import java.util.UUID

data class ProofNotificationBudget(
    val limit: Int,
    val allowed: Set<String>,
    val spent: Int,
    val stopped: Boolean = false,
) {
    /**
     * Uppercase or malformed ids fail here because the lowercase canonical text must round-trip
     * unchanged.
     */
    init {
        require(limit in 1..2 && allowed.size == limit)
        require(spent in 0..2)
        // Every allowed id must be a UUID in canonical form.
        allowed.forEach { require(it == UUID.fromString(it).toString()) }
    }

    /**
     * Narrows the budget to a subset of ids while keeping spent. With spent 2 and a new limit of
     * 1, construction still passes, but reserve then returns null.
     */
    fun configure(ids: List<String>, requestedLimit: Int): ProofNotificationBudget {
        require(ids.size == requestedLimit && ids.toSet().size == ids.size)
        require(requestedLimit <= limit && allowed.containsAll(ids))
        return ProofNotificationBudget(requestedLimit, ids.toSet(), spent, stopped)
    }

    /**
     * Returns null instead of throwing. For example, with limit 1 and spent 1, any id yields null.
     */
    fun reserve(id: String): ProofNotificationBudget? =
        if (stopped || id !in allowed || spent >= limit) null else copy(spent = spent + 1)

    fun quiesce(): ProofNotificationBudget = copy(stopped = true)

    companion object {
        fun initial(ids: List<String>, limit: Int): ProofNotificationBudget {
            require(ids.size == limit && ids.toSet().size == ids.size)
            return ProofNotificationBudget(limit, ids.toSet(), 0)
        }
    }
}
