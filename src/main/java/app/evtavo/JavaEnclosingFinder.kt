/*
 * Turns a Java type, method or constructor declaration node into a named line range. resolve
 * filters by node type, missing flag and line span. It then takes the name from the "name" field,
 * or else from the first identifier child, and trims the source text. Any failed step yields null.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.sourceparser.Language

internal class JavaEnclosingFinder : SourceEnclosingResolver {
    override fun getLanguages(): Set<Language> = setOf(Language.JAVA)

    override fun resolve(artifact: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        if (node.type() !in declarationTypes || node.isMissing()) return null
        // Lines start at 1, and a one-line node whose start and end lines are equal still passes.
        if (node.startLine() < 1 || node.endLine() < node.startLine()) return null
        // Prefer the "name" field, otherwise fall back to the first identifier child.
        val nameNode = node.childByField("name")?.takeIf { !it.isMissing() }
            ?: node.namedChildren().find { !it.isMissing() && it.type() == "identifier" }
            ?: return null
        val name = artifact.textOf(nameNode).trim()
        if (name.isEmpty()) return null
        return EvtaVoEnclosing(name, node.startLine(), node.endLine())
    }

    private companion object {
        private val declarationTypes = setOf(
            "class_declaration",
            "interface_declaration",
            "enum_declaration",
            "record_declaration",
            "method_declaration",
            "constructor_declaration",
        )
    }
}
