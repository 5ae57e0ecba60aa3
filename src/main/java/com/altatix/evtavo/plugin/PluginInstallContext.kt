package com.altatix.evtavo.plugin

/** What every plugin snippet is built from: the target socket URL, the tunnel port and token. */
data class PluginInstallContext(
    val wsUrl: String,
    val tcpPort: Int,
    val token: String,
    val dylibPath: String? = null,
)
