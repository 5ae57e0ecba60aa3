/*
 * Resolves Kotlin function, class and object declaration nodes to a named line range, using the
 * same type, missing and line-span checks as the Java finder. The name comes from the "name"
 * field, or else from the first non-missing child whose type is in identifierTypes, and is then
 * trimmed. A blank name yields null.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.sourceparser.Language

internal class KotlinEnclosingFinder : SourceEnclosingResolver {
    override fun getLanguages(): Set<Language> = setOf(Language.KOTLIN)

    override fun resolve(artifact: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        if (node.type() !in declarationTypes || node.isMissing()) return null
        if (node.startLine() < 1 || node.endLine() < node.startLine()) return null
        val nameNode = node.childByField("name")?.takeIf { !it.isMissing() }
            ?: node.namedChildren().find { !it.isMissing() && it.type() in identifierTypes }
            ?: return null
        val name = artifact.textOf(nameNode).trim()
        if (name.isEmpty()) return null
        return EvtaVoEnclosing(name, node.startLine(), node.endLine())
    }

    private companion object {
        private val declarationTypes = setOf(
            "function_declaration",
            "class_declaration",
            "object_declaration",
        )
        /**
         * These are the fallback name node types, and the first named child that matches any of
         * them wins, in child order.
         */
        private val identifierTypes = setOf(
            "simple_identifier",
            "type_identifier",
            "identifier",
        )
    }
}
