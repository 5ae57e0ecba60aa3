// Live Inspect helper for Android debug builds. Call WtfEvtaVoAndroid.install from
// Application.onCreate; `adb reverse` maps the device's 127.0.0.1:port to the host's tunnel.
import android.content.Context
import org.json.JSONObject
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

object WtfEvtaVoAndroid {
    /**
     * Each call starts its own daemon thread with a fresh random target id, so calling it twice
     * registers two targets; the call itself returns at once.
     */
    fun install(context: Context, port: Int, token: String) {
        val name = context.packageName
        val targetId = "android-" + UUID.randomUUID()
        thread(isDaemon = true, name = "wtf-evtavo") {
            // Any failure, such as a refused connection or a dropped socket, ends the thread
            // quietly and never reaches the app.
            runCatching {
                Socket("127.0.0.1", port).use { socket ->
                    val writer = socket.getOutputStream().bufferedWriter()
                    // Writes are serialized on the writer so that lines never interleave, and each
                    // line is flushed at once because the host reads line by line.
                    fun send(line: String) = synchronized(writer) {
                        writer.write(line + "\n")
                        writer.flush()
                    }
                    // The plain HELLO line carries the tunnel token ahead of any JSON.
                    send("HELLO $token")
                    send(
                        JSONObject().put("type", "ui.hello").put("kind", "android").put("token", token)
                            .put("targetId", targetId).put("name", name).toString(),
                    )
                    // Reads until the host closes the socket, and skips any line that is not a
                    // JSON object.
                    socket.getInputStream().bufferedReader().forEachLine { line ->
                        val message = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                        // Highlighting is not built for Android yet, so a focus is acked as unsupported.
                        if (message.optString("type") == "code.focus") {
                            send(
                                JSONObject().put("type", "ui.focusAck")
                                    .put("requestId", message.optString("requestId")).put("targetId", targetId)
                                    .put("status", "unsupported").put("matchedCount", 0).toString(),
                            )
                        }
                    }
                }
            }
        }
    }
}
