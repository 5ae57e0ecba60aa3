/*
 * Maps a path typed by the user, or a local file URI, to a path relative to a workspace root when
 * it lies strictly inside that root, and otherwise returns the input marked as outside the
 * workspace. `toAbsoluteString` goes the other way: it turns an inspect path into an absolute
 * string, or null when the path is not strictly under the root. Both share the same steps: reject
 * blank or NUL input, turn backslashes into '/', resolve against the normalized root, then
 * compare. When the root exists, the comparison uses real paths with symlinks followed, and it
 * falls back to a purely lexical prefix check.
 */
package app.evtavo

import com.altatix.evtavo.ResolvedInspectPath
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object InspectPathResolver {
    fun resolve(root: Path?, input: String?): ResolvedInspectPath? {
        val trimmed = input?.trim().orEmpty()
        // Blank input, or input containing a NUL character, yields null before any path parsing.
        if (trimmed.isEmpty() || '\u0000' in trimmed) return null
        // Plain strings pass through unchanged, while a file URI naming a remote host, or one that
        // cannot be parsed, yields null.
        val candidate = fileUriToPath(trimmed) ?: return null
        if (candidate.isEmpty() ||
            '\u0000' in candidate
        ) return null
        // Backslashes become '/' so that Windows-style input is compared and returned in the same
        // form as '/' input.
        val normalizedInput = candidate.replace('\\', '/')

        // Without a root, the check is only lexical: "a/./b" gives "a/b" in the workspace,
        // "a/../../b" gives "../b" outside it, and "a/.." normalizes to empty and yields null.
        if (root == null) {
            if (normalizedInput.startsWith("/") ||
                normalizedInput.hasDriveLetter()
            ) {
                return ResolvedInspectPath(
                    normalizedInput,
                    inWorkspace = false,
                )
            }
            val relative = runCatching {
                Path.of(normalizedInput).normalize().toString().replace('\\', '/')
            }.getOrNull() ?: return null
            if (relative.isEmpty() || relative == ".") return null
            return ResolvedInspectPath(
                path = relative,
                inWorkspace = !(relative == ".." || relative.startsWith("../")),
            )
        }

        val normalizedRoot = root.toAbsolutePath().normalize()
        val rawPath = runCatching { Path.of(normalizedInput) }.getOrNull() ?: return null
        // Input such as "C:foo" has a drive letter but is not absolute, so it is not joined to the
        // root and is reported as outside, unchanged.
        if (normalizedInput.hasDriveLetter() && !rawPath.isAbsolute) {
            return ResolvedInspectPath(normalizedInput, inWorkspace = false)
        }
        val normalizedTarget = runCatching {
            if (rawPath.isAbsolute) rawPath.normalize() else normalizedRoot.resolve(rawPath).normalize()
        }.getOrNull() ?: return null
        // This is null when the root does not exist or its real path cannot be read; the code then
        // skips to the lexical check.
        val realRoot = normalizedRoot.existingRealPath()
        if (realRoot != null) {
            // For an existing target the real paths are compared, so a symlink inside the root
            // that points outside it counts as outside; the root itself never counts as inside.
            if (Files.exists(normalizedTarget)) {
                val realTarget = runCatching { normalizedTarget.toRealPath() }.getOrNull()
                    ?: return null
                return if (realTarget.startsWith(realRoot) && realTarget != realRoot) {
                    val relative = realRoot.relativize(realTarget).toString().replace('\\', '/')
                    ResolvedInspectPath(relative, inWorkspace = true)
                } else {
                    ResolvedInspectPath(normalizedInput, inWorkspace = false)
                }
            }
            // A target that does not exist yet is compared lexically against the real root, and
            // `isWithinRoot` then checks that no symlinked ancestor leads out of it.
            if (normalizedTarget.startsWith(realRoot) &&
                normalizedTarget != realRoot
            ) {
                if (!normalizedTarget.isWithinRoot(realRoot)) {
                    return ResolvedInspectPath(normalizedInput, inWorkspace = false)
                }
                val relative = realRoot.relativize(normalizedTarget).toString().replace('\\', '/')
                return ResolvedInspectPath(relative, inWorkspace = true)
            }
        }
        // This case covers a root reached through a symlink. With root /link pointing to /real and
        // a missing /link/a/b, the target fails the /real prefix but passes the /link one, its
        // ancestor /link resolves under /real, and the result is "a/b".
        return if (normalizedTarget.startsWith(normalizedRoot) &&
            normalizedTarget != normalizedRoot
        ) {
            if (realRoot != null && !normalizedTarget.isWithinRoot(realRoot)) {
                return ResolvedInspectPath(normalizedInput, inWorkspace = false)
            }
            val relative = normalizedRoot.relativize(normalizedTarget).toString().replace('\\', '/')
            ResolvedInspectPath(relative, inWorkspace = true)
        } else {
            ResolvedInspectPath(normalizedInput, inWorkspace = false)
        }
    }

    fun toAbsoluteString(root: Path?, inspectPath: String): String? {
        // The rules match `resolve`, but every outside or unusable case yields null instead of a
        // result marked outside.
        if (root == null || inspectPath.isBlank() || '\u0000' in inspectPath) return null
        val normalizedInput = inspectPath.trim().replace('\\', '/')
        val rawPath = runCatching { Path.of(normalizedInput) }.getOrNull() ?: return null
        if (normalizedInput.hasDriveLetter() && !rawPath.isAbsolute) return null

        val normalizedRoot = root.toAbsolutePath().normalize()
        val normalizedTarget = runCatching {
            if (rawPath.isAbsolute) rawPath.normalize() else normalizedRoot.resolve(rawPath)
                .normalize()
        }.getOrNull() ?: return null
        val realRoot = normalizedRoot.existingRealPath()
        if (realRoot != null) {
            // An existing target comes back as its real path with symlinks resolved, and only when
            // it lies strictly below the real root.
            if (Files.exists(normalizedTarget)) {
                val realTarget = runCatching { normalizedTarget.toRealPath() }.getOrNull()
                    ?: return null
                return if (realTarget.startsWith(realRoot) && realTarget != realRoot) {
                    realTarget.toString().replace('\\', '/')
                } else {
                    null
                }
            }
            // A missing target with no existing ancestor, or whose nearest existing ancestor
            // resolves outside the real root, gives null.
            if (!normalizedTarget.isWithinRoot(realRoot)) return null
            if (normalizedTarget.startsWith(realRoot) &&
                normalizedTarget != realRoot
            ) return normalizedTarget.toString().replace('\\', '/')
        }
        return if (normalizedTarget.startsWith(normalizedRoot) &&
            normalizedTarget != normalizedRoot
        ) {
            normalizedTarget.toString().replace('\\', '/')
        } else {
            null
        }
    }

    /**
     * Null when the path is missing or `toRealPath` fails.
     */
    private fun Path.existingRealPath(): Path? =
        if (Files.exists(this)) runCatching { toRealPath() }.getOrNull() else null

    // Resolves the nearest existing ancestor and checks it lies under the real root
    private fun Path.isWithinRoot(realRoot: Path): Boolean {
        // The walk starts at the path itself, so for /r/new/x with only /r present the real path
        // of /r is the one checked.
        val existingAncestor = generateSequence(this) { it.parent }
            .firstOrNull(Files::exists) ?: return false
        val realAncestor = runCatching { existingAncestor.toRealPath() }.getOrNull() ?: return false
        return realAncestor.startsWith(realRoot)
    }

    /**
     * Only the first two characters are tested: "c:/x" and "C:" match, while "1:/x" does not.
     */
    private fun String.hasDriveLetter(): Boolean = length >= 2 && this[0].isLetter() && this[1] == ':'

    // Accepts only local file URIs (empty or localhost authority)
    private fun fileUriToPath(input: String): String? {
        if (!input.startsWith("file://", ignoreCase = true)) return input
        return runCatching {
            val uri = URI(input)
            if (!uri.scheme.equals("file", ignoreCase = true) ||
                !uri.authority.isNullOrEmpty() &&
                !uri.authority.equals("localhost", ignoreCase = true)
            ) return null
            uri.path?.takeIf(String::isNotBlank)
        }.getOrNull()
    }
}
