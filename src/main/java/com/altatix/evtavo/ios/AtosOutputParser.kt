/*
 * Turns one `atos` output line into a symbol, a file path and a line number, returning null
 * whenever the shape is off. parseLine trims the line, splits it into top-level parenthesized
 * groups, requires the last group to end the line and hold `path:line`, and takes the text before
 * it as the symbol. An `in ...` group sitting right before the location is left out of the symbol.
 * isHexAddress is a separate check for `0x`-prefixed addresses.
 */
package com.altatix.evtavo.ios

/** Parse one already-split `atos` output line. Lenient by contract: malformed lines are dropped. */
internal object AtosOutputParser {
    fun isHexAddress(value: String): Boolean {
        val length = value.length
        // The range 3..18 allows `0x` plus 1 to 16 hex digits, so `0x1f` passes and a bare `0x`
        // fails.
        if (length !in 3..18 || value[0] != '0' || (value[1] != 'x' && value[1] != 'X')) {
            return false
        }
        for (index in 2 until length) {
            if (!value[index].isHexDigit()) {
                return false
            }
        }
        return true
    }

    fun parseLine(line: String): SymbolizedFrame? {
        if ('\u0000' in line) return null
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return null

        val groups = splitParenGroups(trimmed) ?: return null
        if (groups.isEmpty()) return null
        val tail = groups.last()
        // Text after the last group rejects the line, so `foo (a.c:3) x` yields null.
        if (tail.end != trimmed.length) return null
        val loc = parseFileAndLine(tail.inner) ?: return null

        // A set of parens only counts as inlined-context framing when it immediately precedes the
        // final group with nothing between them. This keeps "(callers:(spawn))(callees:(x))(file:1)"
        // intact — (spawn) is part of the name, not a framing marker.
        var nameEnd = tail.start
        if (groups.size >= 2) {
            val prev = groups[groups.size - 2]
            // For `main (in app) (main.c:12)` the name stops before `(in app)`, giving symbol
            // `main`.
            if (isInlineMarker(prev.inner) && trimmed.substring(prev.end, tail.start).isBlank()) {
                nameEnd = prev.start
            }
        }

        val symbol = trimmed.substring(0, nameEnd).trim()
        if (symbol.isEmpty()) return null
        return SymbolizedFrame(symbol, loc.first, loc.second)
    }

    private data class ParenGroup(val start: Int, val end: Int, val inner: String)

    private fun splitParenGroups(value: String): List<ParenGroup>? {
        val groups = ArrayList<ParenGroup>(4)
        var depth = 0
        var open = -1
        for (index in value.indices) {
            when (value[index]) {
                '(' -> {
                    if (depth == 0) open = index
                    depth++
                }
                ')' -> {
                    // A `)` with no open group, or an unclosed group at the end, makes the whole
                    // line malformed.
                    if (depth == 0) return null
                    depth--
                    if (depth == 0) groups.add(ParenGroup(open, index + 1, value.substring(open + 1, index)))
                }
            }
        }
        return if (depth == 0) groups else null
    }

    private fun isInlineMarker(inner: String): Boolean {
        val trimmed = inner.trim()
        // Needs `in`, then whitespace, then at least one more character, as in `in app`.
        return trimmed.length > 3 && trimmed[0] == 'i' && trimmed[1] == 'n' && trimmed[2].isWhitespace()
    }

    private fun parseFileAndLine(inner: String): Pair<String, Int>? {
        val value = inner.trim()
        if (value.isEmpty() || isInlineMarker(value)) return null
        var index = value.length - 1
        // For `a.c:12` this stops at the colon and yields (`a.c`, 12); `a.c:`, `12` and `a.c:0`
        // are rejected.
        while (index >= 0 && value[index].isDigit()) index--
        if (index <= 0 || index == value.length - 1 || value[index] != ':') return null
        val path = value.substring(0, index).trim()
        val line = value.substring(index + 1).toIntOrNull() ?: return null
        if (path.isEmpty() || line < 1) return null
        return path to line
    }

    private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
