package app.ui

import app.home.SourceChannel

/** Identifier of the next item together with its child and parent channels. */
data class ResolvedNext(val id: Long, val child: SourceChannel, val parent: SourceChannel)
