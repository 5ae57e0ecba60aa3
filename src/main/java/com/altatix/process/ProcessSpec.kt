package com.altatix.process

/**
 * One command to run. [environment] is added to the inherited one; with [redirectErrorStream]
 * stderr is merged into the output, otherwise it is dropped.
 */
data class ProcessSpec(
    val command: List<String>,
    val environment: Map<String, String> = emptyMap(),
    val redirectErrorStream: Boolean = false,
)

data class ProcessResult(
    val exitCode: Int,
    val output: String,
) {
    val ok: Boolean
        get() = exitCode == 0
}
