package app.config

/** Immutable stored state of the remote configuration. */
data class RemoteConfigurationState(
    val policy: RemoteServicePolicy,
    val revision: Long,
    val checkedAt: Long
)
