package com.altatix.evtavo.ios

/** A frame mapped to source: the symbol and its file and 1-based line. */
data class SymbolizedFrame(
    val symbol: String,
    val file: String,
    val line: Int,
)

/** A frame found by SwiftWorkspaceLocator, with "exact", "high" or "low" confidence. */
data class SwiftResolveResult(
    val frame: SymbolizedFrame,
    val confidence: String,
)
