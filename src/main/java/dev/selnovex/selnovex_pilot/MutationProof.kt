/*
 * Plain record of a mutation's outcome and the current revision; applied and invalidated may be
 * null.
 */
package dev.selnovex.selnovex_pilot

data class MutationProof(
    val event: String,
    val action: String,
    val base: String,
    val outcome: String,
    val observed: String,
    val applied: String?,
    val invalidated: String?,
    val currentRevision: String,
    val currentActive: Boolean,
)
