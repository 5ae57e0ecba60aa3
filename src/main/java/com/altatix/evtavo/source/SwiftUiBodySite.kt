package com.altatix.evtavo.source

/** Where SwiftSourceInjector splices its call: after a View's `body` expression. */
data class SwiftUiBodySite(
    val viewName: String,
    val bodyLine: Int,
    val insertByteOffset: Int,
)
