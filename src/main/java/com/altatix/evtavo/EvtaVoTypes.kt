package com.altatix.evtavo

/** One JSON text published on EvtaVoServer.streamMessages. */
data class EvtaVoStreamMessage(val json: String)

/** A path as InspectPathResolver reports it: workspace-relative when [inWorkspace], else as given. */
data class ResolvedInspectPath(val path: String, val inWorkspace: Boolean)
