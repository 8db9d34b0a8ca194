/*
 * Keeps the current remote configuration in a state flow seeded from SharedPreferences and
 * refreshes it over HTTPS through fetch. fetch downloads a small JSON document, validates it with
 * parseDocument, rejects older revisions, and persists the raw document with its derived fields
 * before publishing the new state. Observers read policyHolder; fetch is synchronized, and
 * lastFetchTime is only read and written inside it.
 */
package app.config

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Loads the sanitized public service policy with stale-on-error semantics. */
class RemoteConfigFetcher(context: Context) {
    // Also holds the id of the last announcement marked read.
    val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * If a stored document parses, it is used with its stored check time; otherwise a default
     * policy takes the stored free limit when it lies in 1..100, else 2, with revision -1 so any
     * fetched revision of 0 or more is accepted.
     */
    val configRepository: MutableStateFlow<RemoteConfigurationState> = MutableStateFlow(
        runCatching {
            preferences.getString(KEY_DOC, null)?.let {
                parseDocument(JSONObject(it), preferences.getLong(KEY_CHECKED_AT, 0L))
            }
        }.getOrNull() ?: RemoteConfigurationState(
            RemoteServicePolicy(
                freeListLimit = preferences.getInt(KEY_FREE_LIMIT, 2)
                    .takeIf { it in 1..100 }
                    ?: 2,
                managementMaintenance = false,
                maintenanceMessage = "",
                announcement = "",
                supportUrl = "",
                recommendedVersion = ""
            ),
            revision = -1L,
            checkedAt = 0L
            )
    )
    /**
     * Read-only view of configRepository for observers.
     */
    val policyHolder: StateFlow<RemoteConfigurationState> = configRepository.asStateFlow()
    /**
     * Elapsed-realtime millis of the last network attempt, -1 before the first; it is set even
     * when the attempt then fails, so a failed fetch still holds off unforced retries for 15
     * minutes.
     */
    private var lastFetchTime = -1L
    // Elapsed time of the last manual check, which SavedListCountCoroutine limits to one a minute.
    var lastAttemptTime = -1L

    @Synchronized
    fun fetch(force: Boolean): UpdateResult {
        val now = SystemClock.elapsedRealtime()
        // Example: an unforced call 10 minutes after the previous attempt returns SKIPPED, since
        // 600000 < 900000.
        if (!force && lastFetchTime >= 0L && now - lastFetchTime < 15 * 60 * 1000L) return UpdateResult.SKIPPED
        lastFetchTime = now
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection)
        return try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // Redirects are not followed, so a 3xx reply gives a non-200 code and FAILED.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on every path.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return UpdateResult.FAILED
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size check runs before each write, so a body of exactly MAX_BYTES (16
                    // KiB) is accepted and one more byte gives FAILED.
                    if (output.size() + read > MAX_BYTES) return UpdateResult.FAILED
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Malformed JSON throws here and the catch turns it into FAILED.
            val document = JSONObject(String(body, Charsets.UTF_8))
            val policy = parseDocument(document, System.currentTimeMillis()) ?: return UpdateResult.FAILED
            // An equal revision passes, so a republished document with the same revision still
            // refreshes checkedAt.
            if (policy.revision < configRepository.value.revision) return UpdateResult.FAILED
            // commit writes synchronously and reports success; the flow is updated only after a
            // successful write, so in this method memory does not move ahead of storage.
            if (preferences.edit()
                    .putString(KEY_DOC, document.toString())
                    .putInt(KEY_FREE_LIMIT, policy.policy.freeListLimit)
                    .putLong(KEY_REVISION, policy.revision)
                    .putLong(KEY_CHECKED_AT, policy.checkedAt)
                    .commit()
            ) {
                // Only the policies are compared, so a new revision or check time with the same
                // policy reports UNCHANGED while still replacing the state.
                val changed = configRepository.value.policy != policy.policy
                configRepository.value = policy
                if (changed) UpdateResult.UPDATED else UpdateResult.UNCHANGED
            } else UpdateResult.FAILED
        } catch (_: Exception) {
            UpdateResult.FAILED
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val ENDPOINT = "https://config.example/app-config.php"
        const val PREFS = "remote_app_configuration"
        const val KEY_DOC = "document"
        const val KEY_FREE_LIMIT = "freeListLimit"
        const val KEY_REVISION = "revision"
        const val KEY_CHECKED_AT = "checkedAt"
        const val MIN_USABLE_REVISION = 0L
        const val MAX_BYTES = 16 * 1024

        /**
         * Any exception inside, including a require failure in RemoteServicePolicy or a missing
         * settings object, becomes null through runCatching.
         */
        fun parseDocument(document: JSONObject, checkedAt: Long): RemoteConfigurationState? = runCatching {
            // schema must be the Int 1; a string "1" or a Long is rejected because the boxed value
            // is compared by equals.
            if (document.opt("schema") != 1) return null
            val revision = when (val value = document.opt("revision")) {
                is Int -> value.toLong()
                is Long -> value
                else -> return null
            }
            if (revision < MIN_USABLE_REVISION) return null
            val s = document.getJSONObject("settings")
            // A missing or non-integer value returns null; the 1..100 range is enforced by the
            // RemoteServicePolicy constructor.
            val freeLimit = s.opt("freeListLimit") as? Int ?: return null
            val managementMaintenance = s.opt("managementMaintenance") as? Boolean ?: return null
            RemoteConfigurationState(
                policy = RemoteServicePolicy(
                    freeListLimit = freeLimit,
                    managementMaintenance = managementMaintenance,
                    maintenanceMessage = s.requireString("maintenanceMessage"),
                    announcement = s.requireString("announcement"),
                    supportUrl = s.requireString("supportUrl"),
                    recommendedVersion = s.requireString("recommendedVersion")
                ),
                revision = revision,
                checkedAt = checkedAt
            )
        }.getOrNull()

        /**
         * Missing or non-string values throw, which the runCatching in parseDocument turns into
         * null.
         */
        fun JSONObject.requireString(name: String): String = opt(name) as? String
            ?: throw IllegalArgumentException("Invalid public setting")
    }
}
