/*
 * Rewrites Swift source text so that each eligible SwiftUI body getter gets a
 * `.__wtfEvtaVoSource(...)` call, and returns null when it cannot. instrument drives the work: it
 * parses the text, rejects input that did not parse cleanly, then has collectSites walk the whole
 * tree. collectSites hands each View-conforming struct body to collectBodySites, which uses
 * isInjectable to check the single getter expression. The collected byte offsets are then applied,
 * highest first, to a UTF-8 byte array. Finally the prelude that defines the called method is
 * appended. Getters that already contain the call are skipped.
 */
package app.evtavo

import com.altatix.evtavo.source.SwiftUiBodySite
import com.altatix.sourceparser.Language

/**
 * Injects an inert `.__wtfEvtaVoSource("file", line, "Label")` call after the single getter
 * expression of each `var body` in every struct that conforms to `View`. It then appends a prelude
 * guarded by `#if DEBUG && targetEnvironment(simulator)`.
 *
 * Operates entirely on the parser's syntax nodes.
 */
object SwiftSourceInjector {

    fun instrument(sourceText: String, filePath: String): String? {
        // Blank text and NUL characters in the text or path end the run early with null, before
        // any parsing is done.
        if (sourceText.isBlank() || sourceText.contains('\u0000') || filePath.contains('\u0000')) return null
        // Any throwable from the parser, not only exceptions, becomes null, so callers see a
        // single failure signal.
        val parsed = try {
            SourceParser.parse(Language.SWIFT.id, sourceText) ?: return null
        } catch (t: Throwable) {
            return null
        }
        if (!hasSwiftUiImport(parsed)) return null
        // One ERROR or missing node anywhere aborts the whole file, so no offset is ever taken
        // from error-recovered syntax.
        if (parsed.rootNode().descendants().any { it.type() == "ERROR" || it.isMissing() }) return null

        val sites = ArrayList<SwiftUiBodySite>()
        collectSites(parsed, parsed.rootNode(), sites)
        if (sites.isEmpty()) return null

        // Site offsets are byte offsets, so splicing works on UTF-8 bytes. Inserting by String
        // char index would misplace calls after any multibyte character.
        var rewritten = sourceText.toByteArray(Charsets.UTF_8)
        val escapedPath = escapeForSwift(filePath)
        // Insert from the highest offset down so the lower offsets stay valid.
        for (site in sites.sortedWith(InsertOffsetComparator())) {
            // An offset outside the current array is skipped. Because insertions run from the
            // highest offset down, every remaining offset still points into bytes that have not
            // moved.
            if (site.insertByteOffset < 0 || site.insertByteOffset > rewritten.size) continue
            val offset = site.insertByteOffset
            val call = (".__wtfEvtaVoSource(\"" + escapedPath + "\", " + site.bodyLine +
                ", \"" + escapeForSwift(site.viewName) + "\")").toByteArray(Charsets.UTF_8)
            // The new array holds the prefix, then the call, then the suffix. For example, 100
            // bytes with offset 40 and a 30-byte call give 130 bytes, and the suffix starts at 70.
            val merged = ByteArray(rewritten.size + call.size)
            System.arraycopy(rewritten, 0, merged, 0, offset)
            System.arraycopy(call, 0, merged, offset, call.size)
            System.arraycopy(rewritten, offset, merged, offset + call.size, rewritten.size - offset)
            rewritten = merged
        }
        // Append the prelude, ensuring it starts at the beginning of a separate line.
        val result = StringBuilder()
        result.append(String(rewritten, Charsets.UTF_8))
        if (!result.endsWith('\n')) result.append('\n')
        result.append(swiftPrelude)
        return result.toString()
    }

    // -- site collection ----------------------------------------------------

    private fun collectSites(parsed: SyntaxTree, node: SyntaxNode, sink: MutableList<SwiftUiBodySite>) {
        // A struct shows up as class_declaration with an unnamed struct keyword child, and that
        // child is what separates structs from classes here.
        if (node.type() == "class_declaration") {
            val isStruct = node.children().any { !it.isNamed() && it.type() == "struct" }
            if (isStruct && isViewSubclass(parsed, node)) {
                val viewName = node.children().firstOrNull { it.type() == "type_identifier" }
                    ?.let { parsed.textOf(it).trim() }
                val classBody = node.children().firstOrNull { it.type() == "class_body" }
                if (!viewName.isNullOrEmpty() && classBody != null) {
                    collectBodySites(parsed, classBody, viewName, sink)
                }
            }
        }
        // The walk continues into every child even after a match, so View structs nested inside
        // other types are collected too.
        for (child in node.children()) collectSites(parsed, child, sink)
    }

    private fun isViewSubclass(parsed: SyntaxTree, structDecl: SyntaxNode): Boolean =
        structDecl.children().any { spec ->
            if (spec.type() != "inheritance_specifier") return@any false
            val names = spec.descendants()
                .filter { isTypeIdentifier(it) }
                .map { nodeText(parsed, it) }
                .toList()
            // The type identifiers must be exactly View, or end in View after a qualifier. For
            // example, SwiftUI.View gives [SwiftUI, View] and is accepted, while MyView gives
            // [MyView] and is rejected.
            names == listOf("View") || (names.size >= 2 && names.last() == "View")
        }

    private fun collectBodySites(
        parsed: SyntaxTree,
        classBody: SyntaxNode,
        viewName: String,
        sink: MutableList<SwiftUiBodySite>
    ) {
        for (member in classBody.children()) {
            if (member.type() != "property_declaration") continue
            val pattern = member.children().firstOrNull { it.type() == "pattern" } ?: continue
            // The first non-missing identifier in the pattern is taken as the property name.
            val name = pattern.descendants().firstOrNull { it.type() == "simple_identifier" && !it.isMissing() } ?: continue
            if (parsed.textOf(name).trim() != "body") continue
            val computed = member.children().firstOrNull { it.type() == "computed_property" } ?: continue
            // Getters that already use either method name are left alone, so a second run never
            // wraps a body twice.
            if (hasInjectedCall(parsed, computed)) continue
            val statements = computed.children().firstOrNull { it.type() == "statements" } ?: continue
            // Only a getter with exactly one named, non-extra statement is instrumented.
            val expr = statements.children().filter { it.isNamed() && !it.isExtra() }.singleOrNull() ?: continue
            // The recorded offset is the expression's endByte, so the call lands right after its
            // last byte. The reported line is where the expression starts.
            if (isInjectable(expr, parsed.sourceBytes().size)) {
                sink.add(SwiftUiBodySite(viewName, expr.startLine(), expr.endByte()))
            }
        }
    }

    private fun hasInjectedCall(parsed: SyntaxTree, computed: SyntaxNode): Boolean =
        computed.descendants().any { nav ->
            nav.type() == "navigation_suffix" && nav.children().any { id ->
                id.type() == "simple_identifier" &&
                    (parsed.textOf(id).trim() == "wtfEvtaVoSource" ||
                        parsed.textOf(id).trim() == "__wtfEvtaVoSource")
            }
        }

    /**
     * Only direct children of the root are examined. Any simple identifier reading SwiftUI inside
     * an import declaration counts.
     */
    private fun hasSwiftUiImport(parsed: SyntaxTree): Boolean =
        parsed.rootNode().children().any { child ->
            child.type() == "import_declaration" &&
                child.descendants().any { it.type() == "simple_identifier" && parsed.textOf(it).trim() == "SwiftUI" }
        }

    // -- injectability ------------------------------------------------------

    private fun isInjectable(node: SyntaxNode, sourceLen: Int): Boolean {
        // Boundary types are rejected because a method call appended after them would bind only to
        // a trailing part, such as the last operand of an infix or ternary expression, or would
        // not be valid syntax.
        if (node.type() in boundaryNodeTypes || node.isMissing()) return false
        // The node needs a line of at least 1 and a non-empty byte range ending within the source,
        // which keeps the insertion offset in bounds.
        if (node.startLine() < 1 || node.endByte() <= node.startByte() || node.endByte() > sourceLen) return false
        // For a control transfer such as return, the returned expression must itself pass the
        // boundary check. A bare return is rejected.
        if (node.type() == "control_transfer_statement") {
            val inner = node.firstNamedChild()
            if (inner == null || inner.type() in boundaryNodeTypes || inner.isMissing()) return false
        }
        if (node.descendants().any { it.type() == "ERROR" || it.isMissing() }) return false
        return true
    }

    /**
     * These are node types whose end is not a safe place to attach a chained modifier call.
     */
    private val boundaryNodeTypes = setOf(
        "if_statement", "switch_statement", "for_statement",
        "while_statement", "repeat_while_statement", "guard_statement", "do_statement",
        "ternary_expression", "infix_expression",
        "property_declaration", "function_declaration",
        "class_declaration", "struct_declaration", "typealias_declaration",
        "ERROR",
    )

    // -- prelude ------------------------------------------------------------

    private val swiftPrelude: String = """#if DEBUG && targetEnvironment(simulator)
import Darwin
fileprivate typealias __WtfEvtaVoRegisterFn = @convention(c) (UnsafePointer<CChar>, UnsafePointer<CChar>, Int32, UnsafePointer<CChar>, Double, Double, Double, Double) -> Void
fileprivate enum __WtfEvtaVoBridge {
  static let registerFrame: __WtfEvtaVoRegisterFn? = {
    guard let sym = dlsym(UnsafeMutableRawPointer(bitPattern: -2), "wtf_evtavo_register_frame") else { return nil }
    return unsafeBitCast(sym, to: __WtfEvtaVoRegisterFn.self)
  }()
  static func report(id: String, file: String, line: Int, symbol: String, rect: CGRect) {
    guard let fn = registerFrame else { return }
    id.withCString { i in file.withCString { f in symbol.withCString { s in
      fn(i, f, Int32(line), s, Double(rect.origin.x), Double(rect.origin.y), Double(rect.size.width), Double(rect.size.height))
    } } }
  }
}
fileprivate struct __WtfRectKey: Equatable {
  let x: Double; let y: Double; let w: Double; let h: Double
  init(_ r: CGRect) { x = Double(r.origin.x); y = Double(r.origin.y); w = Double(r.size.width); h = Double(r.size.height) }
}
fileprivate struct __WtfEvtaVoModifier: SwiftUI.ViewModifier {
  let file: String; let line: Int; let symbol: String
  @SwiftUI.State private var id = UUID().uuidString
  func body(content: Content) -> some SwiftUI.View {
    content.background(SwiftUI.GeometryReader { proxy in
      let frame = proxy.frame(in: .global)
      SwiftUI.Color.clear
        .onAppear { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: frame) }
        .task(id: __WtfRectKey(frame)) { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: frame) }
        .onDisappear { __WtfEvtaVoBridge.report(id: id, file: file, line: line, symbol: symbol, rect: .zero) }
    })
  }
}
fileprivate extension SwiftUI.View {
  func __wtfEvtaVoSource(_ file: String, _ line: Int, _ symbol: String) -> some SwiftUI.View {
    modifier(__WtfEvtaVoModifier(file: file, line: line, symbol: symbol))
  }
}
#else
fileprivate extension SwiftUI.View {
  @inline(__always) func __wtfEvtaVoSource(_ file: String, _ line: Int, _ symbol: String) -> Self { self }
}
#endif
"""

    // -- helpers ------------------------------------------------------------

    private fun escapeForSwift(value: String): String {
        // This escapes quote, backslash, newline, CR, tab and NUL so the path and view name stay
        // valid Swift string literals. For example, C:\dir becomes C:\\dir.
        val out = StringBuilder(value.length + 8)
        for (ch in value) when (ch) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\u0000' -> out.append("\\0")
            else -> out.append(ch)
        }
        return out.toString()
    }

    private fun isTypeIdentifier(n: SyntaxNode): Boolean =
        n.type() == "type_identifier" && !n.isMissing()

    /**
     * The text is trimmed so that whitespace around a node does not defeat the comparison with
     * View.
     */
    private fun nodeText(parsed: SyntaxTree, n: SyntaxNode): String =
        parsed.textOf(n).trim()
}
