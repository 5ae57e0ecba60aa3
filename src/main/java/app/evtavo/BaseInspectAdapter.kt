/*
 * Turns JSON text from a live-inspect target into typed EvtaVoInbound values, and turns host
 * commands into JSON strings. parseMessage screens the raw text, parses it to a tree and hands
 * object nodes to parseInbound, which dispatches on "type". Focus and follow/select messages go to
 * the richer parseFocusAck and parseEvent builders. Every scalar field is read through the
 * JsonFields helpers, so strings are trimmed and numbers range-checked the same way everywhere.
 * Subclasses may override parseInbound and parseEvent to add or reshape message types while
 * reusing these helpers.
 */
package app.evtavo

import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.client.evtavo.EvtaVoEvent
import com.altatix.client.evtavo.EvtaVoFocusAck
import com.altatix.client.evtavo.EvtaVoLocation
import com.altatix.client.evtavo.EvtaVoMode
import com.altatix.client.evtavo.EvtaVoRect
import com.altatix.evtavo.adapter.EvtaVoInbound
import tools.jackson.databind.JsonNode
import java.nio.file.Path
import kotlin.math.abs

/** Shared target-agnostic JSON protocol parsing/building for the live-inspect adapters. */
abstract class BaseInspectAdapter : InspectAdapter {
    override fun parseMessage(message: String, path: Path?): EvtaVoInbound? {
        // Blank text or text containing a NUL is dropped before parsing, and a parse failure
        // becomes null through runCatching, so malformed input never throws out of this method.
        if (message.isBlank() || message.contains('\u0000')) return null
        val node = runCatching { Json.mapper.readTree(message) }.getOrNull() ?: return null
        // A top-level array or scalar such as `42` parses fine but is rejected here.
        if (!node.isObject) return null
        return parseInbound(node, path)
    }

    @Suppress("ReturnCount")
    protected open fun parseInbound(node: JsonNode, path: Path?): EvtaVoInbound? {
        // A missing or non-string type falls to `else` and yields null. A missing required field
        // hits `return null` inside the constructor arguments and abandons the whole message,
        // while a missing hello name falls back to displayName.
        return when (JsonFields.readString(node, "type")) {
            "ui.hello" -> EvtaVoInbound.Hello(
                token = JsonFields.readString(node, "token") ?: return null,
                targetId = JsonFields.readString(node, "targetId") ?: return null,
                name = JsonFields.readString(node, "name") ?: displayName,
                root = JsonFields.readString(node, "root"),
                activeRoute = JsonFields.readString(node, "activeRoute"),
            )
            "ui.follow", "ui.select" -> parseEvent(node, path)
            "ui.route" -> EvtaVoInbound.RouteChanged(
                targetId = JsonFields.readString(node, "targetId") ?: return null,
                activeRoute = JsonFields.readString(node, "activeRoute") ?: return null,
            )
            "ui.bye" -> EvtaVoInbound.Bye(JsonFields.readString(node, "targetId") ?: return null)
            "ui.focusAck" -> parseFocusAck(node)
            else -> null
        }
    }

    protected open fun parseEvent(node: JsonNode, path: Path?): EvtaVoInbound.Event? {
        val type = JsonFields.readString(node, "type") ?: return null
        val targetId = JsonFields.readString(node, "targetId") ?: return null
        val file = JsonFields.readString(node, "file") ?: return null
        val line = JsonFields.readInt(node, "line")?.takeIf { it >= 1 } ?: return null
        // The file is resolved against path, and an unresolvable file drops the event entirely.
        val resolved = InspectPathResolver.resolve(path, file) ?: return null
        val event = EvtaVoEvent(
            type = type,
            targetId = targetId,
            file = resolved.path,
            line = line,
            column = JsonFields.readInt(node, "column")?.takeIf { it >= 1 } ?: 1,
            symbol = JsonFields.readString(node, "symbol"),
            trigger = JsonFields.readString(node, "trigger") ?: if (type == "ui.select") "inspect" else "tap",
            rect = node.get("rect")
                ?.takeIf { it.isObject }
                ?.let(::parseRect),
            stack = node.get("stack")
                ?.takeIf { it.isArray }
                ?.mapNotNull { item ->
                    if (!item.isObject) return@mapNotNull null
                    // Bad stack frames are skipped one by one instead of failing the event:
                    // non-objects, missing file, line below 1 or unresolvable paths. A stack that
                    // is absent or not an array gives an empty list.
                    val stackFile = JsonFields.readString(item, "file") ?: return@mapNotNull null
                    val stackLine = JsonFields.readInt(item, "line")?.takeIf { value -> value >= 1 }
                        ?: return@mapNotNull null
                    val resolvedStack = InspectPathResolver.resolve(path, stackFile) ?: return@mapNotNull null
                    EvtaVoLocation(
                        file = resolvedStack.path,
                        line = stackLine,
                        column = JsonFields.readInt(item, "column")?.takeIf { value -> value >= 1 } ?: 1,
                        symbol = JsonFields.readString(item, "symbol"),
                        inWorkspace = resolvedStack.inWorkspace,
                    )
                } ?: emptyList(),
            inWorkspace = resolved.inWorkspace,
            timestamp = JsonFields.readLong(node, "timestamp")?.takeIf { it >= 0L }
                ?: System.currentTimeMillis(),
        )
        // The trigger defaults to "inspect" for ui.select and "tap" for ui.follow. A missing or
        // negative timestamp becomes the current wall-clock milliseconds.
        return EvtaVoInbound.Event(event)
    }

    protected fun parseFocusAck(node: JsonNode): EvtaVoInbound.FocusAck? {
        val requestId = JsonFields.readString(node, "requestId") ?: return null
        val targetId = JsonFields.readString(node, "targetId") ?: return null
        // Only the three listed statuses are accepted, so an ack with status "ok" is discarded. A
        // missing matchedCount becomes 0, and -4 is clamped to 0.
        val status = JsonFields.readString(node, "status")
            ?.takeIf { it == "highlighted" || it == "not-mounted" || it == "unsupported" }
            ?: return null
        return EvtaVoInbound.FocusAck(
            EvtaVoFocusAck(
                requestId = requestId,
                targetId = targetId,
                status = status,
                matchedCount = (JsonFields.readInt(node, "matchedCount") ?: 0).coerceAtLeast(0),
                activeRoute = JsonFields.readString(node, "activeRoute"),
            ),
        )
    }

    override fun buildCodeFocus(
        requestId: String,
        file: String,
        absolutePath: String?,
        line: Int,
        column: Int,
        symbol: String?,
        enclosing: EvtaVoEnclosing?,
        reveal: Boolean,
    ): String {
        val body = linkedMapOf(
            "type" to "code.focus",
            "requestId" to requestId,
            "file" to file,
            "absolutePath" to absolutePath,
            "line" to line.coerceAtLeast(1),
            "column" to column.coerceAtLeast(1),
            "symbol" to symbol,
            "enclosing" to enclosing,
            "reveal" to reveal,
        )
        return Json.mapper.writeValueAsString(body)
    }

    override fun buildModeSet(mode: EvtaVoMode): String = Json.mapper.writeValueAsString(
        mapOf("type" to "mode.set", "inspect" to mode.inspect, "follow" to mode.follow),
    )

    override fun buildCodeClear(): String = Json.mapper.writeValueAsString(mapOf("type" to "code.clear"))

    /**
     * x and y may be negative, but width and height clamp at zero, so a width of -12.5 becomes
     * 0.0. A missing field reads as 0.0.
     */
    protected fun parseRect(node: JsonNode): EvtaVoRect = EvtaVoRect(
        x = JsonFields.readDouble(node, "x"),
        y = JsonFields.readDouble(node, "y"),
        width = JsonFields.readDouble(node, "width").coerceAtLeast(0.0),
        height = JsonFields.readDouble(node, "height").coerceAtLeast(0.0),
    )

    /**
     * The companion is named JsonFields, so this class and subclasses call it as
     * JsonFields.readString and similar.
     */
    protected companion object JsonFields {
        fun readString(node: JsonNode, key: String): String? {
            val value = node.get(key) ?: return null
            if (!value.isString) return null
            // For example, "  abc " gives "abc" and "   " gives null. A JSON number is not
            // coerced, so 5 under a string key reads as null.
            return value.asString().trim()
                .takeIf { it.isNotEmpty() && '\u0000' !in it }
        }

        fun readInt(node: JsonNode, key: String): Int? {
            val value = node.get(key) ?: return null
            // Only integral nodes that fit in an Int pass. A float node such as 3.5 or a value
            // such as 3000000000 gives null.
            return if (value.isIntegralNumber && value.canConvertToInt()) value.asInt() else null
        }

        fun readLong(node: JsonNode, key: String): Long? {
            val value = node.get(key) ?: return null
            // Same rule widened to Long, which is what lets millisecond timestamps through.
            return if (value.isIntegralNumber && value.canConvertToLong()) value.asLong() else null
        }

        /** Numeric field as a finite double; 0.0 when missing, non-numeric or not finite. */
        fun readDouble(node: JsonNode, key: String): Double {
            val value = node.get(key) ?: return 0.0
            if (!value.isNumber) return 0.0
            // The abs check also fails for NaN, because any comparison with NaN is false.
            return runCatching { value.asDouble() }.getOrDefault(0.0)
                .takeIf { abs(it) <= Double.MAX_VALUE } ?: 0.0
        }
    }
}
