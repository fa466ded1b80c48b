/*
 * Exposes the device reminder features to Flutter over a single method channel. Each call is first
 * gated by DeviceL1.supported. When supported, the handler dispatches on the method name to open
 * system settings screens, ask for the notification permission, or answer with what DeviceL1
 * returns. The notification permission request is asynchronous: the pending Result and whether it
 * came from setup are held in two fields until onRequestPermissionsResult answers it, so only one
 * request may be pending at a time. Any exception thrown while handling a call becomes a
 * DEVICE_L1_UNAVAILABLE error.
 */
package dev.selnovex.selnovex_pilot

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Holds the Result of the permission request now pending, or null when none is pending. Both
     * request methods set it, and it is taken back in onRequestPermissionsResult or in the catch
     * block.
     */
    private var permissionResult: MethodChannel.Result? = null
    /**
     * True when the pending request came from requestSetupNotifications, which makes the later
     * reply use setupSnapshot instead of inspect.
     */
    private var setupPermission: Boolean = false

    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        // The channel name must match the one used on the Dart side, or calls never reach this
        // handler.
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "dev.selnovex/device_l1_preview",
        ).setMethodCallHandler { call, result ->
            if (!DeviceL1.supported(this)) {
                // When the device is unsupported, snapshot, setupSnapshot and mutationCapabilities
                // still succeed with a JSON object whose supported is false. Every other method,
                // including the settings and permission ones, fails with DEVICE_L1_DISABLED.
                when (call.method) {
                    "snapshot", "setupSnapshot", "mutationCapabilities" ->
                        result.success("""{"supported":false}""")
                    else -> result.error(
                        "DEVICE_L1_DISABLED",
                        "รุ่นนี้ไม่เปิดการเตือนทดลอง",
                        null,
                    )
                }
                // Returning here skips the try block, so nothing in DeviceL1 except supported runs
                // on an unsupported device.
                return@setMethodCallHandler
            }

            // Missing arguments, the check guards and any exception from DeviceL1 all reach the
            // catch below and become one generic error.
            try {
                when (call.method) {
                    "snapshot" -> result.success(DeviceL1.inspect(this))
                    "setupSnapshot" -> result.success(DeviceL1.setupSnapshot(this))
                    "setupNotificationSettings" -> {
                        // Notifications count as allowed only when POST_NOTIFICATIONS is granted
                        // and the app's notifications are enabled. If either is false, the
                        // app-level screen opens instead of the channel screen.
                        val allowed =
                            checkSelfPermission(
                                android.Manifest.permission.POST_NOTIFICATIONS,
                            ) == PackageManager.PERMISSION_GRANTED &&
                                getSystemService(NotificationManager::class.java)
                                    .areNotificationsEnabled()
                        val intent =
                            if (allowed) {
                                Intent(
                                    Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
                                ).putExtra(
                                    Settings.EXTRA_CHANNEL_ID,
                                    DeviceL1.channelId(this),
                                )
                            } else {
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            }
                        // EXTRA_APP_PACKAGE is added to whichever of the two intents was chosen.
                        startActivity(
                            intent.putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                packageName,
                            ),
                        )
                        // startActivity returns at once, so this snapshot reflects the state
                        // before the user changes anything in the opened screen. The same holds
                        // for the other settings branches.
                        result.success(DeviceL1.setupSnapshot(this))
                    }
                    "requestSetupNotifications" -> {
                        // A second permission request while one is pending throws here. The catch
                        // then fails only this call, because permissionResult still holds the
                        // earlier Result and keeps it.
                        check(permissionResult == null)
                        val prefs =
                            getSharedPreferences(
                                "notification_setup",
                                MODE_PRIVATE,
                            )
                        val granted =
                            checkSelfPermission(
                                android.Manifest.permission.POST_NOTIFICATIONS,
                            ) == PackageManager.PERMISSION_GRANTED
                        // shouldShowRequestPermissionRationale is also false before the first
                        // request, so the stored requested flag is what separates a permanently
                        // denied permission from one never asked. For example, requested true and
                        // rationale false gives blocked, and the app settings screen opens instead
                        // of the dialog.
                        val blocked =
                            prefs.getBoolean("requested", false) &&
                                !shouldShowRequestPermissionRationale(
                                    android.Manifest.permission.POST_NOTIFICATIONS,
                                )
                        if (granted || blocked) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                                ).putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    packageName,
                                ),
                            )
                            result.success(DeviceL1.setupSnapshot(this))
                        } else {
                            // The flag is stored before asking, so later calls can tell that a
                            // request already happened.
                            prefs.edit().putBoolean("requested", true).apply()
                            setupPermission = true
                            // This Result is not answered here. onRequestPermissionsResult replies
                            // with setupSnapshot because setupPermission is true.
                            permissionResult = result
                            requestPermissions(
                                arrayOf(
                                    android.Manifest.permission.POST_NOTIFICATIONS,
                                ),
                                PERMISSION_REQUEST,
                            )
                        }
                    }
                    "requestNotifications" -> {
                        // Unlike the setup variant, this branch always shows the system dialog
                        // without checking whether the permission is granted or blocked, and the
                        // later reply uses inspect.
                        check(permissionResult == null)
                        setupPermission = false
                        permissionResult = result
                        requestPermissions(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            PERMISSION_REQUEST,
                        )
                    }
                    "setupSoundSettings" -> {
                        startActivity(
                            Intent(Settings.ACTION_SOUND_SETTINGS),
                        )
                        result.success(DeviceL1.setupSnapshot(this))
                    }
                    "setupBatterySettings" -> {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                        result.success(DeviceL1.setupSnapshot(this))
                    }
                    "setupExactSettings" -> {
                        // setupExactSettings and exactSettings open the same exact-alarm screen
                        // for this package and differ only in replying with setupSnapshot or
                        // inspect.
                        startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                        result.success(DeviceL1.setupSnapshot(this))
                    }
                    "notificationSettings" -> {
                        // This opens the same app-level screen as the setup branches, but the
                        // reply is the inspect snapshot.
                        startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                        )
                        result.success(DeviceL1.inspect(this))
                    }
                    "exactSettings" -> {
                        startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                        result.success(DeviceL1.inspect(this))
                    }
                    "bind" -> result.success(
                        DeviceL1.bind(
                            this,
                            call.text("epoch"),
                            call.text("owner"),
                            call.text("device"),
                            call.text("generation"),
                            requireNotNull(call.argument<Number>("expiry")).toLong(),
                        ),
                    )
                    "schedule" -> result.success(
                        DeviceL1.schedule(
                            this,
                            call.text("epoch"),
                            call.text("occurrence"),
                            call.text("reminder"),
                            call.text("revision"),
                            requireNotNull(call.argument<Number>("due")).toLong(),
                        ),
                    )
                    "debugDeliver" -> {
                        // Delivery can be triggered here only under the two proof package names.
                        // In any other package, check throws and the caller gets
                        // DEVICE_L1_UNAVAILABLE.
                        check(
                            packageName == "dev.selnovex.selnovex_demo_proof" ||
                                packageName == "dev.selnovex.selnovex_mutation_proof",
                        )
                        DeviceL1.deliver(
                            this,
                            call.text("occurrence"),
                            call.text("epoch"),
                            call.text("token"),
                        )
                        // The reply is an inspect snapshot taken after delivery, not a value
                        // returned by deliver.
                        result.success(DeviceL1.inspect(this))
                    }
                    "proofAuthorizePositives" -> result.success(
                        DeviceL1.authorizeProofPositives(
                            this,
                            requireNotNull(
                                call.argument<List<String>>("occurrences"),
                            ),
                            call.argument<Number>("positiveLimit")?.toInt() ?: 2,
                        ),
                    )
                    "proofQuiesce" -> result.success(
                        DeviceL1.quiesceProof(this),
                    )
                    "proofMutationState" -> result.success(DeviceL1.proofMutationState(this))
                    "clear" -> result.success(DeviceL1.clear(this))
                    "mutationCapabilities" -> result.success(DeviceL1.mutationCapabilities(this))
                    "proofConfiguration" -> result.success(DeviceL1.proofConfiguration(this))
                    "beginMutation" -> result.success(
                        DeviceL1.beginMutation(
                            this,
                            call.text("epoch"),
                            call.text("clientEventId"),
                            call.text("reminderId"),
                            call.text("occurrenceId"),
                            call.text("baseRevision"),
                            call.text("action"),
                            call.text("payload"),
                        ),
                    )
                    "finishMutation" -> result.success(
                        DeviceL1.finishMutation(
                            this,
                            call.text("epoch"),
                            call.text("clientEventId"),
                            call.text("reminderId"),
                            call.text("occurrenceId"),
                            call.text("baseRevision"),
                            call.text("action"),
                            call.text("payload"),
                            JSONObject(
                                requireNotNull(
                                    call.argument<Map<String, Any?>>("operation"),
                                ),
                            ),
                            call.text("currentRevision"),
                            requireNotNull(
                                call.argument<Boolean>("currentActive"),
                            ),
                            requireNotNull(
                                call.argument<Number>("due"),
                            ).toLong(),
                        ),
                    )
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                // The pending slot is cleared only when it belongs to this failing call, for
                // example when requestPermissions threw after permissionResult was set. An earlier
                // pending request keeps its slot.
                if (permissionResult === result) permissionResult = null
                result.error(
                    "DEVICE_L1_UNAVAILABLE",
                    "ยังยืนยันกำหนดเตือนบนเครื่องไม่ได้",
                    null,
                )
            }
        }
    }

    /**
     * Reads a required string argument. A missing or null argument throws
     * IllegalArgumentException, which reaches the handler's catch. Numeric arguments such as
     * expiry and due are read as Number and converted with toLong, so both Integer and Long values
     * from Dart are accepted.
     */
    private fun MethodCall.text(name: String): String =
        requireNotNull(argument<String>(name))

    /**
     * Answers the Result saved by a permission request. The grants array is not read, because the
     * reply is a fresh snapshot that reflects the outcome.
     */
    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<out String>,
        grants: IntArray,
    ) {
        super.onRequestPermissionsResult(code, permissions, grants)
        // Other request codes are left to super and ignored here.
        if (code != PERMISSION_REQUEST) return
        // Both fields are read and reset before replying, so a new request can start even if
        // building the snapshot throws.
        val result = permissionResult
        permissionResult = null
        val setup = setupPermission
        setupPermission = false
        try {
            // result is null when no request from this handler is pending, and then nothing is
            // sent.
            result?.success(
                if (setup) DeviceL1.setupSnapshot(this) else DeviceL1.inspect(this),
            )
        } catch (error: Exception) {
            // If the snapshot fails, the pending call still gets an answer, an error instead of
            // success.
            result?.error(
                "DEVICE_L1_UNAVAILABLE",
                "ยังตรวจสิทธิ์ไม่ได้",
                null,
            )
        }
    }

    companion object {
        /**
         * Request code used by both permission methods and matched in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST = 17_017
    }
}
