package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.client.evtavo.EvtaVoMode
import com.altatix.evtavo.adapter.EvtaVoCapability
import com.altatix.evtavo.adapter.EvtaVoInbound
import java.nio.file.Path

/**
 * Live Inspect protocol for one kind of target: decodes inbound messages and
 * serializes the host→app commands.
 */
interface InspectAdapter : AutoCloseable {
    /** Kind identifier this adapter handles; unique within an [AdapterRegistry]. */
    val kind: String

    /** Platform this adapter targets. */
    val platform: String

    /**
     * Used as the `Hello` name when an inbound `ui.hello` carries no usable "name".
     */
    val displayName: String

    /**
     * Reported to clients by enum name through `AdapterRegistry.adapterInfos`.
     */
    val capabilities: Set<EvtaVoCapability>

    /**
     * Parse one inbound text message. Returns `null` when the message cannot
     * be decoded.
     */
    fun parseMessage(message: String, path: Path?): EvtaVoInbound?

    /** Serialize a `code.focus` host→app command. */
    fun buildCodeFocus(
        requestId: String,
        file: String,
        absolutePath: String?,
        line: Int,
        column: Int,
        symbol: String?,
        enclosing: EvtaVoEnclosing?,
        reveal: Boolean,
    ): String

    /** Serialize a `mode.set` host→app command. */
    fun buildModeSet(mode: EvtaVoMode): String

    /** Serialize a `code.clear` host→app command. */
    fun buildCodeClear(): String

    /**
     * No-op default so adapters without resources need not override it. `AdapterRegistry.close`
     * calls this on every adapter.
     */
    override fun close() {}
}
