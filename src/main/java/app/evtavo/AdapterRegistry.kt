package app.evtavo

import com.altatix.client.evtavo.EvtaVoAdapterInfo
import com.altatix.evtavo.adapter.EvtaVoCapability

/**
 * kind→adapter map. Built once; duplicate kinds throw instead of silently
 * dropping one.
 */
class AdapterRegistry(adapters: List<InspectAdapter>) : AutoCloseable {
    private val adapters: Map<String, InspectAdapter> = buildMap(adapters.size) {
        for (adapter in adapters) {
            val previous = put(adapter.kind, adapter)
            // `put` returns the adapter already stored under that kind. A second adapter with the
            // same kind fails construction with `IllegalArgumentException` instead of the later
            // one replacing the earlier.
            require(previous == null) { "Duplicate EvtaVoAdapter kind: ${adapter.kind}" }
        }
    }

    /**
     * Returns the adapter registered under [targetKind] if there is one,
     * otherwise the one registered under [targetPlatform]; throws
     * [NoSuchElementException] when that one is missing too.
     */
    fun findAdapter(targetKind: String?, targetPlatform: String): InspectAdapter {
        if (targetKind != null) {
            // An unknown kind is not an error. It falls through to the platform lookup.
            adapters[targetKind]?.let { return it }
        }
        // The map is keyed by kind only, so this finds an adapter only when some adapter's kind
        // equals the platform string.
        return adapters.getValue(targetPlatform)
    }

    /** `EvtaVoAdapterInfo` for every registered adapter. */
    fun adapterInfos(): List<EvtaVoAdapterInfo> = adapters.values.map {
        EvtaVoAdapterInfo(
            kind = it.kind,
            platform = it.platform,
            displayName = it.displayName,
            capabilities = it.capabilities.map(EvtaVoCapability::name),
        )
    }

    /**
     * Each close is wrapped separately, so one failing adapter does not stop the rest from
     * closing. Failures are discarded.
     */
    override fun close() = adapters.values.forEach { runCatching(it::close) }
}
