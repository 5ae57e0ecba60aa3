package com.altatix.evtavo.ios

import app.evtavo.FrameSymbolizer
import app.evtavo.ProcessManager
import com.altatix.process.ProcessSpec
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * [FrameSymbolizer] backed by Apple's system `atos` tool: maps a symbolicated
 * address to `file:line` using the debug symbols next to the binary.
 *
 * Results — including misses — are cached, so the same frame costs one process spawn.
 *
 * @param processes the process manager to run `atos` through; without one,
 *   nothing is symbolized.
 */
class DwarfSymbolizer(
    private val processes: ProcessManager? = null,
) : FrameSymbolizer {

    private data class CacheKey(val binaryPath: String, val loadAddress: String, val address: String)

    private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()

    override fun symbolize(binaryPath: String, loadAddress: String, address: String): SymbolizedFrame? {
        /**
         * Checked before any spawn, so options and malformed addresses never reach the command
         * line.
         */
        if (!isValidPath(binaryPath) || !AtosOutputParser.isHexAddress(loadAddress) ||
            !AtosOutputParser.isHexAddress(address)
        ) {
            return null
        }
        val key = CacheKey(binaryPath, loadAddress, address)
        /**
         * The wrapper lets a cached miss return null without spawning atos again.
         */
        cache[key]?.let { return it.frame }
        val processManager = processes ?: return null
        val spec = ProcessSpec(listOf("xcrun", "atos", "-fullPath", "-o", binaryPath, "-l", loadAddress, address))
        // A failed atos run degrades to "no file/line" instead of throwing.
        val result = runCatching {
            processManager.execute(spec, timeout = 10.toDuration(DurationUnit.SECONDS))
        }.getOrNull() ?: return null
        /**
         * A non-ok exit is cached as a miss.
         */
        val frame = if (result.ok) {
            // Only the first non-empty output line is parsed.
            result.output.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.let {
                AtosOutputParser.parseLine(it)
            }
        } else {
            null
        }
        cacheResult(key, frame)
        return frame
    }

    private fun cacheResult(key: CacheKey, frame: SymbolizedFrame?) {
        // At the cap, a new key clears the whole cache rather than evicting one entry; an existing
        // key is overwritten without clearing.
        if (cache.size >= MAX_CACHE_ENTRIES && !cache.containsKey(key)) cache.clear()
        cache[key] = CacheEntry(frame)
    }

    private data class CacheEntry(val frame: SymbolizedFrame?)

    companion object {
        private const val MAX_CACHE_ENTRIES = 8192

        /** Rejects values `atos` could take for an option or that carry NUL or line breaks. */
        private fun isValidPath(path: String): Boolean =
            path.isNotBlank() && !path.startsWith("-") && '\u0000' !in path && '\r' !in path && '\n' !in path
    }
}
