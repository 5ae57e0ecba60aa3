/*
 * Builds the Android setup descriptor. create asks the shared extractor to unpack the bundled
 * Kotlin source under the "android" kind. If no root comes back, it returns
 * PluginExtractor.createInstall with a missing-resources message. Otherwise it resolves absolute
 * paths for the root, the entrypoint and each file, and renders a two-step snippet from the
 * context's TCP port and token.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.evtavo.plugin.PluginInstallContext

class AndroidPluginInstaller(
    private val extractor: PluginExtractor,
) : PluginInstallFactory {
    val kind = "android"
    val title = "Android (Emulator / Device)"

    override fun create(context: PluginInstallContext): EvtaVoPluginInstall {
        val root = extractor.extract(kind, "/evtavo", fileNames)
            ?: return PluginExtractor.createInstall(kind, title, "Android Live Inspect resources are missing from this build.")
        // The entrypoint is the first entry of fileNames, so that list must stay non-empty with
        // the main file first.
        val entryPath = root.resolve(fileNames[0]).toAbsolutePath().toString()
        val rootDir = root.toAbsolutePath().toString()
        val files = fileNames.map { root.resolve(it).toAbsolutePath().toString() }
        val snippet = buildString {
            append("# 1. Tunnel host bridge to Android Emulator / USB device\n")
            // Both ports are the same, so a connection the app makes to tcpPort on the device's
            // loopback reaches the host bridge.
            append("adb reverse tcp:${context.tcpPort} tcp:${context.tcpPort}\n\n")
            append("// 2. Add WtfEvtaVoAndroid.kt to src/debug/java and call in Application.onCreate():\n")
            append("WtfEvtaVoAndroid.install(this, port = ${context.tcpPort}, token = \"${context.token}\")")
        }
        return EvtaVoPluginInstall(
            kind = kind,
            title = title,
            available = true,
            root = rootDir,
            entrypoint = entryPath,
            files = files,
            snippet = snippet,
            description = "Tunnel loopback with adb reverse and include WtfEvtaVoAndroid.kt in your debug sourceSet (supports both Jetpack Compose and Android Views).",
        )
    }

    companion object {
        private val fileNames = listOf("WtfEvtaVoAndroid.kt")

        fun getFileNames(): List<String> = fileNames
    }
}
