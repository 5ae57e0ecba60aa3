/*
 * Builds the install description for the React Native iOS Simulator plugin. create extracts three
 * bundled files into a directory through the injected extractor. If extraction fails, it returns
 * an install built by PluginExtractor.createInstall with a status message. Otherwise it returns an
 * available install that lists absolute file paths and carries a babel.config.js and App.tsx
 * snippet with the context's wsUrl and token.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.evtavo.plugin.PluginInstallContext

internal class ReactNativeIosPlugin(
    private val extractor: PluginExtractor,
) : PluginInstallFactory {
    val kind: String = "react-native-ios"
    val title: String = "React Native (iOS Simulator)"
    private val files: List<String> = bundleFiles

    override fun create(context: PluginInstallContext): EvtaVoPluginInstall {
        // A null result means the resources could not be extracted, so there are no paths to
        // report.
        val extracted = extractor.extract("react-native", "/evtavo/react-native", bundleFiles)
            ?: return PluginExtractor.createInstall(
                kind = kind,
                title = title,
                status = "React Native plugin is not packaged in this build (run pnpm --dir deployable/tracer-vite build).",
            )
        // This Babel plugin path serves both as the entrypoint and as the plugin entry in the
        // snippet.
        val babel = extracted.resolve("rn-evtavo-babel.mjs").toAbsolutePath().toString()
        val runtime = extracted.resolve("rn-evtavo-runtime.js").toAbsolutePath().toString()
        return EvtaVoPluginInstall(
            kind = kind,
            title = title,
            available = true,
            root = extracted.toAbsolutePath().toString(),
            entrypoint = babel,
            files = bundleFiles.map { extracted.resolve(it).toAbsolutePath().toString() },
            snippet = buildString {
                appendLine("// babel.config.js")
                appendLine("plugins: [[${PluginExtractor.quoteSingle(babel)}, { root: __dirname }]]")
                appendLine()
                appendLine("// Dev entry (App.tsx)")
                appendLine("import { createReactNativeEvtaVo } from ${PluginExtractor.quoteSingle(runtime)}")
                // append rather than appendLine leaves the snippet without a trailing newline.
                append(
                    "createReactNativeEvtaVo({ wsUrl: ${PluginExtractor.quoteSingle(context.wsUrl)}, token: ${PluginExtractor.quoteSingle(context.token)} })",
                )
            },
            description = "Register the Babel plugin in babel.config.js and boot the dev runtime in __DEV__. iOS Simulator connects to 127.0.0.1 directly.",
        )
    }

    companion object {
        private val bundleFiles = listOf(
            "rn-evtavo-babel.mjs",
            "rn-evtavo-runtime.js",
            "evtavo-runtime.js",
        )

        /**
         * Exposes the same list that create extracts, so any edit to bundleFiles changes both.
         */
        val defaultFiles: List<String>
            get() = bundleFiles
    }
}
