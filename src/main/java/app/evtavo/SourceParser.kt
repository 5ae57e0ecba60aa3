package app.evtavo

import com.altatix.sourceparser.Language
import org.treesitter.TSLanguage
import org.treesitter.TSInputEncoding
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTree
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** Parses source text into a [SyntaxTree] with the tree-sitter grammar of a [Language]. */
object SourceParser {
    private val grammars: Map<String, Lazy<TSLanguage>> = mapOf(
        Language.JAVA.id to lazy { TreeSitterJava() },
        Language.KOTLIN.id to lazy { TreeSitterKotlin() },
        Language.SWIFT.id to lazy { TreeSitterSwift() },
        Language.TYPESCRIPT.id to lazy { TreeSitterTypescript() },
        Language.TSX.id to lazy { TreeSitterTsx() },
        Language.JAVASCRIPT.id to lazy { TreeSitterJavascript() },
    )

    /** Null for an unknown language id. A parser is not thread-safe, so each call makes its own. */
    fun parse(languageId: String, text: String): SyntaxTree? {
        val grammar = grammars[languageId]?.value ?: return null
        // Node offsets are UTF-8 byte offsets, so the parser reads the UTF-8 bytes themselves.
        val bytes = text.toByteArray(Charsets.UTF_8)
        val parser = TSParser()
        if (!parser.setLanguage(grammar)) return null
        val reader = TSReader { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        val tree = parser.parse(ByteArray(64 * 1024), null, reader, TSInputEncoding.TSInputEncodingUTF8)
            ?: return null
        return SyntaxTree(tree, bytes)
    }
}

/** A parsed file: its nodes and the UTF-8 bytes they point into. */
class SyntaxTree internal constructor(private val tree: TSTree, private val bytes: ByteArray) {
    fun rootNode(): SyntaxNode = SyntaxNode(tree.rootNode)

    fun sourceBytes(): ByteArray = bytes

    fun textOf(node: SyntaxNode): String {
        val start = node.startByte().coerceIn(0, bytes.size)
        val end = node.endByte().coerceIn(start, bytes.size)
        return String(bytes, start, end - start, Charsets.UTF_8)
    }
}

/** One node of a [SyntaxTree]; its type is the grammar's own node type, lines are 1-based. */
class SyntaxNode internal constructor(private val node: TSNode) {
    fun type(): String = node.type

    fun isMissing(): Boolean = node.isMissing

    fun isNamed(): Boolean = node.isNamed

    fun isExtra(): Boolean = node.isExtra

    fun startLine(): Int = node.startPoint.row + 1

    fun endLine(): Int = node.endPoint.row + 1

    fun startByte(): Int = node.startByte

    fun endByte(): Int = node.endByte

    fun childByField(name: String): SyntaxNode? =
        node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::SyntaxNode)

    /** Named and anonymous children, in source order. */
    fun children(): List<SyntaxNode> = (0 until node.childCount).map { SyntaxNode(node.getChild(it)) }

    fun namedChildren(): List<SyntaxNode> =
        (0 until node.namedChildCount).map { SyntaxNode(node.getNamedChild(it)) }

    fun firstNamedChild(): SyntaxNode? =
        if (node.namedChildCount > 0) SyntaxNode(node.getNamedChild(0)) else null

    /** Every node below this one, depth first, in source order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        for (child in children()) {
            yield(child)
            yieldAll(child.descendants())
        }
    }
}
