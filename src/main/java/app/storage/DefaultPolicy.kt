package app.storage

import app.home.SourceConfig

/**
 * The demonstration list's source: the sample provider whose channel ids read
 * "https://media.example/demo|demo|kind:id". A restore into the demonstration catalogue accepts
 * no other source (PlanStep).
 */
object DefaultPolicy {
    val DEFAULT = SourceConfig("xtream", "https://media.example/demo", "demo", "demo")
}
