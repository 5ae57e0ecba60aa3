/*
 * Validates a launch request, picks a device, opens adb reverse tunnels, asks the plugin registry
 * for an entry path and optionally starts an activity, then reports all of it in one response.
 * Everything runs in order inside launch. The port and token providers are invoked once per call,
 * so separate calls can see different values. close releases the adb client given to the
 * constructor.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoAndroidLaunchRequest
import com.altatix.client.evtavo.EvtaVoAndroidLaunchResponse
import com.altatix.evtavo.android.AdbClient

/**
 * Drives the local app-launch flow: reverse the bridge ports, look up the plugin
 * entry path, resolve the launcher activity (or accept an explicit one), and
 * optionally launch the app.
 *
 * Invalid input fails with [IllegalArgumentException]; device and adb failures
 * fail with [IllegalStateException].
 */
class AndroidAppLauncher(
    private val adb: AdbClient,
    private val pluginRegistryProvider: () -> PluginRegistry?,
    private val localPortProvider: () -> Int,
    private val remotePortProvider: () -> Int,
    private val tokenProvider: () -> String,
) : AutoCloseable {

    suspend fun launch(request: EvtaVoAndroidLaunchRequest): EvtaVoAndroidLaunchResponse {
        // Blank or whitespace-only fields become null and count as absent; only non-blank values
        // are validated, so a serial of "  " falls back to the preferred device.
        val serial = request.serial?.trim()?.takeIf { it.isNotEmpty() }?.also {
            require(AdbOutputParser.isValidSerial(it)) { "Invalid adb serial: $it" }
        }
        val packageName = request.packageName?.trim()?.takeIf { it.isNotEmpty() }?.also {
            require(AdbOutputParser.isValidPackageName(it)) { "Invalid Android packageName: $it" }
        }
        val activity = request.activity?.trim()?.takeIf { it.isNotEmpty() }?.also {
            require(AdbOutputParser.isValidClassName(it)) { "Invalid Android activity: $it" }
        }
        val name = request.name?.trim()?.takeIf { it.isNotEmpty() }?.also {
            require(it.isValidAppName()) { "Invalid app name." }
        }

        // An explicit serial wins over device discovery; with neither, the call fails before any
        // tunnel is opened.
        val resolvedSerial = serial ?: adb.findPreferredDevice()?.serial
            ?: throw IllegalStateException(
                "No online Android Emulator or device found. Start an Android Emulator or connect a device with USB debugging enabled."
            )

        val localPort = localPortProvider.invoke()
        val remotePort = remotePortProvider.invoke()
        val token = tokenProvider.invoke()

        val forwardedPorts = mutableListOf<Int>()
        // The local-port tunnel is mandatory, and its failure aborts before plugin install or
        // launch.
        if (adb.openReverseTunnel(resolvedSerial, localPort)) {
            forwardedPorts += localPort
        } else {
            throw IllegalStateException("Failed to run `adb -s $resolvedSerial reverse tcp:$localPort tcp:$localPort`.")
        }
        // The remote port is tunneled only if positive and distinct, and a failure there is
        // tolerated; with local 8080 and remote 8080, tunnelPorts is just [8080].
        if (remotePort != localPort && remotePort > 0) {
            val tunneled = adb.openReverseTunnel(resolvedSerial, remotePort)
            if (tunneled) forwardedPorts += remotePort
        }

        val install = pluginRegistryProvider.invoke()
        // A missing registry or a null install result yields an empty entry path rather than an
        // error.
        val pluginEntryPath = install?.installAndroid(localPort, token)?.entrypoint ?: ""

        // An explicit activity becomes "package/activity" without asking the device; without
        // launch or packageName nothing is started.
        val resolvedActivity: String? = if (request.launch && packageName != null) {
            when {
                activity != null -> "$packageName/$activity"
                else -> adb.resolveLauncherActivity(resolvedSerial, packageName)
                    ?: throw IllegalStateException(
                        "Could not resolve launcher activity for $packageName on $resolvedSerial."
                    )
            }
        } else null

        // Stays false with null output when no launch is attempted.
        var launchResult: Pair<Boolean, String?> = false to null
        if (resolvedActivity != null) {
            launchResult = adb.launchApp(
                serial = resolvedSerial,
                component = resolvedActivity,
                port = localPort,
                token = token,
                name = name,
            )
        }

        return EvtaVoAndroidLaunchResponse(
            serial = resolvedSerial,
            localPort = localPort,
            remotePort = remotePort,
            processName = token,
            tunnelPorts = forwardedPorts,
            pluginEntryPath = pluginEntryPath,
            launched = launchResult.first,
            launchOutput = launchResult.second,
        )
    }

    override fun close() {
        adb.close()
    }

    private fun String.isValidAppName(): Boolean {
        // Rejects NUL, CR and LF; an empty string would pass, but blank names were already turned
        // into null.
        return all { ch -> ch != '\u0000' && ch != '\r' && ch != '\n' }
    }
}
