/*
 * Receives the exact alarms DeviceL1 arms and passes their occurrence, epoch and token to
 * DeviceL1.deliver, ignoring its Boolean result; a missing extra throws from requireNotNull.
 */
package dev.selnovex.selnovex_pilot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The exact alarm of a scheduled reminder lands here and hands its extras to DeviceL1.deliver,
 * which refuses without throwing.
 */
class L1AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        DeviceL1.deliver(
            context,
            requireNotNull(intent.getStringExtra("occurrence")),
            requireNotNull(intent.getStringExtra("epoch")),
            requireNotNull(intent.getStringExtra("token")),
        )
    }
}
