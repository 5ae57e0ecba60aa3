/*
 * Turns a Swift syntax node into a named line range when it is a class, struct or function
 * declaration, and returns null otherwise. EnclosingResolver calls resolve on each node whose
 * lines contain the target line, then keeps the smallest span.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.sourceparser.Language

/**
 * Strategy for Swift class/struct/function declarations.
 */
class SwiftEnclosingStrategy : SourceEnclosingResolver {

    override fun getLanguages() = setOf(Language.SWIFT)

    override fun resolve(tree: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        val nodeType = node.type()
        if (nodeType !in declarationNodeTypes) return null
        if (node.isMissing()) return null

        val start = node.startLine()
        val end = node.endLine()
        if (start < 1 || end < start) return null

        // Prefers the "name" field, falls back to the first non-missing identifier child, and
        // yields no result when neither exists.
        val nameNode = node.childByField("name")?.takeIf { !it.isMissing() }
            ?: node.children().firstOrNull { !it.isMissing() && it.type() in identifierNodeTypes }
            ?: return null

        val rawName = tree.textOf(nameNode).trim().takeIf(String::isNotEmpty) ?: return null
        return EvtaVoEnclosing(rawName, start, end)
    }

    private companion object {
        val declarationNodeTypes = setOf("class_declaration", "struct_declaration", "function_declaration")
        val identifierNodeTypes = setOf("type_identifier", "simple_identifier")
    }
}
