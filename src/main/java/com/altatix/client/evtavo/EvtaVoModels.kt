/*
 * Plain data classes whose property names are the JSON field names, since Json.mapper writes and
 * reads them as they stand. Most request classes give their optional fields null or false
 * defaults, so a client may leave those fields out. Responses and stream records fill every field
 * and use null where a value is absent. EvtaVoTarget, EvtaVoEvent and EvtaVoFocusAck travel on the
 * stream and in status replies. The request and response pairs match the server's focus, mode, web
 * attach, iOS and Android calls.
 */
package com.altatix.client.evtavo

/** Records the IDE's routes exchange with EvtaVoServer and the stream carries, as JSON. */

data class EvtaVoMode(
    val inspect: Boolean = false,
    val follow: Boolean = false,
)

/** A null field keeps the current value. */
data class EvtaVoModeRequest(
    val inspect: Boolean? = null,
    val follow: Boolean? = null,
)

/**
 * One connected app. kind is its adapter kind, such as "react-web" or "swift-ios", and activeRoute
 * follows the app's later ui.route messages.
 */
data class EvtaVoTarget(
    val id: String,
    val kind: String,
    val name: String,
    val platform: String,
    val root: String?,
    val connectedAt: Long,
    val activeRoute: String?,
)

data class EvtaVoEnclosing(
    val symbol: String,
    val startLine: Int,
    val endLine: Int,
)

data class EvtaVoRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)

data class EvtaVoLocation(
    val file: String,
    val line: Int,
    val column: Int,
    val symbol: String?,
    val inWorkspace: Boolean,
)

/**
 * type is the inbound message type, such as ui.select or ui.follow. confidence and the block lines
 * default to null, so an event that lacks them still builds.
 */
data class EvtaVoEvent(
    val type: String,
    val targetId: String,
    val file: String,
    val line: Int,
    val column: Int,
    val symbol: String?,
    val trigger: String,
    val rect: EvtaVoRect?,
    val stack: List<EvtaVoLocation>,
    val inWorkspace: Boolean,
    val timestamp: Long,
    val confidence: String? = null,
    val blockStartLine: Int? = null,
    val blockEndLine: Int? = null,
)

/**
 * status is what the app did, such as "highlighted", or "unsupported" with a matchedCount of 0.
 */
data class EvtaVoFocusAck(
    val requestId: String,
    val targetId: String,
    val status: String,
    val matchedCount: Int,
    val activeRoute: String?,
)

/**
 * file is workspace-relative, and column defaults to 1. A blank file resolves to nothing and is
 * sent to no target.
 */
data class EvtaVoFocusRequest(
    val file: String,
    val line: Int,
    val column: Int = 1,
    val symbol: String? = null,
    val targetId: String? = null,
    val reveal: Boolean = false,
)

data class EvtaVoFocusResponse(
    val requestId: String,
    val dispatchedTargetIds: List<String>,
    val enclosing: EvtaVoEnclosing?,
)

data class EvtaVoAdapterInfo(
    val kind: String,
    val platform: String,
    val displayName: String,
    val capabilities: List<String>,
)

/**
 * targetWs is the path of the target WebSocket, not a full URL. tunnelToken is the token a target
 * must present to join.
 */
data class EvtaVoStatusResponse(
    val tunnelPort: Int,
    val tunnelToken: String,
    val targetWs: String,
    val mode: EvtaVoMode,
    val targets: List<EvtaVoTarget>,
    val platforms: List<EvtaVoAdapterInfo>,
    val plugins: List<EvtaVoPluginInstall>,
)

/** One plugin bundle; an unavailable one carries only kind, title and a status message. */
data class EvtaVoPluginInstall(
    val kind: String,
    val title: String,
    val available: Boolean,
    val root: String? = null,
    val entrypoint: String? = null,
    val files: List<String> = emptyList(),
    val snippet: String? = null,
    val description: String? = null,
    val status: String? = null,
)

/**
 * The tests expect a localhost url to be accepted and other hosts to be rejected with
 * IllegalArgumentException.
 */
data class EvtaVoWebAttachRequest(
    val url: String,
    val root: String? = null,
    val name: String? = null,
)

data class EvtaVoWebAttachResponse(
    val pid: Long,
    val url: String,
    val name: String,
)

data class EvtaVoSwiftIosLaunchRequest(
    val binaryPath: String? = null,
    val name: String? = null,
    val udid: String? = null,
    val bundleId: String? = null,
    val launch: Boolean = false,
)

/**
 * environment holds SIMCTL_CHILD_ variables for the launched app. launched is false when the
 * simulator lacks the app; that case does not throw.
 */
data class EvtaVoSwiftIosLaunchResponse(
    val binaryPath: String,
    val port: Int,
    val token: String,
    val environment: Map<String, String>,
    val launched: Boolean,
    val output: String?,
)

data class EvtaVoSwiftIosApp(
    val bundleId: String,
    val name: String,
    val running: Boolean,
)

/**
 * udid stays null, with no apps, when no simulator is booted.
 */
data class EvtaVoSwiftIosAppsResponse(
    val udid: String? = null,
    val apps: List<EvtaVoSwiftIosApp> = emptyList(),
)

data class EvtaVoAndroidLaunchRequest(
    val serial: String? = null,
    val packageName: String? = null,
    val activity: String? = null,
    val name: String? = null,
    val launch: Boolean = false,
)

/**
 * tunnelPorts lists the tunnel port first, then the published HTTP port.
 */
data class EvtaVoAndroidLaunchResponse(
    val serial: String,
    val localPort: Int,
    val remotePort: Int,
    val processName: String,
    val tunnelPorts: List<Int>,
    val pluginEntryPath: String,
    val launched: Boolean,
    val launchOutput: String?,
)
