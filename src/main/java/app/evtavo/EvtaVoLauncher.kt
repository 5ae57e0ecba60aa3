/*
 * Validates an iOS Simulator launch request, compiles the Swift shim and builds the SIMCTL_CHILD_
 * environment that injects the shim, port and token into the launched app. The launcher runs
 * simctl launch only when the request asks to launch and names a bundleId. It targets the given
 * udid, or else the booted Simulator that bootedUdidFinder returns. Blocking process calls run
 * through runInterruptible on the IO dispatcher, so coroutine cancellation interrupts them. The
 * response reports the shim path, port, token and environment whether or not a launch happened.
 */
package app.evtavo

import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoSwiftIosLaunchRequest
import com.altatix.client.evtavo.EvtaVoSwiftIosLaunchResponse
import com.altatix.evtavo.ios.SwiftShimCompiler
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class EvtaVoLauncher(
    private val compiler: SwiftShimCompiler?,
    private val executor: ProcessManager,
    private val portSupplier: () -> Int,
    private val tokenSupplier: () -> String,
    private val bootedUdidFinder: suspend () -> String?,
) {
    suspend fun launch(request: EvtaVoSwiftIosLaunchRequest): EvtaVoSwiftIosLaunchResponse {
        val binaryPath = request.binaryPath?.takeIf(String::isNotBlank)
        // binaryPath and name only become environment values, so they are checked for NUL alone.
        // udid and bundleId become command arguments and go through isSafeArgument.
        require(binaryPath == null || '\u0000' !in binaryPath) { "Invalid binaryPath." }
        val name = request.name?.takeIf(String::isNotBlank)
        require(name == null || '\u0000' !in name) { "Invalid app name." }
        val udid = request.udid?.takeIf(String::isNotBlank)
        require(udid == null || isSafeArgument(udid)) { "Invalid simulator udid: $udid" }
        val bundleId = request.bundleId?.takeIf(String::isNotBlank)
        require(bundleId == null || isSafeArgument(bundleId)) { "Invalid bundleId: $bundleId" }
        // All validation comes before compileShim, so bad input fails with
        // IllegalArgumentException without compiling anything.
        val activeCompiler = checkNotNull(compiler) { "Live Inspect data directory is not configured." }
        val binary = activeCompiler.compileShim()
        val port = portSupplier()
        val token = tokenSupplier()
        // simctl strips the SIMCTL_CHILD_ prefix and hands these variables to the launched app.
        // linkedMapOf keeps insertion order for the response.
        val env = linkedMapOf(
            "SIMCTL_CHILD_DYLD_INSERT_LIBRARIES" to binary.toAbsolutePath().toString(),
            "SIMCTL_CHILD_WTFCODE_EVTAVO_PORT" to port.toString(),
            "SIMCTL_CHILD_WTFCODE_EVTAVO_TOKEN" to token,
        )
        binaryPath?.let { env["SIMCTL_CHILD_WTFCODE_EVTAVO_BINARY"] = it }
        name?.let { env["SIMCTL_CHILD_WTFCODE_EVTAVO_NAME"] = it }

        // Without a launch, launched stays false and output stays null.
        var launched = false
        var output: String? = null
        if (request.launch && bundleId != null) {
            // An explicit udid wins, and bootedUdidFinder is only called when none was given.
            val targetUdid = udid ?: (bootedUdidFinder() ?: throw IllegalStateException(
                "No booted iOS Simulator found. Boot a Simulator or specify a udid."
            ))
            val result = runInterruptible(Dispatchers.IO) {
                runLaunchCommand(targetUdid, bundleId, env)
            }
            // A failed launch does not throw. It reports launched = false, with the merged stdout
            // and stderr in output.
            launched = result.ok
            output = result.output.trim()
        }
        return EvtaVoSwiftIosLaunchResponse(
            binaryPath = binary.toAbsolutePath().toString(),
            port = port,
            token = token,
            environment = env,
            launched = launched,
            output = output,
        )
    }

    /**
     * --terminate-running-process restarts an already running app, so the new environment takes
     * effect. The command runs with a 30 second limit.
     */
    private fun runLaunchCommand(udid: String, bundleId: String, env: LinkedHashMap<String, String>): ProcessResult =
        executor.execute(
            ProcessSpec(
                command = listOf("xcrun", "simctl", "launch", "--terminate-running-process", udid, bundleId),
                environment = env,
                redirectErrorStream = true,
            ),
            30.seconds,
        )

    companion object {
        // For example, "-h" is rejected because simctl would read it as an option, "A B" is
        // rejected for its whitespace, and a plain UUID passes.
        fun isSafeArgument(value: String): Boolean =
            value.isNotEmpty() && value.none { it == '\u0000' || it.isWhitespace() } && !value.startsWith("-")

        // Any failure yields null rather than an exception: execute throwing, a non-ok result,
        // unparsable JSON or a missing devices object.
        suspend fun findBootedUdid(executor: ProcessManager): String? =
            runInterruptible(Dispatchers.IO) {
                val result = runCatching {
                    executor.execute(
                        ProcessSpec(
                            command = listOf("xcrun", "simctl", "list", "devices", "booted", "--json"),
                        ),
                        15.seconds,
                    )
                }.getOrNull() ?: return@runInterruptible null
                if (!result.ok) {
                    return@runInterruptible null
                }
                val json = runCatching { Json.mapper.readTree(result.output) }.getOrNull()
                    ?: return@runInterruptible null
                // devices maps each runtime name to an array of device objects.
                val devices = json.path("devices")
                if (!devices.isObject) {
                    return@runInterruptible null
                }
                // First booted device with a non-blank udid, across all runtimes
                devices.propertyNames()
                    .asSequence()
                    .flatMap { list -> devices.path(list).asSequence() }
                    .filter { device -> device.path("state").asString("") == "Booted" }
                    .map { device -> device.path("udid").asString("") }
                    .firstOrNull(String::isNotBlank)
            }
    }
}
