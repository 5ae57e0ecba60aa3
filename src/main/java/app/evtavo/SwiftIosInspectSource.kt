/*
 * Turns a simulator bridge's JSON event into an EvtaVoEvent that points at a Swift source line.
 * The base parser is tried first; if it rejects the node, a native frame is symbolized from
 * addresses and/or the workspace locator is queried with type and text hints, and one of these
 * results is picked along with a confidence. The chosen file is resolved against the workspace
 * before the event is built. targetPaths links calls: parseEvent records the last trusted file per
 * targetId, and resolveSwiftResult passes it back as pathSuffix, so earlier events for a target
 * steer later lookups.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEvent
import com.altatix.evtavo.adapter.EvtaVoCapability
import com.altatix.evtavo.adapter.EvtaVoInbound
import com.altatix.evtavo.ios.DwarfSymbolizer
import com.altatix.evtavo.ios.SwiftResolveResult
import com.altatix.evtavo.ios.SwiftWorkspaceLocator
import com.altatix.evtavo.ios.SymbolizedFrame
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.databind.JsonNode

/**
 * Thin InspectAdapter that normalizes Swift iOS simulator events. Two paths:
 * 1. The event carries binaryPath + loadAddress + address — run the frame symbolizer.
 * 2. The event carries swiftTypes / hit metadata — delegate to SwiftWorkspaceLocator.
 */
class SwiftIosInspectSource(
    private val symbolizer: FrameSymbolizer = DwarfSymbolizer(),
) : BaseInspectAdapter() {

    override val kind: String = "swift-ios"
    override val platform: String = "ios-simulator"
    override val displayName: String = "Swift (iOS Simulator)"
    override val capabilities = setOf(
        EvtaVoCapability.INSPECT_UI_TO_CODE,
        EvtaVoCapability.LIVE_FOLLOW,
        EvtaVoCapability.CODE_TO_UI_HIGHLIGHT,
        EvtaVoCapability.CODE_TO_UI_REVEAL,
    )

    /**
     * Written only by parseEvent, for in-workspace results that are not "low" confidence, and read
     * by resolveSwiftResult.
     */
    private val targetPaths = ConcurrentHashMap<String, String>()

    override fun parseEvent(node: JsonNode, path: Path?): EvtaVoInbound.Event? {
        // An event the base parser accepts is always marked "exact" and skips the symbolizer and
        // locator entirely.
        val inbound = super.parseEvent(node, path)
        if (inbound != null) {
            val event = inbound.event.copy(confidence = "exact")
            if (event.inWorkspace) targetPaths[event.targetId] = event.file
            return inbound.copy(event = event)
        }
        val type = JsonFields.readString(node, "type") ?: return null
        val targetId = JsonFields.readString(node, "targetId") ?: return null
        // The frame counts as usable only if it exists and lands neither on an entry-point symbol
        // nor in the app entry file.
        val symbolicated = resolveFrame(node, path)
        val frameUsable = symbolicated?.let {
            !SwiftWorkspaceLocator.isEntryPointName(it.symbol) && !SwiftWorkspaceLocator.isAppEntryFile(it.file)
        } ?: false
        val hasHitEvidence =
            JsonFields.readString(node, "hitIdentifier") != null ||
                JsonFields.readString(node, "hitPlaceholder") != null ||
                JsonFields.readString(node, "hitText") != null ||
                node.readStringList("hitSymbols").isNotEmpty() ||
                node.readStringList("nearbyTexts").isNotEmpty()
        // Text resolution is used when no frame was symbolized, or when the frame is an
        // entry point and the bridge also sent hit evidence.
        val swiftResult = if (symbolicated == null || (hasHitEvidence && !frameUsable)) {
            resolveSwiftResult(node, targetId, path)
        } else {
            null
        }
        // A locator result always wins over the frame. A frame without a locator result is kept,
        // but it gets "low" confidence if it hit an entry point. For example, an entry-point frame
        // with no hit evidence skips the locator, so the frame is picked as "low".
        val (picked, confidence) =
            when {
                swiftResult != null -> swiftResult.frame to swiftResult.confidence
                symbolicated != null -> symbolicated to if (frameUsable) "exact" else "low"
                else -> return null
            }
        // Lines below 1 are rejected, whichever source produced them.
        if (picked.line < 1) return null
        // The event is dropped if the file cannot be mapped through InspectPathResolver.
        val target = InspectPathResolver.resolve(path, picked.file) ?: return null
        val rect =
            node.get("rect")?.takeIf { it.isObject }?.let {
                parseRect(it)
            }
        // Low-confidence picks are not cached, so an entry-point guess never becomes the
        // pathSuffix for later lookups on this target.
        if (target.inWorkspace && confidence != "low") targetPaths[targetId] = target.path
        // The bridge's symbol is ignored when it looks like a main symbol or starts with "_Tt",
        // the same filter used for locator hints.
        val bridgeSymbol = JsonFields.readString(node, "symbol")?.takeIf {
            !isMainSymbol(it) && !it.startsWith("_Tt")
        }
        // With a locator result, the locator's symbol is used. Otherwise the filtered bridge
        // symbol takes precedence over the symbolized one.
        val symbol = when {
            swiftResult != null -> picked.symbol
            else -> bridgeSymbol ?: picked.symbol
        }
        // Defaults to "inspect" for ui.select events and to "tap" for every other type.
        val trigger = JsonFields.readString(node, "trigger") ?: if (type == "ui.select") "inspect" else "tap"
        // A missing or negative timestamp is replaced with the current wall-clock time.
        val timestamp = JsonFields.readLong(node, "timestamp")?.takeIf { it >= 0 } ?: System.currentTimeMillis()
        val event =
            EvtaVoEvent(
                type = type,
                targetId = targetId,
                file = target.path,
                line = picked.line,
                column = 1,
                symbol = symbol,
                trigger = trigger,
                rect = rect,
                emptyList(),
                inWorkspace = target.inWorkspace,
                timestamp = timestamp,
                confidence = confidence,
            )
        return EvtaVoInbound.Event(event)
    }

    /**
     * Returns null unless all three of binaryPath, loadAddress and address are present. A
     * symbolized frame is also discarded when its line is below 1 or its symbol is a main symbol.
     * Otherwise its file is swapped for the workspace file found by findFile, falling back to the
     * symbolizer's path.
     */
    private fun resolveFrame(node: JsonNode, path: Path?): SymbolizedFrame? {
        val binaryPath = JsonFields.readString(node, "binaryPath") ?: return null
        val loadAddress = JsonFields.readString(node, "loadAddress") ?: return null
        val address = JsonFields.readString(node, "address") ?: return null
        return symbolizer.symbolize(binaryPath, loadAddress, address)
            ?.takeIf { it.line >= 1 && !isMainSymbol(it.symbol) }
            ?.let { frame ->
                val resolved = SwiftWorkspaceLocator.findFile(path, frame.file)
                frame.copy(file =
                    resolved ?: frame.file)
            }
    }

    private fun resolveSwiftResult(
        node: JsonNode,
        targetId: String,
        path: Path?,
    ): SwiftResolveResult? {
        // This list is mutable so the bridge symbol can be appended as an extra hint, skipping
        // duplicates.
        val hints = node.readStringList("swiftTypes")
        val symbol = JsonFields.readString(node, "symbol")
        if (symbol != null && !isMainSymbol(symbol) && !symbol.startsWith("_Tt") && symbol !in hints) {
            hints.add(symbol)
        }
        val hitText = JsonFields.readString(node, "hitText")
        val hitPlaceholder = JsonFields.readString(node, "hitPlaceholder")
        val hitIdentifier = JsonFields.readString(node, "hitIdentifier")
        val hitSymbols = node.readStringList("hitSymbols")
        val nearbyTexts = node.readStringList("nearbyTexts")
        val screenTexts = node.readStringList("screenTexts")
        // screenTexts is left out of this check, so screen texts alone never trigger a locator
        // lookup.
        if (hints.isEmpty() &&
            hitText == null && hitPlaceholder == null && hitIdentifier == null &&
            hitSymbols.isEmpty() && nearbyTexts.isEmpty()
        ) {
            return null
        }
        return SwiftWorkspaceLocator.resolveFrame(
            rootDir = path,
            resolveKeys = hints,
            stringHint = hitText,
            symbol = hitPlaceholder,
            qualified = hitIdentifier,
            stringCandidates = hitSymbols,
            longKeys = nearbyTexts,
            uiLabels = screenTexts,
            pathSuffix = targetPaths[targetId],
        )
    }

    /**
     * Builds a new list of trimmed string elements, dropping non-strings, blank entries and
     * entries containing a NUL character. It returns an empty list when the field is missing or is
     * not an array.
     */
    private fun JsonNode.readStringList(name: String): MutableList<String> {
        val arr = get(name)
        if (arr == null || !arr.isArray) return mutableListOf()
        val out = mutableListOf<String>()
        for (i in 0 until arr.size()) {
            val v = arr.get(i)
            if (v.isString) {
                val s = v.asString().trim()
                if (s.isNotEmpty() && !s.contains('\u0000')) out += s
            }
        }
        return out
    }

    /**
     * Matches "main" and "_main" exactly, and any symbol containing "$main" or
     * "UIApplicationMain".
     */
    private fun isMainSymbol(symbol: String): Boolean =
        symbol == "main" ||
            symbol == "_main" ||
            symbol.contains("\$main") ||
            symbol.contains("UIApplicationMain")
}
