/*
 * Runs one of fifteen independent background jobs chosen by label, and each job casts payload to
 * the type it needs, so a label paired with the wrong payload fails with ClassCastException.
 * Results come back as Any?: a writer, a server response, a QR bitmap, fresh Credentials, a
 * LocationResult or Unit. Labels 0 and 1 work as a pair: the first creates a ChunkFileWriter, and
 * the second finishes a writer that a caller has already stored in an ObjectRef. Label 12 is the
 * only job that returns early from run, turning VPN backend errors into LocationResult messages.
 */
package app.sync

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import app.background.ChunkFileWriter
import app.background.DeviceStore
import app.coroutine.ManagementClient
import app.coroutine.ManagementException
import app.listeners.CallbackDispatcher
import app.playback.ExoPlayerForwarder
import app.ui.AppHelpers
import app.ui.Location
import app.ui.LocationResult
import app.ui.SessionHolder
import app.ui.ValueMapper
import app.ui.VpnManager
import app.ui.categories.TaggedHolder
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.valvitix.direct.R
import dev.valvitix.prototype.CloudManagementActivity
import dev.valvitix.prototype.DirectUpdateActivity
import dev.valvitix.prototype.NoticesActivity
import dev.valvitix.prototype.PairingActivity
import dev.valvitix.prototype.SeriesActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

// Each label selects one background task working on the given payload.
class ActivityTaskCoroutine(
    val payload: Any?,
    val label: Int
) {
    /**
     * Holds no shared state, and exceptions from network, JSON, casts or require propagate to the
     * caller, except those caught around the backend fetch in label 12.
     */
    suspend fun run(): Any? {
        return when (label) {
            // Each call names the file from a new random UUID plus the .grn suffix, so repeated
            // runs get distinct names.
            0 -> ChunkFileWriter(payload as DeviceStore, UUID.randomUUID().toString() + ".grn")
            // The !! throws NullPointerException if no writer has been stored in the ObjectRef, so
            // a label 0 writer must be placed there first.
            1 -> ((payload as Ref.ObjectRef<*>).element as ChunkFileWriter?)!!.finish()
            2 -> {
                // Reads the session state with the session's own credentials, so registry and
                // holder must already hold an ApiEndpoint and Credentials.
                val session = payload as ExoPlayerForwarder
                (session.registry as ApiEndpoint).request("read", session.holder as Credentials, null)
            }
            3 -> DeviceStore(payload as CloudManagementActivity, 0).deviceIdentity()
            4 -> AppHelpers.fetchUpdateManifest((payload as DirectUpdateActivity).packageName)
            // The nonce is a random UUID with its hyphens removed, which gives 32 hex characters
            // per claim.
            5 -> (payload as ManagementClient).postManagement(
                "claim",
                JSONObject().put("nonce", UUID.randomUUID().toString().replace("-", ""))
            )
            6 -> {
                // These three notices always come first and in this order, followed by every other
                // file under the licenses asset folder.
                val bundled = listOf("THIRD-PARTY-NOTICES.txt", "Apache-2.0.txt", "ZXing-NOTICE.txt")
                val context: Context = payload as NoticesActivity
                // A null listing counts as no extra files, and bundled names are filtered out so
                // they don't appear twice before the remaining names are sorted.
                val extra = (context.assets.list("licenses") ?: emptyArray())
                    .filter { it !in bundled }
                    .sorted()
                (bundled + extra).joinToString(
                    "\n\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n\n",
                    transform = { CallbackDispatcher(selector = 10, target = context)(it) as CharSequence }
                )
            }
            7 -> {
                // Encodes payload as a 520 by 520 QR matrix with a margin of 4 and medium error
                // correction.
                val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(
                    payload as String,
                    BarcodeFormat.QR_CODE,
                    520,
                    520,
                    mapOf(
                        EncodeHintType.MARGIN to 4,
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    ),
                )
                val bitmap = Bitmap.createBitmap(520, 520, Bitmap.Config.ARGB_8888)
                // Black for set modules, white otherwise.
                val pixels = IntArray(520 * 520) { i -> if (matrix.get(i % 520, i / 520)) -0x1000000 else -1 }
                // setPixels reads the array row by row with stride 520, which matches the i % 520,
                // i / 520 mapping above, so i = 521 lands at (1, 1).
                bitmap.setPixels(pixels, 0, 520, 0, 0, 520, 520)
                bitmap
            }
            8 -> {
                // Asks for a new pairing session with no credentials, since none exist yet, and an
                // empty body.
                val response = (payload as PairingActivity).apiEndpoint.request("create", null, JSONObject())
                val id = response.getString("id")
                val readToken = response.getString("readToken")
                val writeToken = response.getString("writeToken")
                // If any field is malformed, require throws IllegalArgumentException and no
                // Credentials are built: id must be 32 lowercase hex characters and each token
                // must be 64.
                require(
                    id.matches(Regex("[a-f0-9]{32}")) &&
                        readToken.matches(Regex("[a-f0-9]{64}")) &&
                        writeToken.matches(Regex("[a-f0-9]{64}"))
                )
                // The session must expire in the future, at most six minutes from now.
                val expiresAt = response.getLong("expires") * 1000
                // expires arrives in seconds. With now = 1,000,000 ms, the converted value must be
                // above 1,000,000 and at most 1,360,000.
                require(expiresAt > System.currentTimeMillis() && expiresAt <= System.currentTimeMillis() + 360000)
                Credentials(id, readToken, writeToken)
            }
            // Runs the holder's secondary callback and returns Unit instead of its result.
            9 -> {
                (payload as SessionHolder).secondary.invoke()
                Unit
            }
            10 -> (payload as TaggedHolder).postPortalRequest("poll", JSONObject())
            11 -> {
                val activity = payload as SeriesActivity
                // A missing channel_id extra becomes -1, which is passed to seriesForChannel
                // unchanged.
                activity.getRepository().seriesForChannel(activity.intent.getLongExtra("channel_id", -1L))
            }
            12 -> {
                val application = payload as Application
                // locations starts empty, so the early returns and the not-ready branch all carry
                // an empty list.
                var locations: List<Location> = emptyList()
                var messageRes = R.string.vpn_trial_catalog_failed
                // Only the backend call is guarded, so later errors, such as a missing locations
                // array, propagate.
                val status = try {
                    VpnManager.createBackend(application).fetchStatus()
                } catch (e: ManagementException) {
                    // 401 selects the owner message, and 403 selects the missing message only with
                    // error vpn_access_unavailable; any other code keeps the catalog-failed
                    // default.
                    if (e.statusCode == 401) {
                        messageRes = R.string.vpn_trial_owner_failed
                    } else if (e.statusCode == 403 && e.errorCode == "vpn_access_unavailable") {
                        messageRes = R.string.vpn_trial_missing
                    }
                    // This returns from run itself, not only from the try expression.
                    return LocationResult(messageRes, locations)
                } catch (e: Exception) {
                    return LocationResult(R.string.vpn_trial_catalog_failed, locations)
                }
                // The catalog is used only for an OpenVPN backend that reports ready; otherwise a
                // LocationResult is built from the empty list alone.
                if (status.optString("protocol") == "openvpn" && status.optBoolean("ready")) {
                    val catalog = status.optJSONArray("catalog")
                    if (catalog != null) {
                        // At most the first 500 entries are examined. Non-object entries and
                        // entries that fail the checks below are dropped, and for a repeated key
                        // only the first entry is kept.
                        locations = (0 until minOf(catalog.length(), 500)).mapNotNull { index ->
                            val entry = catalog.optJSONObject(index) ?: return@mapNotNull null
                            val key = entry.optString("key")
                            val country = entry.optString("country")
                            val city = entry.optString("city")
                            // A key needs two lowercase letters, a hyphen, then 2 to 38 lowercase
                            // letters, digits or hyphens, as in fr-paris. country must be two
                            // uppercase letters, and city must be non-blank and at most 100
                            // characters.
                            if (!key.matches(Regex("[a-z]{2}-[a-z0-9-]{2,38}")) ||
                                !country.matches(Regex("[A-Z]{2}")) ||
                                city.isBlank() ||
                                city.length > 100
                            ) return@mapNotNull null
                            // servers defaults to 1 and is clamped to 1..3, so 0 becomes 1 and 7
                            // becomes 3.
                            Location(
                                servers = entry.optInt("servers", 1).coerceIn(1, 3),
                                key = key,
                                name = city,
                                country = country,
                            )
                        }.distinctBy { it.key }
                    }
                    if (locations.isNotEmpty()) {
                        LocationResult(locations)
                    } else {
                        // Fall back to the plain location keys, deriving country and name from the key.
                        val keys = status.getJSONArray("locations")
                        // getJSONArray throws JSONException if locations is missing. A valid key
                        // such as us-new-york gives country US and a name built from new and york,
                        // each mapped by ValueMapper(8) and joined with a space.
                        val fallback = (0 until keys.length()).mapNotNull { index ->
                            val key = keys.optString(index)
                            if (!key.matches(Regex("[a-z]{2}-[a-z0-9-]{2,38}"))) return@mapNotNull null
                            // Uppercasing with Locale.ROOT keeps the country code independent of
                            // the device locale.
                            val country = key.substringBefore('-').uppercase(Locale.ROOT)
                            val name = key.substringAfter('-')
                                .split('-')
                                .filter { it.isNotEmpty() }
                                .joinToString(" ") { ValueMapper(8)(it) as String }
                            Location(key = key, name = name, country = country)
                        }
                        // The fallback list always comes with the catalog-failed message, even
                        // when the list is non-empty.
                        LocationResult(R.string.vpn_trial_catalog_failed, fallback)
                    }
                } else {
                    LocationResult(locations)
                }
            }
            13 -> {
                // The call's result is discarded and Unit is returned.
                VpnManager.resumeIfNeeded(payload as Context)
                Unit
            }
            else -> {
                // Any other label treats payload as a predicate, and startCallback runs only when
                // the predicate returns true and a callback is set.
                if ((payload as () -> Boolean).invoke()) {
                    VpnManager.startCallback?.invoke()
                }
                Unit
            }
        }
    }
}
