package com.altatix.evtavo.ios

import java.nio.file.Path

/** The files SwiftUiVfsOverlay wrote, and how many sources it instrumented. */
data class SwiftUiVfsOverlayResult(
    val overlayFile: Path,
    val xcconfigFile: Path,
    val tagged: Int,
)
