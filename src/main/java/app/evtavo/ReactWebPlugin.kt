/*
 * Describes the React Web (Vite) plugin install. create and attachModule both extract the same
 * "web" resource set into a directory through the extractor. create returns either an unavailable
 * install with a status message or an available one whose snippet imports the plugin into a Vite
 * config by absolute path. attachModule returns only the attach module's path, or null.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.evtavo.plugin.PluginInstallContext
import java.nio.file.Path

internal class ReactWebPlugin(
    private val extractor: PluginExtractor,
) : PluginInstallFactory {
    val kind: String = "react-web"
    val title: String = "React Web (Vite)"
    private val files: List<String> = bundleFiles

    fun attachModule(): Path? {
        // Repeats create's extraction with identical arguments. The returned path is resolved
        // against the extraction directory but, unlike create's paths, is not made absolute.
        val extracted = extractor.extract("web", "/evtavo/web", bundleFiles) ?: return null
        return extracted.resolve("evtavo-attach.mjs")
    }

    override fun create(context: PluginInstallContext): EvtaVoPluginInstall {
        val extracted = extractor.extract("web", "/evtavo/web", bundleFiles)
            ?: return PluginExtractor.createInstall(
                kind = kind,
                title = title,
                status = "React Web plugin is not packaged in this build (run pnpm --dir deployable/tracer-vite build).",
            )
        val entry = extracted.resolve("evtavo.mjs").toAbsolutePath().toString()
        return EvtaVoPluginInstall(
            kind = kind,
            title = title,
            available = true,
            root = extracted.toAbsolutePath().toString(),
            entrypoint = entry,
            files = bundleFiles.map { extracted.resolve(it).toAbsolutePath().toString() },
            snippet = buildString {
                // The import path passes through quoteSingle before it is placed in the JavaScript
                // line, and the second line has no trailing newline.
                appendLine("import { wtfcodeEvtaVo } from ${PluginExtractor.quoteSingle(entry)}")
                append("export default { plugins: [wtfcodeEvtaVo()] }")
            },
            description = "Add wtfcodeEvtaVo() to vite.config.ts. Bridge discovery via bridge.json is automatic.",
        )
    }

    companion object {
        /**
         * evtavo.mjs is used by create and evtavo-attach.mjs by attachModule, so both
         * must stay in this list.
         */
        private val bundleFiles = listOf(
            "evtavo.mjs",
            "evtavo-attach.mjs",
            "evtavo-runtime.js",
        )

        val defaultFiles: List<String>
            get() = bundleFiles
    }
}
