/*
 * Resolves TypeScript, TSX and JavaScript declaration nodes to named line ranges. resolve first
 * applies the shared type, missing and line-span checks. It then sends variable declarators to
 * variableEnclosing and every other declaration type to functionEnclosing. variableEnclosing runs
 * the value through unwrapExpression before testing its type.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.sourceparser.Language

internal class TypeScriptEnclosingFinder : SourceEnclosingResolver {
    override fun getLanguages(): Set<Language> = setOf(
        Language.TSX,
        Language.TYPESCRIPT,
        Language.JAVASCRIPT,
    )

    override fun resolve(artifact: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        if (node.type() !in declarationTypes || node.isMissing()) return null
        if (node.startLine() < 1 || node.endLine() < node.startLine()) return null
        return when (node.type()) {
            "variable_declarator" -> variableEnclosing(artifact, node)
            else -> functionEnclosing(artifact, node)
        }
    }

    // A variable counts when it holds a function, or a call result bound to a capitalized name.
    private fun variableEnclosing(artifact: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        // The name must be a plain identifier node, and any other name node type returns null.
        val name = node.childByField("name")?.takeIf { it.type() == "identifier" && !it.isMissing() } ?: return null
        val value = node.childByField("value")?.let(::unwrapExpression) ?: return null
        val valueName = artifact.textOf(name).trim()
        if (valueName.isEmpty()) return null
        val isFunction = value.type() in functionTypes
        // For example, a declarator named Button whose value unwraps to call_expression is kept,
        // while one named data with the same value is rejected. firstOrNull cannot be null here
        // because blank names have already returned.
        val isComponent = value.type() == "call_expression" && valueName.firstOrNull()?.isUpperCase() == true
        if (!isFunction && !isComponent) return null
        return EvtaVoEnclosing(valueName, node.startLine(), node.endLine())
    }

    private fun functionEnclosing(artifact: SyntaxTree, node: SyntaxNode): EvtaVoEnclosing? {
        // The fallback takes the first non-missing named child whose type is in identifierTypes.
        val nameNode = node.childByField("name")?.takeIf { !it.isMissing() }
            ?: node.namedChildren().find { !it.isMissing() && it.type() in identifierTypes }
            ?: return null
        val name = artifact.textOf(nameNode).trim()
        if (name.isEmpty()) return null
        return EvtaVoEnclosing(name, node.startLine(), node.endLine())
    }

    // Steps through wrapper expressions, at most 8 levels. A type assertion's type arguments come
    // before its expression and are skipped.
    private fun unwrapExpression(node: SyntaxNode): SyntaxNode {
        var current = node
        var depth = 0
        // For example, a parenthesized_expression holding an as_expression holding an
        // arrow_function takes two steps and returns the arrow_function. If a wrapper has no
        // eligible child, the loop breaks and returns that wrapper itself.
        while (current.type() in wrapperTypes && depth < 8) {
            current = current.namedChildren().firstOrNull { it.type() != "type_arguments" } ?: break
            depth++
        }
        return current
    }

    private companion object {
        private val declarationTypes = setOf(
            "function_declaration",
            "generator_function_declaration",
            "method_definition",
            "class_declaration",
            "variable_declarator",
        )
        private val functionTypes = setOf(
            "arrow_function",
            "function_expression",
            "function",
        )
        private val wrapperTypes = setOf(
            "parenthesized_expression",
            "as_expression",
            "satisfies_expression",
            "type_assertion",
        )
        private val identifierTypes = setOf(
            "identifier",
            "type_identifier",
            "property_identifier",
        )
    }
}
