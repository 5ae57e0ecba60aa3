/*
 * Builds an LLVM virtual filesystem overlay that redirects a project's Swift sources to
 * instrumented copies, and an xcconfig that passes that overlay to simulator Swift builds.
 * writeOverlay walks the tree through walkSources and drops test-like paths with isTestPath. It
 * instruments each remaining file with SwiftSourceInjector, writes the copy under a cache
 * directory named from a hash of the root, and groups the original/copy pairs by parent directory.
 * A per-instance cache keyed by absolute path and modification time lets repeat calls reuse
 * copies, and it also remembers files that produced no copy.
 */
package com.altatix.evtavo.ios

import com.altatix.client.Json
import app.evtavo.SwiftSourceInjector
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

internal class SwiftUiVfsOverlay(
    private val cacheDir: Path,
) {

    /**
     * A null overlayFile records a negative result (empty, over 1 MiB, unreadable, or no injector
     * output), so such files are not re-read until their mtime changes.
     */
    private data class CachedTag(val mtimeMs: Long, val overlayFile: Path?)

    /**
     * Lives as long as this instance and is shared by all writeOverlay calls; the concurrent map
     * tolerates calls from several threads.
     */
    private val tagCache = ConcurrentHashMap<Path, CachedTag>()

    fun writeOverlay(root: Path?, extraXcconfig: String?): SwiftUiVfsOverlayResult? {
        if (root == null || !Files.isDirectory(root)) return null

        val absoluteRoot = root.toAbsolutePath().normalize()
        /**
         * Keeps 16 hex characters (64 bits) of the hash of the normalized root, so the same
         * project always maps to the same vfs directory.
         */
        val rootHash = sha256Hex(absoluteRoot.toString()).take(16)
        val vfsDir = cacheDir.resolve("vfs").resolve(rootHash)
        val filesRoot = vfsDir.resolve("files")

        /**
         * Insertion order follows the walk, so the JSON lists directories in the order they were
         * first reached.
         */
        val roots = LinkedHashMap<Path, MutableList<Pair<String, Path>>>()
        var tagged = 0

        walkSources(absoluteRoot) { absolutePath, relativePath ->
            if (isTestPath(relativePath)) return@walkSources
            // An unreadable mtime becomes 0, which still works as a cache key on later calls.
            val mtimeMs = runCatching { Files.getLastModifiedTime(absolutePath).toMillis() }.getOrDefault(0L)
            val cached = tagCache[absolutePath]
            // A cached copy is reused only if the mtime is unchanged and the copy file still
            // exists on disk.
            val overlayFile: Path? = if (cached != null && cached.mtimeMs == mtimeMs &&
                (cached.overlayFile == null || Files.isRegularFile(cached.overlayFile))
            ) {
                cached.overlayFile
            } else {
                val content = runCatching {
                    val size = Files.size(absolutePath)
                    // Skips files of 0 bytes or over 1,048,576 bytes without reading them.
                    if (size < 1 || size > 1_048_576) return@runCatching null
                    absolutePath.readText()
                }.getOrNull()
                val instrumented = content?.let { SwiftSourceInjector.instrument(it, relativePath) }
                val written: Path? = if (instrumented != null) {
                    val target = filesRoot.resolve(relativePath)
                    target.parent?.createDirectories()
                    target.writeText(instrumented)
                    target
                } else null
                // Stored even when nothing was written, so the negative result is cached as well.
                tagCache[absolutePath] = CachedTag(mtimeMs, written)
                written
            }
            if (overlayFile != null) {
                tagged++
                val parent = absolutePath.parent ?: return@walkSources
                roots.computeIfAbsent(parent) { mutableListOf() }
                    .add(absolutePath.fileName.toString() to overlayFile)
            }
        }

        /**
         * Nothing is written to vfsDir when no file was instrumented.
         */
        if (tagged == 0) return null

        vfsDir.createDirectories()
        /**
         * Each root entry names an original source directory, and each of its file entries points
         * at the instrumented copy through external-contents.
         */
        val overlay = mapOf(
            "version" to 0,
            "case-sensitive" to false,
            "roots" to roots.map { (dir, entries) ->
                mapOf(
                    "name" to dir.toAbsolutePath().toString(),
                    "type" to "directory",
                    "contents" to entries.map { (name, file) ->
                        mapOf(
                            "name" to name,
                            "type" to "file",
                            "external-contents" to file.toAbsolutePath().toString(),
                        )
                    },
                )
            },
        )
        val overlayJson = vfsDir.resolve("overlay.json")
        overlayJson.writeText(Json.mapper.writeValueAsString(overlay))

        val xcconfig = vfsDir.resolve("evtavo.xcconfig")
        val body = buildString {
            if (extraXcconfig != null) {
                val include = extraXcconfig.trim()
                // The include line is written only for non-blank, single-line values, with
                // embedded quotes escaped.
                if (include.isNotEmpty() && '\n' !in include && '\r' !in include) {
                    appendLine("#include? \"${include.replace("\"", "\\\"")}\"")
                }
            }
            // The flag applies only to simulator SDKs, and $(inherited) keeps the flags the
            // project already sets.
            append(
                "OTHER_SWIFT_FLAGS[sdk=iphonesimulator*] = \$(inherited) " +
                    "-vfsoverlay \"${overlayJson.toAbsolutePath().toString().replace("\"", "\\\"")}\"\n",
            )
        }
        xcconfig.writeText(body)

        return SwiftUiVfsOverlayResult(overlayJson, xcconfig, tagged)
    }

    companion object {
        // Directory names whose subtrees are skipped while walking sources.
        private val SKIP = setOf(
            ".git", ".build", ".swiftpm", "DerivedData", "Pods", "Carthage",
            "node_modules", "build", "dist", "vendor", ".gradle", "target",
        )
    }

    // True for paths inside test, macro or widget segments, for test files,
    // and for the live-inspect modifier source itself.
    private fun isTestPath(relativePath: String): Boolean {
        // Example: "App/AppTests/Foo.swift" matches because the "AppTests" segment ends in
        // "Tests", and "Sources/HomeWidget/View.swift" matches through "Widget".
        val segments = relativePath.split('/')
        val segmentHit = segments.any { seg ->
            seg.endsWith("Tests") ||
                seg.endsWith("UITests") ||
                seg.equals("Tests", ignoreCase = true) ||
                seg.endsWith("Macros") ||
                seg.endsWith("Widget") ||
                seg.endsWith("Widgets")
        }
        val suffixHit = relativePath.endsWith("Tests.swift") || relativePath.endsWith("Test.swift")
        val wtfHit = relativePath.contains("WtfEvtaVoModifier.swift")
        return segmentHit || suffixHit || wtfHit
    }

    private fun walkSources(root: Path, visit: (Path, String) -> Unit) {
        // Any exception from the walk is swallowed, so files visited before it are still used.
        runCatching {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                private var count = 0
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The root is never skipped, even if its own name is in SKIP.
                    if (dir != root) {
                        val name = dir.fileName?.toString()
                        if (name != null && name in SKIP) return FileVisitResult.SKIP_SUBTREE
                    }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The count covers every regular .swift file, including those isTestPath later
                    // drops, so the cap limits how many files are examined rather than how many
                    // are instrumented.
                    if (count >= SwiftWorkspaceLocator.MAX_SWIFT_FILES_PER_PROJECT) return FileVisitResult.TERMINATE
                    if (file.fileName?.toString()?.endsWith(".swift", ignoreCase = true) == true && attrs.isRegularFile) {
                        count += 1
                        // Separators are normalized to '/' because isTestPath splits on that
                        // character.
                        val relative = root.relativize(file).toString().replace('\\', '/')
                        visit(file, relative)
                    }
                    return FileVisitResult.CONTINUE
                }

                // Files that cannot be read are ignored, and the walk continues.
                override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
            })
        }
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, which gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
