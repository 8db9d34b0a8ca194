package app.sync

import java.io.IOException

/**
 * A non-2xx answer of the pairing API (ApiEndpoint.request); code is the reply's "error" field,
 * empty when the reply has none, e.g. "session_consumed".
 */
class ApiException(val code: String) : IOException("Pairing request failed: $code")
