/*
 * Runs a line-based TCP server on the loopback interface, which authenticates each client before
 * handing its lines to a caller-supplied handler. A background accept loop starts at construction.
 * Each socket gets its own coroutine, capped at 64 at once, and must first send "HELLO " plus the
 * random token within three seconds. After that, every non-blank line goes to lineHandler with the
 * connection id and a reply function. disconnectHandler runs when an authenticated client goes
 * away.
 */
package app.evtavo

import com.altatix.evtavo.transport.BoundedLine
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TunnelServer(
    private val lineHandler: suspend (String, String, suspend (String) -> Unit) -> Unit,
    private val disconnectHandler: suspend (String) -> Unit
) : AutoCloseable {
    private val serverSocket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int = serverSocket.localPort
    val token: String = Tokens.generateToken()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectionCounter = AtomicInteger(0)
    private val activeCount = AtomicInteger(0)
    private val connections = ConcurrentHashMap<String, Connection>()

    private class Connection(
        val socket: Socket,
        private val stream: OutputStream,
        private val lock: Mutex = Mutex()
    ) {
        // Writes are serialized by the mutex, so concurrent replies never interleave bytes within
        // a line.
        suspend fun sendLine(line: String) {
            // Stripping CR and LF keeps one call to exactly one line on the wire, so "a\nb" goes
            // out as "ab\n".
            val safe = line.replace("\r", "").replace("\n", "")
            val bytes = (safe + "\n").toByteArray(Charsets.UTF_8)
            lock.withLock {
                runInterruptible(Dispatchers.IO) {
                    try {
                        stream.write(bytes)
                        stream.flush()
                    } catch (e: Exception) {
                        // Closing the socket on a failed write ends the read loop in serve, whose
                        // finally block then cleans up; the error is still rethrown to the caller.
                        runCatching { socket.close() }
                        throw e
                    }
                }
            }
        }
    }

    init {
        scope.launch { acceptLoop() }
    }

    fun install(path: Path, httpPort: Int) {
        BridgeFileWriter.writeBridgeFile(path, httpPort, port, token)
    }

    /**
     * Closing the server socket makes accept throw, which ends acceptLoop before the scope is
     * cancelled.
     */
    override fun close() {
        for (connection in connections.values) runCatching { connection.socket.close() }
        connections.clear()
        runCatching { serverSocket.close() }
        scope.cancel()
    }

    private fun acceptLoop() {
        while (!serverSocket.isClosed) {
            val socket = try {
                serverSocket.accept()
            } catch (e: Exception) {
                return
            }
            // Reject clients beyond the concurrent connection limit.
            if (activeCount.incrementAndGet() > 64) {
                activeCount.decrementAndGet()
                runCatching { socket.close() }
                continue
            }
            // Ids count up from tcp-1 and are not reused within one server.
            val id = "tcp-${connectionCounter.incrementAndGet()}"
            scope.launch { serve(id, socket) }
        }
    }

    private suspend fun serve(id: String, socket: Socket) {
        var accepted = false
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = 3_000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // The handshake line is capped at 4096 characters and, under the 3-second timeout,
            // must arrive promptly.
            val hello = (runInterruptible(Dispatchers.IO) { BoundedLineReader.readBoundedLine(reader, 4096, false) } as? BoundedLine.Text)?.value
            if (hello == null || !Tokens.constantTimeEquals(hello, "HELLO $token")) {
                runCatching { socket.close() }
                return
            }
            accepted = true
            // A timeout of 0 disables read timeouts for authenticated clients.
            socket.soTimeout = 0
            val connection = Connection(socket, socket.getOutputStream())
            // Only authenticated connections are registered, so close() and disconnectHandler deal
            // only with those.
            connections[id] = connection
            while (!socket.isClosed) {
                // Lines up to 1048576 characters are read; an overlong line is dropped, and the
                // loop ends only if it reached end of stream.
                when (val line = runInterruptible(Dispatchers.IO) { BoundedLineReader.readBoundedLine(reader, 1048576, true) }) {
                    is BoundedLine.Text -> if (line.value.isNotBlank()) lineHandler(id, line.value) { connection.sendLine(it) }
                    BoundedLine.Eof -> return
                    is BoundedLine.TooLong -> if (line.eof) return
                }
            }
        } catch (e: Exception) {
            // Connection failure is local to this client.
        } finally {
            activeCount.decrementAndGet()
            connections.remove(id)
            runCatching { socket.close() }
            // NonCancellable lets the disconnect callback run even while close() is cancelling the
            // scope, and runCatching keeps its failure from escaping.
            if (accepted) withContext(NonCancellable) { runCatching { disconnectHandler(id) } }
        }
    }

    private companion object Tokens {
        fun generateToken(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // 16 random bytes, each written as two lowercase hex digits, give a 32-character
            // token.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        fun constantTimeEquals(left: String, right: String): Boolean =
            MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))
    }
}
