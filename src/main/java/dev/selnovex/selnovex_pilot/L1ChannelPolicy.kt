/*
 * Chooses the notification channel for reminders and whether it must be created, based on whether
 * the managed channel already exists and, if it does not, on the settings read from the legacy
 * channel. plan uses the managed channel when it exists and creates it when no legacy channel is
 * present. An ordinary legacy channel is replaced by a newly created managed one, while a legacy
 * channel with special settings stays in use. enabled judges whether a channel can deliver.
 */
package dev.selnovex.selnovex_pilot

import android.app.NotificationManager.IMPORTANCE_MAX
import android.app.NotificationManager.IMPORTANCE_MIN
import android.app.NotificationManager.IMPORTANCE_NONE

object L1ChannelPolicy {
    const val MANAGED = "selnovex_l1_demo_3s_v1"
    const val LEGACY = "selnovex_l1_preview_5s_v1"
    const val DURATION_MS = 3_000L

    data class Legacy(
        val importance: Int,
        val sound: String?,
        val userSetSound: Boolean,
        val notificationAudio: Boolean,
        val conversation: Boolean = false,
        val bypassDnd: Boolean = false,
        val vibrationEffectPresent: Boolean = false,
        val groupKnown: Boolean = true,
    )

    data class Plan(val channel: String, val create: Boolean, val bundledSound: Boolean)

    /**
     * IMPORTANCE_NONE means blocked. A grouped channel counts only when its group is known to be
     * unblocked, so a null groupBlocked reads as disabled.
     */
    fun enabled(importance: Int, grouped: Boolean, groupBlocked: Boolean?): Boolean =
        importance in IMPORTANCE_MIN..IMPORTANCE_MAX && (!grouped || groupBlocked == false)

    fun plan(managedExists: Boolean, legacy: Legacy?, defaultSystemSound: String): Plan {
        if (managedExists) return Plan(MANAGED, create = false, bundledSound = false)
        if (legacy == null) return Plan(MANAGED, create = true, bundledSound = true)
        /**
         * If any of these conditions fails, the legacy channel stays as it is. A null sound passes
         * even when notificationAudio is false.
         */
        val ordinary = legacy.importance in IMPORTANCE_NONE..IMPORTANCE_MAX &&
            !legacy.conversation &&
            !legacy.bypassDnd &&
            !legacy.vibrationEffectPresent &&
            legacy.groupKnown &&
            (legacy.sound == null || legacy.notificationAudio)
        if (!ordinary) return Plan(LEGACY, create = false, bundledSound = false)
        /**
         * The bundled sound is chosen only when the legacy sound was the system default and the
         * user did not set it. For example, a user-picked ringtone gives bundledSound false.
         */
        return Plan(
            channel = MANAGED,
            create = true,
            bundledSound = !legacy.userSetSound && legacy.sound == defaultSystemSound,
        )
    }
}
