/*
 * Value that cannot be built unless every field passes a format check, so any instance that exists
 * is well-formed.
 */
package dev.selnovex.selnovex_pilot

data class MutationIdentity(
    val event: String,
    val reminder: String,
    val occurrence: String,
    val base: String,
    val action: String,
    val payloadDigest: String,
) {
    /**
     * Throws IllegalArgumentException on any failure: three ids must be lowercase hyphenated
     * UUIDs, action must be edit or cancel, and the digest must be 64 lowercase hex characters.
     */
    init {
        val uuid = Regex("^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$")
        require(listOf(event, reminder, occurrence).all { it.matches(uuid) })
        require(ReminderMutationPolicy.validRevision(base))
        require(action in listOf("edit", "cancel"))
        require(payloadDigest.matches(Regex("^[a-f0-9]{64}$")))
    }
}
