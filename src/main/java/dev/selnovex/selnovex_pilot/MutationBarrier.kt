/*
 * Immutable record of mutation state for one reminder occurrence; every field except reminder and
 * occurrence has a default.
 */
package dev.selnovex.selnovex_pilot

data class MutationBarrier(
    val reminder: String,
    val occurrence: String,
    val floor: String? = null,
    val terminal: Boolean = false,
    val pending: MutationIdentity? = null,
    val completed: MutationIdentity? = null,
    val mayHaveFired: Boolean = false,
)
