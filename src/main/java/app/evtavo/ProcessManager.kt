package app.evtavo

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import kotlin.time.Duration

/** Runs outside tools (xcrun, adb) and waits for them; blocking, so callers pick the thread. */
interface ProcessManager {
    /** A non-zero exit is a result, not an error; a command that can't start or times out throws [ProcessFailure]. */
    fun execute(spec: ProcessSpec, timeout: Duration): ProcessResult
}

class ProcessFailure(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
