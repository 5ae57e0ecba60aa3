/*
 * Validates a web-attach request and starts a Node helper aimed at a loopback http or https URL,
 * passing workspace root, TCP port, token and target name as arguments. The launch blocks on an IO
 * thread until the helper prints a READY line. Helpers that got that far are tracked until they
 * exit. close stops those still tracked by closing stdin, then killing them after two seconds.
 */
package app.evtavo

import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoWebAttachRequest
import com.altatix.client.evtavo.EvtaVoWebAttachResponse
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Launches the Live Inspect web-attach Node helper.
 */
internal class EvtaVoAttacher(
    private val workspaceRootProvider: () -> Path?,
    private val helperPathProvider: () -> Path?,
    private val tcpPortProvider: () -> Int,
    private val tokenProvider: () -> String,
) : AutoCloseable {
    /**
     * Holds only helpers that reported READY; exit callbacks remove entries on other threads,
     * which the copy-on-write list tolerates while close iterates.
     */
    private val processes = CopyOnWriteArrayList<Process>()

    suspend fun attach(request: EvtaVoWebAttachRequest): EvtaVoWebAttachResponse {
        val rawUrl = request.url.trim()
        // A URI without a scheme yields null here and fails the scheme check below.
        val uri = runCatching { URI(rawUrl) }.getOrNull()
            ?: throw IllegalArgumentException("Invalid web app URL: $rawUrl")
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") {
            throw IllegalArgumentException("Only http:// or https:// URLs can be inspected.")
        }
        if (uri.userInfo != null) {
            throw IllegalArgumentException("URLs with embedded credentials are not allowed.")
        }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val isLoopback = host == "127.0.0.1" || host == "localhost" || host == "::1" || host == "[::1]"
        if (!isLoopback) {
            throw IllegalArgumentException("Live Inspect only attaches to local web apps (localhost / 127.0.0.1).")
        }
        val root = request.root?.takeIf { it.isNotBlank() }
        // Blank values count as absent; a value containing NUL is refused before it reaches the
        // command line.
        if (root != null && root.contains('\u0000')) {
            throw IllegalArgumentException("Invalid workspace root.")
        }
        val displayName = request.name?.takeIf { it.isNotBlank() }
        if (displayName != null && displayName.contains('\u0000')) {
            throw IllegalArgumentException("Invalid target name.")
        }
        val helper = helperPathProvider()
            ?: throw IllegalStateException("Live Inspect web attach helper is not packaged in this build.")
        // An explicit root wins; otherwise the provider's path is made absolute and normalized.
        val workspaceRoot = root
            ?: workspaceRootProvider()?.toAbsolutePath()?.normalize()?.toString()
            ?: throw IllegalStateException("Open a workspace folder before inspecting a web app.")
        val defaultPort = if (scheme == "https") 443 else 80
        val targetName = displayName ?: "${uri.host}:${if (uri.port > 0) uri.port else defaultPort}"
        val command = listOf(
            findNodeExecutable(),
            helper.toAbsolutePath().toString(),
            "--url", rawUrl,
            "--root", workspaceRoot,
            "--tcp-port", tcpPortProvider().toString(),
            "--token", tokenProvider(),
            "--name", targetName,
            "--exit-with-stdin",
        )
        // runInterruptible turns coroutine cancellation into a thread interrupt of the blocking
        // launch.
        return runInterruptible(Dispatchers.IO) {
            launchHelper(command, rawUrl, targetName)
        }
    }

    override fun close() {
        processes.forEach { process ->
            runCatching {
                process.outputStream.close()
                // A failure on one process is swallowed so the rest are still shut down.
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                }
            }
        }
        processes.clear()
    }

    private fun findNodeExecutable(): String {
        val candidates = listOf("/opt/homebrew/bin/node", "/usr/local/bin/node", "/usr/bin/node")
        // Fixed locations are checked in order; otherwise the bare name is left to PATH lookup.
        return candidates.firstOrNull { Files.exists(Path.of(it)) } ?: "node"
    }

    private fun removeProcess(process: Process) {
        processes.remove(process)
    }

    private fun launchHelper(command: List<String>, rawUrl: String, targetName: String): EvtaVoWebAttachResponse {
        val process = ProcessBuilder(command)
            .redirectErrorStream(false)
            .start()
        try {
            val stdout = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val stderr = BufferedReader(InputStreamReader(process.errorStream, Charsets.UTF_8))
            // Blocks until the helper prints its first line or closes stdout; anything other than
            // "READY ..." is a failed start. The helper is killed before stderr is read, so the read
            // ends even when it keeps running; its handle kills it without closing the pipes.
            val readyLine = stdout.readLine()
            if (readyLine == null || !readyLine.startsWith("READY ")) {
                runCatching { process.toHandle().destroyForcibly() }
                val detail = stderr.readText().trim().ifEmpty { "Failed to start Live Inspect browser." }
                runCatching { process.destroyForcibly() }
                throw IllegalStateException(detail)
            }
            // onExit removes the process whenever it ends, so the list keeps only live helpers.
            processes.add(process)
            process.onExit().thenRun { removeProcess(process) }
            val ready = runCatching {
                Json.mapper.readTree(readyLine.removePrefix("READY ").trim())
            }.getOrNull()
            // The READY JSON pid wins, e.g. READY {"pid":4321} gives 4321; bad JSON or a
            // non-integral pid falls back to the launched process's pid.
            val pid = ready?.get("pid")
                ?.takeIf { it.isIntegralNumber && it.canConvertToLong() }
                ?.asLong()
                ?: process.pid()
            return EvtaVoWebAttachResponse(pid, rawUrl, targetName)
        } catch (error: Throwable) {
            // A tracked process is left for close; an untracked one is killed here.
            if (process !in processes) runCatching { process.destroyForcibly() }
            throw error
        }
    }
}
