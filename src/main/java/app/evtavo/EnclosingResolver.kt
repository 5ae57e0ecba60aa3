package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.sourceparser.Language

/**
 * Resolves the tightest enclosing source symbol for a file + line using the
 * source parser, dispatching on the detected [Language].
 *
 *   - returns the tightest enclosing function/class, minimizing `endLine - startLine`
 *   - returns null for files we can't parse or whose language has no strategy
 */
class EnclosingResolver(
    strategies: List<SourceEnclosingResolver> = defaultStrategies
) {

    // Map<Language, strategy> for O(1) language -> strategy dispatch.
    // Built once per instance; a language may be claimed by only one strategy.
    private val strategiesByLanguage: Map<Language, SourceEnclosingResolver> = LinkedHashMap<Language, SourceEnclosingResolver>().apply {
        // A language claimed by two strategies fails construction with IllegalArgumentException,
        // so dispatch never depends on list order.
        strategies.forEach { strategy ->
            strategy.languages.forEach { language ->
                require(put(language, strategy) == null) {
                    "Duplicate EnclosingDeclarationStrategy for language: ${language.id}"
                }
            }
        }
    }

    /**
     * Find the tightest enclosing function or class for [line] in [sourceText].
     * [path] is used for language detection. Returns null if the file isn't in a
     * supported language, parsing fails, or no enclosing symbol contains [line].
     */
    fun findEnclosing(path: String, sourceText: String, line: Int): EvtaVoEnclosing? {
        // Lines are 1-based. Blank text or a NUL in the text or path returns null before any
        // parsing.
        if (line < 1 || sourceText.isBlank() || sourceText.contains('\u0000') || path.contains('\u0000')) return null
        // Backslash separators become forward slashes, so "src\\A.kt" is detected like "src/A.kt".
        val normalizedPath = path.replace('\\', '/')
        val language = Language.fromPath(normalizedPath) { "" } ?: return null
        val strategy = strategiesByLanguage[language] ?: return null
        // A parser exception becomes null instead of reaching the caller.
        val artifact = runCatching { SourceParser.parse(language.id, sourceText) }.getOrNull() ?: return null

        val candidates = mutableListOf<EvtaVoEnclosing>()
        collectEnclosing(strategy, artifact, artifact.rootNode(), line, candidates)

        // Pick the tightest enclosing.
        return candidates.minByOrNull { it.endLine - it.startLine }
    }

    private fun collectEnclosing(
        strategy: SourceEnclosingResolver,
        artifact: SyntaxTree,
        node: SyntaxNode,
        line: Int,
        result: MutableList<EvtaVoEnclosing>
    ) {
        // Prunes subtrees whose range excludes the line. This relies on children lying within
        // their parent's range.
        if (line < node.startLine() || line > node.endLine()) return

        strategy.resolve(artifact, node)?.let { enclosing ->
            // Keep only enclosings whose own range contains the line.
            if (line in enclosing.startLine..enclosing.endLine) {
                result.add(enclosing)
            }
        }

        for (child in node.children()) {
            collectEnclosing(strategy, artifact, child, line, result)
        }
    }

    companion object {
        /**
         * Must be declared before `default`, because companion initializers run in order.
         */
        private val defaultStrategies: List<SourceEnclosingResolver> = listOf(
            TypeScriptEnclosingFinder(),
            SwiftEnclosingStrategy(),
            KotlinEnclosingFinder(),
            JavaEnclosingFinder(),
        )

        /** Shared instance built from the default strategies. */
        val default: EnclosingResolver = EnclosingResolver(defaultStrategies)
    }
}
