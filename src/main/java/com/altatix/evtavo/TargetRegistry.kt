/*
 * Keeps inspectable targets in a concurrent map keyed by target id, each entry tying a target to
 * its adapter, owning connection, send function and close hook. Registering, route changes and
 * removals rebuild a list of targets sorted by id, publish it to targetsFlow and pass it to
 * onChanged. Most lookups and removals check that the given connection owns the entry, so one
 * connection cannot touch another's target.
 */
package com.altatix.evtavo

import com.altatix.client.evtavo.EvtaVoTarget
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.evtavo.InspectAdapter
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe registry of app targets currently available for inspection.
 */
class TargetRegistry(
    private val onChanged: (List<EvtaVoTarget>) -> Unit = {},
) : AutoCloseable {
    data class Entry(
        val target: EvtaVoTarget,
        val adapter: InspectAdapter,
        val connectionId: String,
        val sendText: suspend (String) -> Unit,
        val onClose: () -> Unit = {},
    )

    private val entries = ConcurrentHashMap<String, Entry>()
    private val mutableTargets = MutableStateFlow<List<EvtaVoTarget>>(emptyList())

    val targetsFlow: StateFlow<List<EvtaVoTarget>> = mutableTargets.asStateFlow()

    fun register(entry: Entry) {
        // A second entry with the same target id replaces the first without running the old
        // entry's onClose.
        entries[entry.target.id] = entry
        notifyChanged()
    }

    // A null argument returns all entries; otherwise only the entry whose target id matches.
    internal fun filterEntries(targetId: String? = null): List<Entry> {
        return entries.values.filter { targetId == null || it.target.id == targetId }
    }

    fun getKindByConnectionId(connectionId: String): String? {
        // If several targets share one connection, which target's kind comes back depends on map
        // iteration order.
        return entries.values.firstOrNull { it.connectionId == connectionId }?.target?.kind
    }

    fun hasConnection(connectionId: String): Boolean {
        return entries.values.any { it.connectionId == connectionId }
    }

    internal fun findEntry(
        id: String,
        connectionId: String,
    ): Entry? = entries[id]?.takeIf { it.connectionId == connectionId }

    internal fun isAvailable(
        id: String,
        connectionId: String,
        requireRegisteredConnection: Boolean,
    ): Boolean {
        // Example: a free id on a registered connection gives true, while an id held by a
        // different connection gives false.
        if (requireRegisteredConnection && !hasConnection(connectionId)) return false
        val existing = entries[id] ?: return true
        return existing.connectionId == connectionId
    }

    fun updateActiveRoute(
        id: String,
        connectionId: String,
        activeRoute: String,
    ): Boolean {
        val entry = findEntry(id, connectionId) ?: return false
        // Returns true even when the route is unchanged, but only a real change republishes the
        // list.
        if (activeRoute != entry.target.activeRoute) {
            entries[entry.target.id] = entry.copy(
                target = entry.target.copy(activeRoute = activeRoute),
            )
            notifyChanged()
        }
        return true
    }

    fun removeConnection(
        id: String,
        connectionId: String,
    ): Boolean {
        val entry = findEntry(id, connectionId) ?: return false
        // The two-argument remove fails if the entry was replaced after findEntry, so a newer
        // registration's onClose is not run.
        if (!entries.remove(id, entry)) return false
        entry.onClose()
        notifyChanged()
        return true
    }

    internal fun removeTarget(id: String): Boolean {
        val entry = entries.remove(id) ?: return false
        entry.onClose()
        notifyChanged()
        return true
    }

    fun removeByConnectionId(connectionId: String) {
        // filterValues builds a separate map, so its keys can be iterated while entries are
        // removed from the live map.
        val removedIds = entries.filterValues { it.connectionId == connectionId }.keys
        if (removedIds.isEmpty()) return
        removedIds.forEach { removedId -> entries.remove(removedId)?.onClose?.invoke() }
        notifyChanged()
    }

    override fun close() {
        // runCatching keeps one failing hook from stopping the rest; onChanged is not called here,
        // only the flow is emptied.
        entries.values.forEach { entry -> runCatching { entry.onClose() } }
        entries.clear()
        mutableTargets.value = emptyList()
    }

    private fun notifyChanged() {
        // Sorting by id gives listeners a stable order regardless of hash map iteration.
        val targets = entries.values.map { it.target }.sortedBy { it.id }
        mutableTargets.value = targets
        onChanged(targets)
    }
}
