/*
 * Publishes bridge.json in the given directory with loopback HTTP and WebSocket URLs, a TCP port,
 * a token and the current process id. The JSON goes first to a temp file, owner-only where POSIX
 * permissions work, and is then moved over the target, so readers see the old or complete new file
 * when atomic moves are supported.
 */
package app.evtavo

import com.altatix.client.Json
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.writeText

/**
 * Writes the bridge discovery file for Live Inspect.
 */
internal object BridgeFileWriter {
    fun writeBridgeFile(path: Path, httpPort: Int, tcpPort: Int, token: String) {
        // Every failure, including the one rethrown after temp cleanup, ends here and the result
        // is ignored, so the method always returns normally.
        runCatching {
            Files.createDirectories(path)
            val bridgeFile = path.resolve("bridge.json")
            val mapper = Json.mapper
            val payload = mapper.writeValueAsString(
                mapOf(
                    "httpUrl" to "http://127.0.0.1:$httpPort",
                    "wsUrl" to "ws://127.0.0.1:$httpPort/api/evtavo/target",
                    "tcpPort" to tcpPort,
                    "token" to token,
                    "pid" to ProcessHandle.current().pid(),
                ),
            )
            val temp = createTempBridgeFile(path)
            try {
                temp.writeText(payload)
                try {
                    // Atomic replacement is tried first; file systems that reject it get a plain
                    // replacing move.
                    Files.move(temp, bridgeFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temp, bridgeFile, StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (error: Throwable) {
                // Cleanup is best-effort so its own failure cannot replace the original error.
                runCatching { Files.deleteIfExists(temp) }
                throw error
            }
        }
    }

    private fun createTempBridgeFile(dir: Path): Path {
        return runCatching {
            // On file systems without POSIX attributes this throws, and getOrElse retries with
            // default permissions.
            val attr = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
            Files.createTempFile(dir, ".bridge-", ".json.tmp", attr)
        }.getOrElse {
            Files.createTempFile(dir, ".bridge-", ".json.tmp")
        }
    }
}
