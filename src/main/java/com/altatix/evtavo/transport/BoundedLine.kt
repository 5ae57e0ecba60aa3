package com.altatix.evtavo.transport

/** What BoundedLineReader read: a line, the end of input, or a line over the cap. */
sealed class BoundedLine {
    data class Text(val value: String) : BoundedLine()

    data object Eof : BoundedLine()

    /** [eof] is true when the input ended, or the drain cap was hit, before the line did. */
    data class TooLong(val eof: Boolean) : BoundedLine()
}
