/*
 * Copies a plugin's bundled resource files into a directory under home/plugins whose name is the
 * plugin id plus 12 hex characters of a SHA-256 over every file name and its bytes. `extract`
 * first loads every file through `resourceLoader` and returns null if any is missing. It returns
 * an existing directory when every file there already has the expected size. Otherwise it writes
 * all files into a temporary stage directory inside plugins, moves them into the target, and
 * deletes the stage. The companion object supplies a classpath loader, an install record factory,
 * and two string-quoting helpers.
 */
package com.altatix.evtavo.plugin

import com.altatix.client.evtavo.EvtaVoPluginInstall
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.HexFormat

class PluginExtractor(
    private val home: Path,
    private val resourceLoader: (String) -> ByteArray?,
) {
    /**
     * Each name in `files` is a relative path looked up as resourceDir + "/" + name and written to
     * the same relative path in the target.
     */
    fun extract(
        pluginId: String,
        resourceDir: String,
        files: List<String>,
    ): Path? {
        // Insertion order follows `files`; a repeated name keeps one map entry but feeds the
        // digest twice.
        val resources = LinkedHashMap<String, ByteArray>(files.size)
        val digest = MessageDigest.getInstance("SHA-256")
        files.forEach { file ->
            val bytes = resourceLoader("$resourceDir/$file") ?: return null
            resources[file] = bytes
            digest.update(file.toByteArray(Charsets.UTF_8))
            // The zero byte ends each name so that name "ab" with content x and name "a" with
            // content "b"+x hash differently.
            digest.update(0)
            digest.update(bytes)
        }
        // Twelve hex characters are the first 6 digest bytes, so changed content or file names
        // produce a new directory rather than overwriting an old one.
        val hash = HexFormat.of().formatHex(digest.digest()).take(12)
        val target = home.resolve("plugins").resolve("$pluginId-$hash")
        // Already extracted when every file is present with the expected size
        if (files.all { file ->
                val path = target.resolve(file)
                // A size that cannot be read counts as a mismatch, which forces extraction again.
                Files.isRegularFile(path) && runCatching {
                    Files.size(path) == resources.getValue(file).size.toLong()
                }.getOrDefault(false)
            }
        ) return target

        Files.createDirectories(target)
        // The stage sits beside the target directories under plugins, and its name starts with a
        // dot.
        val stage = Files.createTempDirectory(home.resolve("plugins"), ".stage-$pluginId-")
        try {
            resources.forEach { (file, bytes) ->
                val staged = stage.resolve(file)
                staged.parent?.let(Files::createDirectories)
                Files.write(staged, bytes)
            }
            // Moves begin only after every file has been staged, so a failed write leaves existing
            // files in the target as they were.
            resources.keys.forEach { file ->
                val destination = target.resolve(file)
                destination.parent?.let(Files::createDirectories)
                moveReplacing(stage.resolve(file), destination)
            }
        } finally {
            // A failure to delete the stage is swallowed so that it neither replaces the return
            // value nor hides an exception thrown in the try block.
            runCatching { deleteTree(stage) }
        }
        return target
    }

    private fun moveReplacing(from: Path, to: Path) {
        try {
            // An atomic replacing move is tried first; if the filesystem refuses it, a plain
            // replacing move is used instead.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Deletes children before their parents
    private fun deleteTree(dir: Path) {
        // A child path sorts after its parent, so reverse order deletes files before the
        // directories that hold them.
        Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(::deleteIfExists) }
    }

    private fun deleteIfExists(path: Path) {
        Files.deleteIfExists(path)
    }

    /**
     * `quoteShell` turns it's into 'it'"'"'s', which the shell reads back as the single word it's.
     */
    companion object {
        /**
         * `getResourceAsStream` reads a name beginning with '/' from the classpath root and other
         * names relative to this class's package; the loader returns null when the resource is
         * missing.
         */
        val defaultLoader: (String) -> ByteArray? = {
            PluginExtractor::class.java.getResourceAsStream(it)?.use(InputStream::readBytes)
        }

        fun createInstall(
            kind: String,
            title: String,
            status: String,
        ) = EvtaVoPluginInstall(
            kind = kind,
            title = title,
            false,
            status = status,
        )

        // Single-quoted literal with backslash escapes
        fun quoteSingle(value: String): String = buildString(value.length + 2) {
            append('\'')
            // For example, it's followed by a newline becomes 'it\'s\n', and a backslash is
            // doubled.
            value.forEach { character ->
                when (character) {
                    '\'' -> append("\\'")
                    '\\' -> append("\\\\")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\u0000' -> append("\\0")
                    '\u2028' -> append("\\u2028")
                    '\u2029' -> append("\\u2029")
                    else -> append(character)
                }
            }
            append('\'')
        }

        // Single-quoted shell word; embedded quotes are closed, double-quoted and reopened
        fun quoteShell(value: String): String =
            "'" + value.replace("'", "'\"'\"'") + "'"
    }
}
