/*
 * The parts of r_2.kt that the app uses: the modes that project code constructs (8, 9, 11, 12, 14,
 * 16, 18, 22, 4). R8 merged them with suspend lambdas of other app versions and of the lifecycle
 * library that nothing selects; r_2.kt stays beside this file as it came, out of the build. Mode 16
 * reads a catalogue row's channel for its artwork. Mode 4 lists the saved lists with a PIN for the
 * backup screen, each with its PIN's fingerprint: its Backups exporter is the app's PinStore
 * (describePin, the fingerprint BackupViewModel.verifyEntries checks). Modes 5 and 27 (the
 * portal's PairedListsModel and SessionClient) are constructed too, but name classes that no file
 * holds: copy them from r_2.kt with their jobs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package androidx.lifecycle

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color



import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.valvitix.direct.R

import dev.valvitix.prototype.BackupActivity
import dev.valvitix.prototype.DiagnosticActivity
import dev.valvitix.prototype.GrnApplication
import dev.valvitix.prototype.HomeActivity
import dev.valvitix.prototype.MainActivity

import java.net.URLEncoder
import java.util.regex.Pattern

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref


import org.json.JSONObject

import app.coroutine.ManagementClient

import app.background.DeviceIdentity
import app.background.DeviceStore
import app.backup.ChannelRow





class r_2(
    @JvmField var n: Any?,
    @JvmField val o: Any?,
    continuation: Continuation<Any?>?,
    @JvmField val m: Int
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    constructor(o: Any?, continuation: Continuation<Any?>?, m: Int) : this(null, o, continuation, m)

    /**
     * Modes that use also { it.n = value } take n from the create argument (the coroutine scope or
     * setup state). All other modes reuse the captured n and o and ignore the argument.
     */
    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (m) {
        8 -> r_2(n as DeviceIdentity, o as Ref.ObjectRef<*>, completion as Continuation<Any?>, 8)
        9 -> r_2(n as Ref.ObjectRef<*>, o as String, completion as Continuation<Any?>, 9)
        12 -> r_2(o as HomeActivity, completion as Continuation<Any?>, 12).also { it.n = value }
        14 -> r_2(n as HomeActivity, o as String, completion as Continuation<Any?>, 14)
        16 -> r_2(n as GrnApplication, o as ChannelRow, completion as Continuation<Any?>, 16)
        18 -> r_2(o as MainActivity, completion as Continuation<Any?>, 18).also { it.n = value }
        11 -> r_2(n as DiagnosticActivity, o as app.importstate.ImportOutcome, completion as Continuation<Any?>, 11)
        22 -> r_2(n as ManagementClient, o as Ref.ObjectRef<*>, completion as Continuation<Any?>, 22)
        4 -> r_2(o as BackupActivity, completion as Continuation<Any?>, 4).also { it.n = value }
        else -> throw IllegalStateException("unknown kind")
    }

    override fun invoke(p1: Any?, p2: Any?): Any? = when (m) {
        // These modes always return Unit from invoke. All other modes return the result of
        // invokeSuspend.
        22 -> {
            (create(p1, p2 as Continuation<*>) as r_2).invokeSuspend(Result.success(Unit))
            Unit
        }
        else -> (create(p1, p2 as Continuation<*>) as r_2).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (m) {
            8 -> {
                result.getOrThrow()
                val deviceId = (n as DeviceIdentity).mac
                val ticket = checkNotNull((o as Ref.ObjectRef<*>).element) as String
                // Both values are checked before they go into the URI: the ticket must be 64
                // lowercase hex characters, and the device id must be six uppercase hex pairs
                // separated by colons.
                require(Pattern.compile("[a-f0-9]{64}").matcher(ticket).matches())
                require(Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matcher(deviceId).matches())
                val uri = "https://media.example/manage.html#device=" + URLEncoder.encode(deviceId, Charsets.UTF_8.name()) + "&ticket=" + ticket
                val matrix = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 512, 512, null)
                // The pixel array is filled row by row. For example, with a width of 512, index
                // 1000 maps to x = 488, y = 1.
                val pixels = IntArray(matrix.width * matrix.height) { index ->
                    val x = index % matrix.width
                    val y = index / matrix.width
                    if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
                return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            }
            9 -> {
                result.getOrThrow()
                return try {
                    val client = (n as Ref.ObjectRef<*>).element as ManagementClient?
                    client?.postManagement("qr-cancel", JSONObject().put("ticket", o as String))
                } catch (exception: Exception) {
                    Unit
                }
            }
            12 -> {
                result.getOrThrow()
                val activity = o as HomeActivity
                return runCatching {
                    val devicePrefs = DeviceStore(activity, 0)
                    synchronized(DeviceStore.lock) {
                        // The stored MAC is returned only if it has the six uppercase hex pair
                        // format, and the read happens under the shared prefs lock.
                        val mac = (devicePrefs.store as SharedPreferences).getString("mac", null)
                        if (mac != null && Pattern.compile("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}").matcher(mac).matches()) mac else null
                    }
                }.getOrNull()
            }
            14 -> {
                result.getOrThrow()
                val store = ((n as HomeActivity).application as GrnApplication).repository
                val rows = store.lists()
                val target = o as String
                // Throws IllegalStateException when the target is not among the stored lists, so
                // an unknown id is never selected.
                check(rows.any { row -> row.first == target })
                store.selectList(target)
                return store.currentSelection()
            }
            16 -> {
                result.getOrThrow()
                return (n as GrnApplication).repository.findChannel((o as ChannelRow).id)
            }
            18 -> {
                result.getOrThrow()
                return runCatching { ((o as MainActivity).application as GrnApplication).repository.activeSource(false) }.getOrNull()
            }
            11 -> {
                result.getOrThrow()
                // The pending outcome carries no id of its own: the failure the screen was opened
                // for is read again, and null once it has expired (or none was recorded).
                val activity = n as DiagnosticActivity
                return activity.failureId?.let { activity.failures.details(it) }
            }
            22 -> {
                result.getOrThrow()
                // A null element throws the same exception an uninitialized lateinit property
                // would.
                val snapshot = (o as Ref.ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property snapshot has not been initialized")
                (n as ManagementClient).postManagement("report", JSONObject().put("snapshot", snapshot as JSONObject))
                return Unit
            }
            4 -> {
                result.getOrThrow()
                val activity = o as BackupActivity
                return runCatching {
                    val app = activity.application as GrnApplication
                    val exporter = app.pinStore
                    val listRows = app.repository.lists()
                    val entries = ArrayList<Triple<String, String, String>>()
                    // Lists whose export returns null are skipped, but the label uses the 1-based
                    // position in the full list. This means the numbers can have gaps, for example
                    // 1 and 3.
                    for ((index, row) in listRows.withIndex()) {
                        val listId = row.first
                        val exported = exporter.describePin(listId)
                        val entry = if (exported != null) {
                            val displayLabel = activity.getString(R.string.home_saved_list_number, index + 1)
                            Triple(listId, displayLabel, exported)
                        } else {
                            null
                        }
                        if (entry != null) {
                            entries.add(entry)
                        }
                    }
                    entries
                }.getOrNull()
            }
            else -> throw IllegalStateException("unknown kind")
        }
    }
}
