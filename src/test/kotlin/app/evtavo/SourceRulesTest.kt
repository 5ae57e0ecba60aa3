/*
 * Checks three source tools: EnclosingResolver, which finds the innermost function or type around
 * a line; SwiftSourceInjector, which appends a source-tagging call to SwiftUI View bodies and a
 * prelude at the end of the file; and SwiftWorkspaceLocator, which picks a Swift file and line for
 * a hint, key or labels. The `enclosing` and `locate` helpers reduce each result to a triple, and
 * `swift` writes fixtures under `root`. The locator tests add files step by step, so each
 * assertion sees every file written before it in the same test.
 */
package app.evtavo

import com.altatix.evtavo.ios.SwiftWorkspaceLocator
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The source rules under focus, Swift events and the simctl environment. */
class SourceRulesTest {
    /**
     * JUnit gives each test a new root, so fixture files do not carry over between tests.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Lines are 1-based, and the result is the symbol with its start and end line, or null.
     */
    private fun enclosing(path: String, text: String, line: Int) =
        EnclosingResolver.default.findEnclosing(path, text, line)?.let { Triple(it.symbol, it.startLine, it.endLine) }

    @Test
    fun `the innermost function or class in Kotlin, Java, TSX and Swift`() {
        val kotlin = "class Outer {\n    fun inner() {\n        println(1)\n    }\n}\n"
        assertEquals(Triple("inner", 2, 4), enclosing("src/Outer.kt", kotlin, 3))
        assertEquals(Triple("Outer", 1, 5), enclosing("src\\Outer.kt", kotlin, 5))
        assertEquals(Triple("run", 2, 4), enclosing("A.java", "class A {\n  void run() {\n    int x = 1;\n  }\n}\n", 3))
        val tsx = "function Page() {\n  return <Card/>\n}\nexport const Card = (() => <div/>)\nconst Memo = memo(() => null)\nconst data = load()\n"
        assertEquals(Triple("Page", 1, 3), enclosing("Page.tsx", tsx, 2))
        // The arrow function inside the parentheses makes Card a component.
        assertEquals(Triple("Card", 4, 4), enclosing("Page.tsx", tsx, 4))
        // An arrow function passed to memo also counts.
        assertEquals(Triple("Memo", 5, 5), enclosing("Page.tsx", tsx, 5))
        // A const with no function in it has no enclosing.
        assertNull(enclosing("Page.tsx", tsx, 6))
        // A type assertion steps past its type into the wrapped arrow function.
        assertEquals(Triple("Legacy", 1, 1), enclosing("legacy.ts", "const Legacy = <any>(() => null)\n", 1))
        val swift = "struct Row: View {\n  var body: some View {\n    Text(\"x\")\n  }\n  func tap() {\n    print(1)\n  }\n}\n"
        assertEquals(Triple("tap", 5, 7), enclosing("Row.swift", swift, 6))
        assertEquals(Triple("Row", 1, 8), enclosing("Row.swift", swift, 3))
    }

    @Test
    fun `no enclosing for other languages, blank text or a line below 1`() {
        assertNull(enclosing("a.py", "def f():\n    pass\n", 1))
        assertNull(enclosing("A.kt", " \n", 1))
        assertNull(enclosing("A.kt", "fun a() {}\n", 0))
    }

    private val view = "import SwiftUI\n\nstruct Row: View {\n  let name = \"é\"\n  var body: some View {\n    Text(name)\n      .bold()\n  }\n}\n"

    @Test
    fun `instrument chains the source call onto a View body and appends the prelude`() {
        val out = SwiftSourceInjector.instrument(view, "Views/Row\".swift")!!
        assertTrue(out.contains("    Text(name)\n      .bold().__wtfEvtaVoSource(\"Views/Row\\\".swift\", 6, \"Row\")\n  }"))
        assertTrue(out.endsWith("#endif\n"))
        // The prelude is wrapped in this #if block and closes the file with #endif.
        assertTrue(out.contains("\n#if DEBUG && targetEnvironment(simulator)\n"))
        // Running it again finds the call already there.
        assertNull(SwiftSourceInjector.instrument(out, "Views/Row.swift"))
    }

    @Test
    fun `instrument leaves alone what it can't tag safely`() {
        // Each case returns null: no SwiftUI import, a class instead of a struct, no View
        // conformance, a ternary body, a body that has statements, and unbalanced parentheses.
        assertNull(SwiftSourceInjector.instrument(view.replace("import SwiftUI", "import UIKit"), "Row.swift"))
        assertNull(SwiftSourceInjector.instrument(view.replace("struct Row: View", "class Row: View"), "Row.swift"))
        assertNull(SwiftSourceInjector.instrument(view.replace(": View", ": Equatable"), "Row.swift"))
        assertNull(SwiftSourceInjector.instrument(view.replace("Text(name)", "flag ? Text(name) : Text(\"\")"), "Row.swift"))
        assertNull(SwiftSourceInjector.instrument(view.replace("Text(name)", "let t = Text(name)\n    t"), "Row.swift"))
        assertNull(SwiftSourceInjector.instrument(view.replace("Text(name)", "Text(name"), "Row.swift"))
        // A nested View gets its own site, qualified View names count.
        val nested = "import SwiftUI\nstruct A: SwiftUI.View {\n  var body: some View { B() }\n  struct B: View {\n    var body: some View { Text(\"b\") }\n  }\n}\n"
        val out = SwiftSourceInjector.instrument(nested, "A.swift")!!
        assertTrue(out.contains("B().__wtfEvtaVoSource(\"A.swift\", 3, \"A\")"))
        assertTrue(out.contains("Text(\"b\").__wtfEvtaVoSource(\"A.swift\", 5, \"B\")"))
    }

    /**
     * Creates the parent folders, then writes the file.
     */
    private fun swift(relative: String, text: String) =
        root.resolve(relative).also { it.parent.createDirectories(); it.writeText(text) }

    /**
     * Only the keys, the hint, the labels and the preferred path are varied; the other arguments
     * stay null or empty.
     */
    private fun locate(
        keys: List<String> = emptyList(),
        hint: String? = null,
        labels: List<String> = emptyList(),
        preferred: String? = null,
    ) = SwiftWorkspaceLocator.resolveFrame(root, keys, hint, null, null, emptyList(), emptyList(), labels, preferred)
        ?.let { Triple(it.frame.file, it.frame.line, it.confidence) }

    @Test
    fun `locator ranks exact over fuzzy, app code over tests, and labels and the preferred path on ties`() {
        swift("App/Fuzzy.swift", "struct Fuzzy {\n  let t = \"Save draft now\"\n}\n")
        swift("App/Exact.swift", "struct Exact {\n\n  let t = \"Save draft\"\n}\n")
        swift("AppTests/ExactTests.swift", "struct ExactTests {\n  let t = \"Save draft\"\n}\n")
        assertEquals(Triple("App/Exact.swift", 3, "exact"), locate(hint = "Save draft"))
        swift("App/Other.swift", "struct Other {\n  let t = \"Save draft\"\n  let u = \"Cancel\"\n}\n")
        // Other and Exact both match exactly; the label "Cancel", found only in Other, breaks the
        // tie.
        assertEquals(Triple("App/Other.swift", 2, "exact"), locate(hint = "Save draft", labels = listOf("Cancel")))
        swift("Lib/Same.swift", "struct Same {\n  let t = \"Save draft\"\n}\n")
        // When Lib/Same.swift ties on the exact match, the preferred path selects it.
        assertEquals("Lib/Same.swift", locate(hint = "Save draft", preferred = "Lib/Same.swift")!!.first)
        // A comma-joined hint is retried part by part, skipping generic UI words.
        assertEquals(Triple("App/Other.swift", 3, "exact"), locate(hint = "button, Cancel"))
    }

    @Test
    fun `locator falls back to the decl, low for an entry point`() {
        swift("App/SettingsView.swift", "struct SettingsView {\n  var body: Int {\n    1\n  }\n}\n")
        swift("App/NotesApp.swift", "struct NotesApp {\n  var body: Int { 1 }\n}\n")
        // With no hint, the last part of the key names the struct. The reported line is 2, the
        // body's line, not the declaration's.
        assertEquals(Triple("App/SettingsView.swift", 2, "high"), locate(keys = listOf("Mod.SettingsView")))
        // The same fallback for NotesApp is rated low.
        assertEquals(Triple("App/NotesApp.swift", 2, "low"), locate(keys = listOf("NotesApp")))
        // Labels alone, with no hint or keys, find nothing.
        assertNull(locate(labels = listOf("Settings")))
        // The generic <T> is removed and the dotted suffixes are listed from longest to shortest.
        assertEquals(listOf("File.AppState.handle", "AppState.handle", "handle"), SwiftWorkspaceLocator.qualifiedSuffixes("File.AppState.handle<T>"))
    }
}
