/*
 * Plain value pairing a MutationBarrier with an alreadyResolved flag.
 */
package dev.selnovex.selnovex_pilot

data class MutationBegin(val barrier: MutationBarrier, val alreadyResolved: Boolean)
