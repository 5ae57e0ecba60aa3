package app.evtavo

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Runs each command for real with [ProcessBuilder]. */
class DefaultProcessManager : ProcessManager {
    override fun execute(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.redirectErrorStream)
        builder.environment().putAll(spec.environment)
        // Unmerged stderr is discarded, so a chatty tool can't fill the pipe and stall.
        if (!spec.redirectErrorStream) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw ProcessFailure("Cannot start ${spec.command.firstOrNull()}: ${e.message}", e)
        }
        // The tools here take no input; closing stdin keeps one from waiting for it.
        runCatching { process.outputStream.close() }
        // Output is read on its own thread, so a child that writes more than the pipe holds
        // still gets to exit.
        val output = ByteArrayOutputStream()
        val reader = thread(isDaemon = true, name = "process-output") {
            runCatching { process.inputStream.use { it.copyTo(output) } }
        }
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            throw ProcessFailure("${spec.command.firstOrNull()} timed out after $timeout")
        }
        reader.join()
        return ProcessResult(process.exitValue(), output.toString(Charsets.UTF_8))
    }
}
