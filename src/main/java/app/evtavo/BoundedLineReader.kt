package app.evtavo

import com.altatix.evtavo.transport.BoundedLine

import java.io.BufferedReader

/**
 * Reads one newline-terminated line from a BufferedReader, capped at maxBytes characters.
 * A `\r` right before the newline is dropped. On overflow without allowSkip, TooLong(false)
 * is returned. With allowSkip, the rest of the line is drained for at most maxSkipBytes
 * characters; TooLong(true) means the drain hit EOF or the cap before a newline.
 */
object BoundedLineReader {
    fun readBoundedLine(
        reader: BufferedReader,
        maxBytes: Int,
        allowSkip: Boolean,
        maxSkipBytes: Int = 4 * 1024 * 1024,
    ): BoundedLine {
        val sb = StringBuilder()
        while (true) {
            // read() yields one UTF-16 char, so maxBytes and maxSkipBytes count chars, not bytes.
            val c = reader.read()
            if (c == -1) {
                // EOF
                return if (sb.isEmpty()) BoundedLine.Eof else BoundedLine.Text(sb.toString())
            }
            if (c.toChar() == '\n') {
                // Strip trailing \r if CRLF.
                if (sb.isNotEmpty() && sb[sb.lastIndex] == '\r') {
                    sb.setLength(sb.lastIndex)
                }
                return BoundedLine.Text(sb.toString())
            }
            // Checked before append, so a line of exactly maxBytes chars still fits. A trailing
            // `\r` counts: with maxBytes 3, "abc\r\n" overflows. The overflowing char is consumed
            // and lost.
            if (sb.length >= maxBytes) break
            sb.append(c.toChar())
        }
        if (!allowSkip) {
            // Without skipping, the rest of the line stays unread in the reader.
            return BoundedLine.TooLong(false)
        }
        // Drain the rest of the line, bounded so a single overlong line can't hold the
        // connection open forever.
        for (i in 0 until maxSkipBytes) {
            val d = reader.read()
            if (d == -1) return BoundedLine.TooLong(true)
            // A newline ends the drain, leaving the reader at the start of the next line.
            if (d.toChar() == '\n') return BoundedLine.TooLong(false)
        }
        // Drain cap hit without seeing newline.
        return BoundedLine.TooLong(true)
    }
}
