package com.altatix.evtavo.ios

import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText
import app.evtavo.SourceParser
import app.evtavo.SyntaxNode
import app.evtavo.SyntaxTree

/**
 * Resolves a logical Swift frame to a workspace file and line.
 *
 *   - findFile: locates a file by name.
 *   - resolveFrame: upgrades symbolized names and string hints to a file/line with a
 *     confidence of "exact", "high" or "low".
 *
 * Both take the workspace root explicitly; a null root yields null.
 *
 * Works on the Swift syntax tree from the source parser rather than scanning line text.
 *
 * Index cache: keyed by the normalized root to avoid reparsing the entire workspace per
 * query. Files are reparsed only when their last-modified time changes.
 */
internal object SwiftWorkspaceLocator {

    // Limits that keep large workspaces responsive: how many files are read per project and
    // how large a single file may be.
    internal const val MAX_SWIFT_FILES_PER_PROJECT = 4_000
    /**
     * 2 MiB, which is 2,097,152 bytes.
     */
    private const val MAX_SWIFT_FILE_BYTES = 2L * 1024 * 1024

    private val skipDirNames = setOf(
        ".git", ".build", ".swiftpm", "DerivedData", "Pods", "Carthage", "node_modules",
        "build", "dist", "vendor", ".gradle", "target",
    )

    // Generic UI words that are never used as a search key on their own (e.g. "button"
    // appears everywhere).
    private val uiKeywords = setOf(
        "button", "tab", "heading", "selected", "image", "text field", "switch", "toggle",
    )

    /**
     * Finds a file by name: a file directly under the root first, else the matching .swift
     * file with the shortest relative path, else null.
     */
    fun findFile(rootDir: Path?, name: String): String? {
        val root = rootDir ?: return null
        // A name with no separator can only resolve to an entry directly under the root.
        if (name.isBlank() || '/' in name || '\\' in name || '\u0000' in name) return null
        if (!Files.isDirectory(root)) return null
        val canonicalRoot = root.toAbsolutePath().normalize()
        // A hit here returns the name itself, which is also its path relative to the root.
        if (Files.isRegularFile(canonicalRoot.resolve(name))) return name
        val candidates = ArrayList<String>(2)
        walkSwiftFiles(canonicalRoot) { file, rel ->
            if (file.fileName.toString() == name) candidates.add(rel)
        }
        // The shortest relative path wins, and ties go to the file walked first.
        return candidates.minByOrNull { it.length }
    }

    /**
     * Upgrades symbolized names and string hints to a real file/line. Priority:
     * qualified/symbol literal match → decl literal or body line → string hint →
     * string candidates → long keys → decl fallback → null.
     */
    fun resolveFrame(
        rootDir: Path?,
        resolveKeys: List<String>,
        stringHint: String?,
        symbol: String?,
        qualified: String?,
        stringCandidates: List<String>,
        longKeys: List<String>,
        uiLabels: List<String>,
        pathSuffix: String?,
    ): SwiftResolveResult? {
        val root = rootDir ?: return null
        if (!Files.isDirectory(root)) return null
        // uiLabels and pathSuffix only rank results. On their own they never start a search.
        if (resolveKeys.isEmpty() && stringHint.isNullOrBlank() && symbol.isNullOrBlank() &&
            qualified.isNullOrBlank() && stringCandidates.isEmpty() && longKeys.isEmpty()
        ) return null

        val canonicalRoot = root.toAbsolutePath().normalize()
        val files = listSwiftFiles(canonicalRoot)
        if (files.isEmpty()) return null

        // Trim each signal once up front and drop values that are too short, too long or
        // contain NUL.
        val q = qualified?.trim()?.takeIf { it.length in 2..120 && '\u0000' !in it }
        val sym = symbol?.trim()?.takeIf { it.length in 2..120 && '\u0000' !in it }
        val strHint = stringHint?.trim()?.takeIf { it.length in 2..120 && '\u0000' !in it }
        val candList = stringCandidates.mapNotNull { c -> c.trim().takeIf { it.length in 2..64 && '\u0000' !in it } }
        val longList = longKeys.mapNotNull { k -> k.trim().takeIf { it.length in 2..80 && '\u0000' !in it } }
        val labels = uiLabels.mapNotNull { l -> l.trim().takeIf { it.length in 2..64 && '\u0000' !in it } }

        // 0. Fully/suffix-qualified symbol signals are tried first, before broad decl matches.
        if (q != null) {
            searchFrames(files, q, labels, resolveKeys, preferredPath = pathSuffix)
                ?.let { return SwiftResolveResult(it, "exact") }
        }
        if (sym != null) {
            searchFrames(files, sym, labels, resolveKeys, preferredPath = pathSuffix)
                ?.let { return SwiftResolveResult(it, "exact") }
        }

        // 1. If the resolve keys match a decl, prefer a literal inside it, else its body line.
        val declForFallback = findDecl(files, resolveKeys)
        if (declForFallback != null) {
            // If the hint text is an actual Swift string literal, a text-node literal inside the
            // decl gives an exact line.
            val decl = declForFallback
            val file = files.firstOrNull { it.relPath == decl.file }
            val litLine = strHint?.let { h ->
                file?.let { res -> findLiteralInRange(res.literals, decl.startLine, decl.endLine, h) }
            }
            if (litLine != null) {
                return SwiftResolveResult(
                    SymbolizedFrame(decl.name, decl.file, litLine.coerceAtLeast(1)),
                    "exact",
                )
            }
            // When any string signal exists, the decl's body line is held back so steps 2 and 3
            // can find a literal first. The decl is still used in step 4.
            val structuredHint =
                strHint != null || candList.isNotEmpty() || longList.isNotEmpty()
            // Entry-point decls are also held back here and only come back as "low" in step 4.
            if (!structuredHint && !isEntryPointName(decl.name)) {
                return SwiftResolveResult(
                    SymbolizedFrame(decl.name, decl.file, (decl.bodyLine ?: decl.startLine).coerceAtLeast(1)),
                    "high",
                )
            }
        }

        // 2. A string hint or string candidate beats broad longKeys.
        if (strHint != null) {
            // findFrame also retries comma- or newline-separated parts. String candidates below
            // are matched exactly only, with no split retry.
            findFrame(files, strHint, labels, resolveKeys, preferredPath = pathSuffix)
                ?.let { return SwiftResolveResult(it, "exact") }
        }
        for (cand in candList) {
            // fromStringList turns off fuzzy matching, so a candidate only matches a literal with
            // the same text.
            searchFrames(files, cand, labels, resolveKeys, preferredPath = pathSuffix, fromStringList = true)
                ?.let { return SwiftResolveResult(it, "exact") }
        }

        // 3. longKeys → Swift decl / UI literal match.
        for (lk in longList) {
            findFrame(files, lk, labels, resolveKeys, preferredPath = pathSuffix)
                ?.let { return SwiftResolveResult(it, "high") }
        }

        // 4. Fall back to the decl itself: high unless it is an entry-point type.
        if (declForFallback != null) {
            return if (isEntryPointName(declForFallback.name)) {
                SwiftResolveResult(
                    SymbolizedFrame(
                        declForFallback.name,
                        declForFallback.file,
                        (declForFallback.bodyLine ?: declForFallback.startLine).coerceAtLeast(1),
                    ),
                    "low",
                )
            } else {
                SwiftResolveResult(
                    SymbolizedFrame(
                        declForFallback.name,
                        declForFallback.file,
                        (declForFallback.bodyLine ?: declForFallback.startLine).coerceAtLeast(1),
                    ),
                    "high",
                )
            }
        }
        return null
    }

    /**
     * Splits a dotted identifier into suffix-qualified forms: `Mod.AppState` →
     * ["Mod.AppState", "AppState"], `File.AppState.handle` → ["File.AppState.handle",
     * "AppState.handle", "handle"]. Generic args are stripped and blank segments ignored.
     * Used to translate a symbolized qualified name into a decl-search key.
     */
    fun qualifiedSuffixes(value: String): List<String> {
        val trimmed = value.trim()
        if (trimmed.isEmpty() || '\u0000' in trimmed) return emptyList()
        // Everything from the first '<' onward is dropped. For example, "A<B>.c" becomes "A", not
        // "A.c".
        val name = trimmed.substringBefore('<').trim()
        if (name.isEmpty()) return emptyList()
        val parts = name.split('.').map { it.trim() }.filter { it.isNotEmpty() }
        // The longest form comes first. "Mod.AppState" gives ["Mod.AppState", "AppState"].
        // distinct() collapses repeats, so "A.A" gives ["A.A", "A"].
        return parts.indices.map { parts.subList(it, parts.size).joinToString(".") }.distinct()
    }

    /**
     * Finds a decl matching one of the symbolized candidate names (qualified first, leaf second).
     * Non-test decls are searched unless there are none; a non-entry decl with a body wins.
     */
    private fun findDecl(files: List<CachedFile>, symbolNames: List<String>): SwiftDecl? {
        if (symbolNames.isEmpty()) return null
        val nonTestDecls = files.filter { !it.isTest }.flatMap { it.decls }
        // Test decls are searched only when no non-test file has any decl.
        val searchDecls = nonTestDecls.ifEmpty { files.flatMap { it.decls } }
        val declsByQualified = searchDecls.groupBy { it.qualifiedName }
        val declsByName = searchDecls.groupBy { it.name }
        var firstNonEntryMatch: SwiftDecl? = null
        var firstEntryMatch: SwiftDecl? = null
        for (sym in symbolNames) {
            for (key in qualifiedSuffixes(sym)) {
                // For each key, a qualified-name match is tried before a leaf-name match. Among
                // equal names, the first decl in file-list order is used.
                val decl = declsByQualified[key]?.firstOrNull() ?: declsByName[key]?.firstOrNull() ?: continue
                if (isEntryPointName(decl.name)) {
                    if (firstEntryMatch == null) firstEntryMatch = decl
                } else {
                    // This is the earliest possible return: the first non-entry decl with a body,
                    // in symbolNames order and longest suffix first.
                    if (decl.bodyLine != null) return decl
                    if (firstNonEntryMatch == null) firstNonEntryMatch = decl
                }
            }
        }
        // A non-entry decl without a body still beats any entry-point decl.
        return firstNonEntryMatch ?: firstEntryMatch
    }

    /**
     * Searches for the literal text; if nothing matches, retries each comma/newline-separated
     * part that is not a generic UI word.
     */
    private fun findFrame(
        files: List<CachedFile>,
        text: String,
        uiLabels: List<String>,
        preferDeclKeys: List<String>,
        preferredPath: String?,
    ): SymbolizedFrame? {
        val direct = searchFrames(files, text, uiLabels, preferDeclKeys, preferredPath)
        if (direct != null) return direct
        // The text may be a comma- or newline-joined list; try each segment before giving up,
        // skipping generic UI-primitive words.
        for (part in text.split(',', '\n')) {
            val p = part.trim()
            // Parts of length 2..80 are kept, and bare UI words such as "button" are skipped.
            if (p.length < 2 || p.length > 80 || p.lowercase() in uiKeywords) continue
            // A part equal to the whole text was already searched above.
            if (!p.equals(text, ignoreCase = true)) {
                searchFrames(files, p, uiLabels, preferDeclKeys, preferredPath)?.let { return it }
            }
        }
        return null
    }

    /**
     * Picks the most likely workspace file/line for a Swift literal by scoring every file that
     * contains it, and names the frame after the innermost decl around the literal.
     */
    private fun searchFrames(
        files: List<CachedFile>,
        text: String,
        uiLabels: List<String>,
        preferDeclKeys: List<String>,
        preferredPath: String?,
        fromStringList: Boolean = false,
    ): SymbolizedFrame? {
        var best: SymbolizedFrame? = null
        // With MIN_VALUE, the first file with a hit always becomes the current best.
        var bestScore = Int.MIN_VALUE
        // A path with no '/' gives no directory, so files at the root get no directory bonus.
        val preferredDir = preferredPath?.substringBeforeLast('/', "")?.takeIf { it.isNotEmpty() }
        val preferKeySet = preferDeclKeys.flatMap { qualifiedSuffixes(it) }.toSet()
        for (file in files) {
            // Literal hit: exact always; a fuzzy mutual contains only when not searching a
            // string candidate and the text has at least 4 characters.
            val exact = file.literals.firstOrNull { it.text.equals(text, ignoreCase = true) }
            // Fuzzy matching needs at least 4 characters on both sides. Otherwise, short words
            // would match almost every file.
            val fuzzy = if (fromStringList || exact != null || text.length < 4) null else
                file.literals.firstOrNull { s ->
                    s.text.length >= 4 && (text.contains(s.text, ignoreCase = true) ||
                        s.text.contains(text, ignoreCase = true))
                }
            val inFile = exact ?: fuzzy ?: continue
            var score = 0
            // Without label bonuses, a test file (at most 400+80+120+180 = 780) never outranks a
            // non-test file (at least 1000). Each matching label adds 150, so two labels can
            // change this.
            if (!file.isTest) score += 1000
            if (exact != null) score += 400      // exact string beats fuzzy
            if (file.decls.any { it.bodyLine != null }) score += 80
            if (file.decls.any { it.name in preferKeySet || it.qualifiedName in preferKeySet }) score += 120
            // Prefer the recovered path, then its directory; a bonus, not a filter. Either may be a
            // trailing suffix of the workspace-relative path.
            if (preferredPath != null && "/${file.relPath}".endsWith("/$preferredPath")) score += 180
            else if (preferredDir != null && "/${file.relPath}".contains("/$preferredDir/")) score += 90
            // Disambiguate by surrounding UI labels: a file whose literals also contain the
            // event's other labels ranks higher.
            if (uiLabels.isNotEmpty()) {
                // Labels must equal a whole literal, ignoring case. Partial matches don't count
                // here.
                val lits = file.literals.map { it.text.lowercase() }.toSet()
                for (label in uiLabels) if (label.lowercase() in lits) score += 150
            }
            // The comparison is strict, so a tie keeps the earlier file.
            if (score > bestScore) {
                bestScore = score
                // The innermost decl is the one with the smallest line span that contains the
                // literal.
                val decl = file.decls
                    .filter { inFile.line in it.startLine..it.endLine }
                    .minByOrNull { it.endLine - it.startLine }
                // When no decl encloses the literal, the file's first decl is used, then the
                // file's base name.
                val name = decl?.name ?: file.decls.firstOrNull()?.name
                ?: file.relPath.substringAfterLast('/').removeSuffix(".swift")
                best = SymbolizedFrame(name, file.relPath, inFile.line)
            }
        }
        return best
    }

    /** Finds the line of a literal within [start]..[end] matching the text (exact → mutual contains). */
    private fun findLiteralInRange(
        literals: List<SwiftStringLiteral>,
        start: Int,
        end: Int,
        text: String,
    ): Int? {
        var best: Int? = null
        for (literal in literals) {
            if (literal.line !in start..end) continue
            // An exact match returns at once. Otherwise, the first mutual-contains match in the
            // range is kept.
            if (literal.text.equals(text, ignoreCase = true)) return literal.line
            // This requires 3 characters, one fewer than the fuzzy rule in searchFrames.
            if (best == null && literal.text.length >= 3 &&
                (text.contains(literal.text, ignoreCase = true) || literal.text.contains(text, ignoreCase = true))
            ) {
                best = literal.line
            }
        }
        return best
    }

    /**
     * True for blank names, mangled `_Tt` names and names with an app/root-view segment: such a
     * frame means the app booted rather than a specific component.
     */
    fun isEntryPointName(name: String): Boolean {
        val trimmed = name.trim()
        // Names starting with `_Tt` count as entry points before any splitting.
        if (trimmed.isEmpty() || trimmed.startsWith("_Tt")) return true
        val parts = trimmed.split('.', ' ', '(', ')', ':', '<', '>').filter { it.isNotEmpty() }
        return parts.any {
            // These are suffix and whole-segment checks. "MyApp.init" is an entry point, while
            // "SettingsView.body" is not.
            it.endsWith("App") || it.endsWith("AppState") || it == "RootView" ||
                it == "ContentView" || it == "MainView" || it == "AppRootView" || it.startsWith("_Tt")
        }
    }

    /** Files whose symbolized frame means "the app booted", not a specific user-visible component. */
    fun isAppEntryFile(relPath: String): Boolean {
        // Both '/' and '\\' are stripped, so Windows-style paths also work.
        val base = relPath.substringAfterLast('/')
            .substringAfterLast('\\')
            .removeSuffix(".swift")
        return base == "AppState" || base == "RootView" || base == "ContentView" ||
            base == "MainView" || base.endsWith("App")
    }

    private fun isTestPath(relPath: String): Boolean {
        val parts = relPath.split('/')
        // A path counts as a test path when any segment ends in "Tests" or is "tests" in any case,
        // or when the file name ends in Tests.swift or Test.swift.
        return parts.any { it.endsWith("Tests") || it.endsWith("UITests") || it.equals("Tests", ignoreCase = true) } ||
            relPath.endsWith("Tests.swift") || relPath.endsWith("Test.swift")
    }

    // ── Index & cache ──────────────────────────────────────────────────────────

    private data class WorkspaceIndex(
        val root: Path,
        val files: ConcurrentHashMap<Path, CachedFile> = ConcurrentHashMap(),
    )

    private data class CachedFile(
        val lastModifiedMs: Long,
        val relPath: String,
        val isTest: Boolean,
        val decls: List<SwiftDecl>,
        val literals: List<SwiftStringLiteral>,
    )

    private data class SwiftDecl(
        val name: String,
        val qualifiedName: String,
        val file: String,
        val startLine: Int,
        val endLine: Int,
        val bodyLine: Int?,
    )

    private data class SwiftStringLiteral(val text: String, val line: Int)

    // rootDir → index.
    private val indexCache = ConcurrentHashMap<Path, WorkspaceIndex>()

    // Index = a map of parsed files (lastModified, decls, literals), keyed by path. A cache
    // lookup compares lastModified to detect changes → only changed files are reparsed.

    /** Returns the current .swift file list together with index entries (always up-to-date). */
    private fun listSwiftFiles(root: Path): List<CachedFile> {
        /**
         * Each normalized root has its own index. The entry is created on first use and reused
         * afterwards.
         */
        val index = indexCache.computeIfAbsent(root) { WorkspaceIndex(it) }
        val currentFiles = HashSet<Path>()
        walkSwiftFiles(root) { file, rel ->
            currentFiles.add(file)
            // An unreadable modification time becomes 0. A file that always fails this way is
            // parsed once and then never reparsed, because 0 keeps matching the cached value.
            val mtime = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(0L)
            val prev = index.files[file]
            // Reparse only new files and files whose modification time changed.
            if (prev == null || prev.lastModifiedMs != mtime) {
                index.files[file] = loadFile(file, rel, mtime)
            }
        }
        // Drop entries for removed/renamed files. Retain only the files walked this pass.
        index.files.keys.retainAll(currentFiles)
        /**
         * This returns a copy of the map values, so later index updates don't change the returned
         * list. Its order follows the hash map, not the walk.
         */
        return index.files.values.toList()
    }

    private fun loadFile(path: Path, relPath: String, lastModified: Long): CachedFile {
        val isTest = isTestPath(relPath)
        // A size that can't be read counts as Long.MAX_VALUE, so the file is cached as too large.
        val size = runCatching { Files.size(path) }.getOrDefault(Long.MAX_VALUE)
        // Empty and oversized files are still cached, with no decls or literals, so they are not
        // retried until their modification time changes.
        if (size <= 0L || size > MAX_SWIFT_FILE_BYTES) {
            return CachedFile(lastModified, relPath, isTest, emptyList(), emptyList())
        }
        val source = runCatching { path.readText() }.getOrNull()
            ?: return CachedFile(lastModified, relPath, isTest, emptyList(), emptyList())
        // Skip blank or NUL-containing sources so they never reach the parser.
        if (source.isBlank() || '\u0000' in source) {
            return CachedFile(lastModified, relPath, isTest, emptyList(), emptyList())
        }
        // Parse with the source parser and walk the syntax tree; a file that fails to parse
        // is indexed without decls or literals.
        val tree = runCatching { SourceParser.parse(Language.SWIFT.id, source) }.getOrNull()
            ?: return CachedFile(lastModified, relPath, isTest, emptyList(), emptyList())
        val decls = mutableListOf<SwiftDecl>()
        val literals = mutableListOf<SwiftStringLiteral>()
        collectFromAst(tree, tree.rootNode(), relPath, null, decls, literals)
        return CachedFile(lastModified, relPath, isTest, decls, literals)
    }

    /** Walks the AST collecting type decls (with body line) and UI string-literal lines. */
    private fun collectFromAst(
        tree: SyntaxTree,
        node: SyntaxNode,
        relPath: String,
        enclosing: String?,
        decls: MutableList<SwiftDecl>,
        literals: MutableList<SwiftStringLiteral>,
    ) {
        // A decl's name is its `name` child, else its first type_identifier child; missing
        // (placeholder) nodes are skipped in both cases.
        var childEnclosing = enclosing
        // Only class and struct declaration nodes are recorded as decls.
        if (node.type() == "class_declaration" || node.type() == "struct_declaration") {
            if (!node.isMissing()) {
                val nameNode = node.childByField("name")?.takeIf { !it.isMissing() }
                    ?: node.children().firstOrNull { !it.isMissing() && it.type() == "type_identifier" }
                val name = nameNode?.let { tree.textOf(it).trim() }.orEmpty()
                if (name.isNotEmpty() && node.startLine() >= 1 && node.endLine() >= node.startLine()) {
                    // Qualified names follow the nesting of recorded decls, for example
                    // "Outer.Inner".
                    val qualified = if (enclosing == null) name else "$enclosing.$name"
                    val bodyLine = findBodyLine(tree, node)
                    decls.add(SwiftDecl(name, qualified, relPath, node.startLine(), node.endLine(), bodyLine))
                    // An unnamed or malformed decl leaves the enclosing name unchanged for its
                    // children.
                    childEnclosing = qualified
                }
            }
        } else if (node.type() == "line_string_literal" && node.startLine() >= 1) {
            // UI text: a line_string_literal whose text-node (line_str_text) content is the
            // source literal.
            val text = node.children()
                .filter { it.type() == "line_str_text" && !it.isMissing() }
                .joinToString("") { tree.textOf(it) }.trim()
            // Only line_str_text children are joined, so interpolated parts are left out of the
            // stored text. The 2..120 range matches the limits applied to the hints.
            if (text.length in 2..120) literals.add(SwiftStringLiteral(text, node.startLine()))
        }
        for (c in node.children()) collectFromAst(tree, c, relPath, childEnclosing, decls, literals)
    }

    /**
     * The line of the `body` property declared directly in this type's class_body (the SwiftUI
     * view anchor), or null if there is none.
     */
    private fun findBodyLine(tree: SyntaxTree, node: SyntaxNode): Int? {
        // Only properties declared directly in the type's class_body are checked. A `body` inside
        // a nested type does not count.
        val body = node.children().firstOrNull { it.type() == "class_body" } ?: return null
        for (c in body.children()) {
            if (c.type() != "property_declaration") continue
            val pm = c.children().firstOrNull { it.type() == "pattern" } ?: continue
            // The first simple_identifier inside the property's pattern is the property name.
            val nameNode = pm.descendants().firstOrNull { it.type() == "simple_identifier" && !it.isMissing() }
            val name = nameNode?.let { tree.textOf(it).trim() }.orEmpty()
            if (name != "body" || c.startLine() < 1) continue  // anchor only the `body` property
            return c.startLine()
        }
        return null
    }

    private fun walkSwiftFiles(root: Path, onFile: (Path, String) -> Unit) {
        var fileCount = 0
        // Any exception from the walk or from onFile is swallowed here, and files already reported
        // before the failure are kept.
        runCatching {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val name = dir.fileName?.toString()
                    return if (
                        dir != root &&
                        name in skipDirNames
                    ) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The cap is checked before the extension test, so the walk stops at the first
                    // file of any kind visited after 4,000 .swift files. Files beyond the cap are
                    // then dropped from the index by the retainAll in listSwiftFiles.
                    if (fileCount >= MAX_SWIFT_FILES_PER_PROJECT) return FileVisitResult.TERMINATE
                    val fileName = file.fileName ?: return FileVisitResult.CONTINUE
                    val name = fileName.toString()
                    if (attrs.isRegularFile && name.endsWith(".swift", ignoreCase = true)) {
                        fileCount++
                        val rel = root.relativize(file).toString().replace('\\', '/')
                        onFile(file, rel)
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    // Skip unreadable files/dirs rather than aborting the whole walk.
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }
}
