package core

import app.home.SourceChannel

/**
 * The episode after the playing one: its channel [id], the episode itself ([child]) and its
 * series ([parent]); both entries must pass the parental check before the button is offered.
 */
data class NextEpisode(val id: Long, val child: SourceChannel, val parent: SourceChannel)
