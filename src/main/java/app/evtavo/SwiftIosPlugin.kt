/*
 * Describes the Swift iOS Simulator install. create extracts one Swift modifier file from the
 * shared resource root, and returns an unavailable install if that fails. Otherwise it builds a
 * shell snippet that launches the booted simulator app with SIMCTL_CHILD_ variables for the dylib,
 * the context's TCP port and the token. The dylib path comes from the context when it is set.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.evtavo.plugin.PluginInstallContext

internal class SwiftIosPlugin(
    private val extractor: PluginExtractor,
) : PluginInstallFactory {
    val kind: String = "swift-ios"
    val title: String = "Swift (iOS Simulator)"
    private val files: List<String> = bundleFiles

    override fun create(context: PluginInstallContext): EvtaVoPluginInstall {
        // The resource path is the shared /evtavo root rather than a per-plugin subdirectory
        // like the other plugins use.
        val extracted = extractor.extract("swift", "/evtavo", bundleFiles)
            ?: return PluginExtractor.createInstall(
                kind = kind,
                title = title,
                status = "Swift Live Inspect resources are missing from this build.",
            )
        val modifier = extracted.resolve("WtfEvtaVoModifier.swift").toAbsolutePath().toString()
        // Without a dylibPath the snippet shows placeholder text instead of a path. A present path
        // is shell-quoted, as the token is below, while tcpPort is inserted as is.
        val dyld = context.dylibPath?.let { PluginExtractor.quoteShell(it) } ?: "<compiled-by-wtfcode>/EvtaVoShim.dylib"
        return EvtaVoPluginInstall(
            kind = kind,
            title = title,
            available = true,
            root = extracted.toAbsolutePath().toString(),
            entrypoint = modifier,
            files = bundleFiles.map { extracted.resolve(it).toAbsolutePath().toString() },
            snippet = buildString {
                // Each trailing backslash continues the shell line, so all three variables prefix
                // the single xcrun command. The last line has no backslash.
                appendLine("SIMCTL_CHILD_DYLD_INSERT_LIBRARIES=$dyld \\")
                appendLine("SIMCTL_CHILD_WTFCODE_EVTAVO_PORT=${context.tcpPort} \\")
                appendLine("SIMCTL_CHILD_WTFCODE_EVTAVO_TOKEN=${PluginExtractor.quoteShell(context.token)} \\")
                append("xcrun simctl launch booted <bundle-id>")
            },
            description = "Zero-edit UIKit/SwiftUI launch via DYLD_INSERT_LIBRARIES. " +
                "Optional fine-grained SwiftUI modifier extracted at $modifier.",
        )
    }

    companion object {
        private val bundleFiles = listOf("WtfEvtaVoModifier.swift")

        val defaultFiles: List<String>
            get() = bundleFiles
    }
}
