/*
 * Tracks inspection targets that connect through the tunnel server or a web connection, pushes
 * editor commands to them, and republishes what they report as JSON on streamMessages. Tunnel
 * lines enter through dispatchSwiftIosMessage and web lines through dispatchWebMessage. Both pick
 * an adapter from the message's "kind" or the connection's registered kind, then call
 * handleInbound, which registers targets, publishes events and focus acks, and updates routes.
 * Outbound mode, focus and clear commands are built by each entry's adapter and sent through that
 * entry's sendText; a failure on one target is ignored. State shared across calls is the mode
 * StateFlow, the target registry, the tunnel port and token, and the HTTP port set by
 * publishHttpPort.
 */
package app.evtavo

import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoAndroidLaunchRequest
import com.altatix.client.evtavo.EvtaVoAndroidLaunchResponse
import com.altatix.client.evtavo.EvtaVoEvent
import com.altatix.client.evtavo.EvtaVoFocusAck
import com.altatix.client.evtavo.EvtaVoFocusRequest
import com.altatix.client.evtavo.EvtaVoFocusResponse
import com.altatix.client.evtavo.EvtaVoMode
import com.altatix.client.evtavo.EvtaVoModeRequest
import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.client.evtavo.EvtaVoStatusResponse
import com.altatix.client.evtavo.EvtaVoSwiftIosAppsResponse
import com.altatix.client.evtavo.EvtaVoSwiftIosLaunchRequest
import com.altatix.client.evtavo.EvtaVoSwiftIosLaunchResponse
import com.altatix.client.evtavo.EvtaVoTarget
import com.altatix.client.evtavo.EvtaVoWebAttachRequest
import com.altatix.client.evtavo.EvtaVoWebAttachResponse
import com.altatix.evtavo.EvtaVoStreamMessage
import com.altatix.evtavo.TargetRegistry
import com.altatix.evtavo.adapter.EvtaVoInbound
import com.altatix.evtavo.android.AdbClient
import com.altatix.evtavo.ios.DwarfSymbolizer
import com.altatix.evtavo.ios.SwiftShimCompiler
import com.altatix.evtavo.ios.SwiftUiVfsOverlay
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * workspaceDirProvider is called on every use rather than captured, so each call sees the current
 * workspace root. A null stateDir leaves the plugin registry, shim compiler and VFS overlay null
 * and skips the tunnel install in publishHttpPort.
 */
class EvtaVoServer(
  private val workspaceDirProvider: () -> Path?,
  private val stateDir: Path? = null,
  private val processManager: ProcessManager = DefaultProcessManager(),
  private val bootedUdidFinder: suspend () -> String? = {
    EvtaVoLauncher.findBootedUdid(processManager)
  },
  private val enclosingResolver: EnclosingResolver = EnclosingResolver.default,
  private val fileReader: suspend (String) -> String? = { relative ->
    val root = workspaceDirProvider()
    val target = InspectPathResolver.toAbsoluteString(root, relative)?.let(Path::of)
    withContext(Dispatchers.IO) {
      // Each step yields null instead of throwing. A missing or non-regular file, a size that
      // can't be read or is over MAX_ENRICH_FILE_SIZE (2 * 1024 * 1024 = 2,097,152 bytes), or a
      // failed read all return null, which callers treat as no enclosing block.
      target?.takeIf { Files.isRegularFile(it) }
        ?.takeIf { runCatching { Files.size(it) <= MAX_ENRICH_FILE_SIZE }.getOrDefault(false) }
        ?.let { runCatching { it.readText() }.getOrNull() }
    }
  },
) : AutoCloseable {
  companion object {
    /** Largest file, in bytes, read off disk to enrich a focus or an event. */
    private const val MAX_ENRICH_FILE_SIZE: Long = 2L * 1024 * 1024

    /** True when `command` launches through `simctl launch` and `env`
     *  carries no non-blank `DEVICE_UDID`. */
    internal fun isSimctlLaunch(
      command: String,
      env: Map<String, String>,
    ): Boolean {
      val udid = env["DEVICE_UDID"]
      // A blank UDID counts as absent. With env {"DEVICE_UDID": " "}, the command "xcrun simctl
      // launch booted app" returns true; with {"DEVICE_UDID": "abc"} the result is false whatever
      // the command.
      if (!udid.isNullOrBlank()) return false
      return command.contains("simctl launch")
    }

    /** Byte-level compare to avoid leaking token prefix length via
     *  timing. `MessageDigest.isEqual` is the stdlib constant-time
     *  equals. */
    internal fun constantTimeEquals(a: String, b: String): Boolean {
      // Both sides are encoded as UTF-8 so the compare runs over bytes; inputs of different byte
      // length compare false.
      val ab = a.toByteArray(Charsets.UTF_8)
      val bb = b.toByteArray(Charsets.UTF_8)
      return MessageDigest.isEqual(ab, bb)
    }
  }

  // The symbolizer runs its processes through the same processManager as the launchers and is used
  // only by the Swift iOS adapter.
  private val symbolizer = DwarfSymbolizer(processes = processManager)
  // findAdapter receives "react-web" from dispatchWebMessage and "swift-ios" from
  // dispatchSwiftIosMessage as its second argument, so those two kinds must stay registered here.
  private val adapterRegistry =
    AdapterRegistry(
      listOf(
        ReactWebPlatform(),
        SwiftIosInspectSource(symbolizer),
        ReactNativeIosPlatform(),
        AndroidEmulatorPlatform(),
      )
    )
  // All three share the "evtavo" subdirectory of stateDir. Without a stateDir, getPluginInstalls
  // returns an empty list, buildSimctlEnv returns an empty map and no overlay is written.
  private val pluginRegistry = stateDir?.resolve("evtavo")?.let(::PluginRegistry)
  private val shimCompiler = stateDir?.resolve("evtavo")?.let { SwiftShimCompiler(it, processManager) }
  private val vfsOverlay = stateDir?.resolve("evtavo")?.let(::SwiftUiVfsOverlay)
  // Written by publishHttpPort and read from provider lambdas on other threads, hence @Volatile.
  // The value 0 means not yet published.
  @Volatile private var httpPort: Int = 0
  // Ids run "focus-1", "focus-2" and so on, and advance even when a focus request resolves to no
  // file.
  private val focusCounter = AtomicLong()
  private val modeState = MutableStateFlow(EvtaVoMode())

  private val modeFlow: StateFlow<EvtaVoMode> = modeState.asStateFlow()
  // No replay, so a subscriber sees only messages emitted after it subscribes. Up to 128 messages
  // wait for slow collectors; past that the oldest is dropped, so tryEmit in broadcast neither
  // suspends nor fails.
  private val streamEmitter =
    MutableSharedFlow<EvtaVoStreamMessage>(
      replay = 0,
      extraBufferCapacity = 128,
      onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
  val streamMessages: SharedFlow<EvtaVoStreamMessage> = streamEmitter.asSharedFlow()

  // The registry's callback feeds publishTargets, which broadcasts the target list together with
  // the current mode.
  private val targetRegistry = TargetRegistry { publishTargets(it) }
  private val targetsFlow: StateFlow<List<EvtaVoTarget>> = targetRegistry.targetsFlow
  // Every line from a tunnel connection goes through dispatchSwiftIosMessage, which skips the
  // token check. A disconnect removes whatever targets that connection registered.
  private val tunnelServer =
    TunnelServer(
      lineHandler = { connectionId, message, sendText ->
        dispatchSwiftIosMessage(connectionId, message, sendText)
      },
      disconnectHandler = { connectionId -> targetRegistry.removeByConnectionId(connectionId) },
    )
  // The port and token are read through lambdas on each call, so the attacher and both launchers
  // always use the tunnel's current values.
  private val webAttacher =
    EvtaVoAttacher(
      workspaceRootProvider = workspaceDirProvider,
      helperPathProvider = { pluginRegistry?.getAttachHelperPath() },
      tcpPortProvider = { tunnelServer.port },
      tokenProvider = { tunnelServer.token },
    )
  private val swiftIosLauncher =
    EvtaVoLauncher(
      compiler = shimCompiler,
      executor = processManager,
      portSupplier = { tunnelServer.port },
      tokenSupplier = { tunnelServer.token },
      bootedUdidFinder = bootedUdidFinder,
    )
  private val swiftIosAppLister = SimulatorAppLister(processManager, bootedUdidFinder)
  // remotePortProvider reports 0 until publishHttpPort has run.
  private val androidLauncher =
    AndroidAppLauncher(
      adb = AdbClient(processManager, workspaceDirProvider),
      pluginRegistryProvider = { pluginRegistry },
      localPortProvider = { tunnelServer.port },
      remotePortProvider = { httpPort },
      tokenProvider = { tunnelServer.token },
    )

  // Each status call runs getPluginInstalls, and so installAll on the plugin registry, instead of
  // returning a cached list.
  fun getStatus(): EvtaVoStatusResponse =
    EvtaVoStatusResponse(
      tunnelPort = tunnelServer.port,
      tunnelToken = tunnelServer.token,
      targetWs = "/api/evtavo/target",
      mode = modeState.value,
      targets = targetsFlow.value,
      platforms = adapterRegistry.adapterInfos(),
      plugins = getPluginInstalls(),
    )

  /** Records the bound HTTP port and, when a state directory is set,
   *  hands it to the tunnel server. */
  fun publishHttpPort(port: Int) {
    // Stored even without a stateDir, so getPluginInstalls and the Android launcher still see the
    // port.
    httpPort = port
    if (stateDir != null) {
      tunnelServer.install(stateDir.resolve("evtavo"), port)
    }
  }

  fun getPluginInstalls(): List<EvtaVoPluginInstall> {
    val store =
      pluginRegistry ?: return emptyList()
    val devApi =
      if (httpPort > 0) "ws://127.0.0.1:$httpPort/api/evtavo/target"
      else "ws://127.0.0.1:<port>/api/evtavo/target"
    return store.installAll(
      devApi,
      tunnelServer.port,
      tunnelServer.token,
    )
  }

  // A null field keeps its current value. Current {inspect=true, follow=false} with request
  // {inspect=null, follow=true} gives {true, true}. The new mode is stored and broadcast before it
  // is sent to each target, and a target whose send throws is skipped.
  suspend fun setMode(request: EvtaVoModeRequest): EvtaVoMode {
    val nextMode =
      EvtaVoMode(
        inspect = request.inspect ?: modeState.value.inspect,
        follow = request.follow ?: modeState.value.follow,
      )
    modeState.value = nextMode
    broadcast(mapOf("type" to "mode", "mode" to nextMode))

    for (entry in targetRegistry.filterEntries()) {
      runCatching { entry.sendText(entry.adapter.buildModeSet(nextMode)) }
    }

    return nextMode
  }

  suspend fun focus(request: EvtaVoFocusRequest): EvtaVoFocusResponse {
    // The id is taken before resolution, so an unresolvable file still gets its own id in the
    // empty response.
    val requestId = "focus-${focusCounter.incrementAndGet()}"
    // An unresolvable file dispatches to no target and returns no enclosing block.
    val resolved =
      InspectPathResolver.resolve(workspaceDirProvider(), request.file)
        ?: return EvtaVoFocusResponse(
          requestId = requestId,
          dispatchedTargetIds = emptyList(),
          enclosing = null,
        )
    val canonicalPath = resolved.path
    // Only workspace files get an absolute path; files outside it are sent by their canonical path
    // alone.
    val absolutePath =
      if (resolved.inWorkspace) {
        InspectPathResolver.toAbsoluteString(workspaceDirProvider(), canonicalPath)
      } else {
        null
      }

    val safeLine = request.line.coerceAtLeast(1)
    val safeColumn = request.column.coerceAtLeast(1)
    // Null when the file is outside the workspace, unreadable, over the size limit, or has no
    // enclosing block at the line.
    val enclosing =
      if (resolved.inWorkspace) {
        fileReader(canonicalPath)?.let { contents ->
          enclosingResolver.findEnclosing(canonicalPath, contents, safeLine)
        }
      } else {
        null
      }
    // A caller's symbol is used only if it is non-blank and has no NUL character. Otherwise the
    // enclosing block's symbol is used, or null if there is none.
    val resolvedSymbol =
      request.symbol
        ?.takeIf { it.isNotBlank() && !it.contains('\u0000') }
        ?: enclosing?.symbol

    val entries = targetRegistry.filterEntries(request.targetId)
    val dispatched = ArrayList<String>(entries.size)

    // Each target is sent to separately. A throw while building or sending only leaves that target
    // out of dispatched, so the response lists exactly the targets whose send returned normally.
    for (entry in entries) {
      val sent = runCatching {
        entry.sendText(
          entry.adapter.buildCodeFocus(
            requestId = requestId,
            file = canonicalPath,
            absolutePath = absolutePath,
            line = safeLine,
            column = safeColumn,
            symbol = resolvedSymbol,
            enclosing = enclosing,
            reveal = request.reveal,
          )
        )
      }
      if (sent.isSuccess) {
        dispatched.add(entry.target.id)
      }
    }

    return EvtaVoFocusResponse(
      requestId = requestId,
      dispatchedTargetIds = dispatched,
      enclosing = enclosing,
    )
  }

  suspend fun broadcastTargets() {
    // Sends a code-clear command to every registered target; a failed send is ignored.
    for (entry in targetRegistry.filterEntries()) {
      runCatching { entry.sendText(entry.adapter.buildCodeClear()) }
    }
  }

  suspend fun listSwiftIosApps(): EvtaVoSwiftIosAppsResponse = swiftIosAppLister.listApps()

  suspend fun dispatchWebMessage(
    connectionId: String,
    message: String,
    sendText: suspend (String) -> Unit,
  ): String? {
    // JSON that can't be parsed returns null before any adapter sees it.
    val tree = runCatching { Json.mapper.readTree(message) }.getOrNull() ?: return null
    // A string "kind" in the message wins; otherwise the kind registered for this connection is
    // used.
    val kind =
      tree.get("kind")?.takeIf { it.isString }?.asString()
        ?: targetRegistry.getKindByConnectionId(connectionId)
    val adapter = adapterRegistry.findAdapter(kind, "react-web")
    return handleInbound(
      connectionId,
      adapter,
      message,
      sendText,
      requireToken = true, // web tabs must present the tunnel token
    )
  }

  /**
   * Env vars to add to a `simctl launch` so the launched app loads the
   * Swift shim and reaches the tunnel: the shim dylib in
   * `SIMCTL_CHILD_DYLD_INSERT_LIBRARIES`, the tunnel port and token, the
   * target name when it isn't blank, and for xcodebuild launches the
   * xcconfig of the SwiftUI VFS overlay.
   *
   * Returns an empty map when [isSimctlLaunch] is false or when the shim
   * can't be compiled.
   */
  fun buildSimctlEnv(
    launchCommand: String,
    name: String,
    env: Map<String, String>,
  ): Map<String, String> {
    // Returns an empty map for non-simctl launches or when DEVICE_UDID is set.
    if (!isSimctlLaunch(launchCommand, env)) return emptyMap()
    // Compile the shim before stamping DYLD_INSERT_LIBRARIES, so a failed
    // compile never points the app at a dylib that doesn't exist.
    val shimDylib =
      shimCompiler?.let { runCatching { runBlocking { it.compileShim() } }.getOrNull() }
        ?: return emptyMap()
    val shimDylibPath = shimDylib.toAbsolutePath().toString()
    // Honor any DYLD_INSERT_LIBRARIES the env already set,
    // appending our dylib rather than clobbering. dyld takes a
    // colon-separated list, so we join with ":".
    val existingDyld = env["SIMCTL_CHILD_DYLD_INSERT_LIBRARIES"]
    // With the shim at "/s.dylib": a blank existing value gives "/s.dylib"; "/a.dylib" gives
    // "/a.dylib:/s.dylib"; "/s.dylib:/a.dylib" stays as it is, so repeated calls don't add the
    // shim twice.
    val insertLibraries =
      if (existingDyld.isNullOrBlank()) {
        shimDylibPath
      } else if (existingDyld.split(':').contains(shimDylibPath)) {
        existingDyld
      } else {
        "$existingDyld:$shimDylibPath"
      }
    // VFS overlay for the launch; a failure leaves it null.
    val overlay =
      runCatching { vfsOverlay?.writeOverlay(workspaceDirProvider(), env["XCODE_XCCONFIG_FILE"]) }
        .getOrNull()

    val entries =
      buildMap<String, String> {
        // simctl forwards SIMCTL_CHILD_-prefixed variables to the launched app with the prefix
        // removed, so the app sees DYLD_INSERT_LIBRARIES and the WTFCODE_EVTAVO_* names.
        put("SIMCTL_CHILD_DYLD_INSERT_LIBRARIES", insertLibraries)
        put("SIMCTL_CHILD_WTFCODE_EVTAVO_PORT", tunnelServer.port.toString())
        put("SIMCTL_CHILD_WTFCODE_EVTAVO_TOKEN", tunnelServer.token)
        // The name is trimmed: "  MyApp " becomes "MyApp", and a blank name leaves the variable
        // out.
        if (name.trim().isNotEmpty()) {
          put("SIMCTL_CHILD_WTFCODE_EVTAVO_NAME", name.trim())
        }
        // Point xcodebuild launches at the overlay's xcconfig.
        if (overlay != null && launchCommand.contains("xcodebuild")) {
          put("XCODE_XCCONFIG_FILE", overlay.xcconfigFile.toAbsolutePath().toString())
        }
      }

    // Only the variables to add are returned; the other keys of env are not copied in.
    return entries
  }

  suspend fun attachWeb(request: EvtaVoWebAttachRequest): EvtaVoWebAttachResponse =
    webAttacher.attach(request)

  suspend fun launchSwiftIos(
    request: EvtaVoSwiftIosLaunchRequest
  ): EvtaVoSwiftIosLaunchResponse = swiftIosLauncher.launch(request)

  suspend fun launchAndroid(
    request: EvtaVoAndroidLaunchRequest
  ): EvtaVoAndroidLaunchResponse = androidLauncher.launch(request)

  fun closeTarget(connectionId: String) {
    targetRegistry.removeByConnectionId(connectionId)
  }

  // True when at least one registered entry matches targetId.
  fun hasTarget(targetId: String): Boolean = targetRegistry.filterEntries(targetId).isNotEmpty()

  // The attacher and Android launcher close first, then the target registry and adapters, and the
  // tunnel server last.
  override fun close() {
    webAttacher.close()
    androidLauncher.close()
    targetRegistry.close()
    adapterRegistry.close()
    tunnelServer.close()
  }

  // ────────────────── Private ──────────────────

  private suspend fun dispatchSwiftIosMessage(
    connectionId: String,
    message: String,
    sendText: suspend (String) -> Unit,
  ) {
    // Unlike the web path, unparseable JSON is not dropped here. The kind falls back to the
    // connection's kind, and the adapter still gets the raw message.
    val tree = runCatching { Json.mapper.readTree(message) }.getOrNull()
    val kind =
      tree?.get("kind")?.takeIf { it.isString }?.asString()
        ?: targetRegistry.getKindByConnectionId(connectionId)
    val adapter = adapterRegistry.findAdapter(kind, "swift-ios")
    // The result is discarded, and requireToken is false, so hellos over the tunnel register
    // without a token compare.
    handleInbound(
      connectionId,
      adapter,
      message,
      sendText,
      requireToken = false,
    )
  }

  private suspend fun handleInbound(
    connectionId: String,
    adapter: InspectAdapter,
    message: String,
    sendText: suspend (String) -> Unit,
    requireToken: Boolean,
  ): String? {
    // A message the adapter can't parse is dropped with null.
    val parsed = adapter.parseMessage(message, workspaceDirProvider()) ?: return null
    when (parsed) {
      is EvtaVoInbound.Hello -> {
        // Reject hellos whose token doesn't match rather than registering
        // the target; the compare is constant-time.
        if (requireToken &&
          !constantTimeEquals(parsed.token, tunnelServer.token)
        ) {
          return null
        }
        val target =
          EvtaVoTarget(
            id = parsed.targetId,
            kind = adapter.kind,
            name = parsed.name,
            platform = adapter.platform,
            root = parsed.root,
            connectedAt = System.currentTimeMillis(),
            activeRoute = parsed.activeRoute,
          )
        // The registered entry keeps this connection's sendText, which setMode, focus and
        // broadcastTargets use later.
        targetRegistry.register(
          TargetRegistry.Entry(
            target = target,
            adapter = adapter,
            connectionId = connectionId,
            sendText = sendText,
          )
        )
        // Send the current mode to the new target. A failed send leaves the
        // target registered; a cancellation is rethrown if the coroutine was
        // cancelled.
        val failure = runCatching { sendText(adapter.buildModeSet(modeState.value)) }.exceptionOrNull()
        if (failure is CancellationException) {
          coroutineContext.ensureActive()
        }
        return target.id
      }

      is EvtaVoInbound.Event -> {
        // drop events from forged-identity senders. The
        // sender queried by (targetId, connectionId) must match.
        if (!targetRegistry.isAvailable(parsed.event.targetId, connectionId, requireToken)) {
          return null
        }
        // Fill in the enclosing block range before publishing.
        val enriched = enrichEvent(parsed.event)
        publishEvent(enriched)
        return enriched.targetId
      }

      is EvtaVoInbound.FocusAck -> {
        // don't let a spoofed connection clobber another
        // target's activeRoute by acking for its targetId.
        val entry =
          targetRegistry.findEntry(parsed.ack.targetId, connectionId) ?: return null
        // The route is updated only when the ack carries one; the ack is published either way.
        parsed.ack.activeRoute?.let {
          targetRegistry.updateActiveRoute(entry.target.id, connectionId, it)
        }
        publishFocusAck(parsed.ack)
        return parsed.ack.targetId
      }

      is EvtaVoInbound.RouteChanged -> {
        // Returns null when the registry doesn't accept the route update for this target and
        // connection pair.
        if (!targetRegistry.updateActiveRoute(
            parsed.targetId,
            connectionId,
            parsed.activeRoute,
          )
        ) {
          return null
        }
        return parsed.targetId
      }

      is EvtaVoInbound.Bye -> {
        // Returns null when the registry has nothing to remove for this target and connection
        // pair.
        if (!targetRegistry.removeConnection(parsed.targetId, connectionId)) {
          return null
        }
        return parsed.targetId
      }
    }
  }

  /**
   * If an event points at a workspace file but didn't come with an
   * enclosing-block range, ask [EnclosingResolver] to fill it in.
   *
   * When the file can't be read or no enclosing block is found, the
   * event is returned unchanged.
   */
  private suspend fun enrichEvent(event: EvtaVoEvent): EvtaVoEvent {
    // Events outside the workspace, with a blank file, or with a line below 1 are returned as they
    // are.
    if (!event.inWorkspace || event.file.isBlank() || event.line < 1) return event
    // Already enriched? Leave alone.
    if (event.blockStartLine != null && event.blockEndLine != null) return event

    val contents = fileReader(event.file) ?: return event
    val enclosing = enclosingResolver.findEnclosing(event.file, contents, event.line) ?: return event
    // Bounds are clamped. Start 0 and end -2 become 1 and 1; start 10 and end 4 become 10 and 10,
    // so the end is never before the start. A non-blank symbol on the event is kept.
    return event.copy(
      blockStartLine = enclosing.startLine.coerceAtLeast(1),
      blockEndLine = enclosing.endLine.coerceAtLeast(enclosing.startLine.coerceAtLeast(1)),
      symbol = event.symbol?.takeIf { it.isNotBlank() } ?: enclosing.symbol,
    )
  }

  private fun publishEvent(event: EvtaVoEvent) {
    // The broadcast type is the event's own type, not a fixed string.
    broadcast(mapOf("type" to event.type, "event" to event))
  }

  private fun publishFocusAck(ack: EvtaVoFocusAck) {
    broadcast(mapOf("type" to "ui.focusAck", "ack" to ack))
  }

  private fun broadcast(message: Map<String, Any?>) {
    // A message that fails to serialize is silently dropped.
    val text = runCatching { Json.mapper.writeValueAsString(message) }.getOrNull() ?: return
    streamEmitter.tryEmit(EvtaVoStreamMessage(json = text))
  }

  // The mode is sent with the target list, so a listener gets both in one message.
  private fun publishTargets(targets: List<EvtaVoTarget>) {
    broadcast(
      mapOf("type" to "targets", "targets" to targets, "mode" to modeState.value)
    )
  }
}
