package com.altatix.sourceparser

/** Source languages the parser reads; [id] names the grammar. */
enum class Language(val id: String) {
    JAVA("java"),
    KOTLIN("kotlin"),
    TSX("tsx"),
    TYPESCRIPT("typescript"),
    JAVASCRIPT("javascript"),
    SWIFT("swift"),
    ;

    companion object {
        private val byExtension = mapOf(
            "java" to JAVA,
            "kt" to KOTLIN,
            "kts" to KOTLIN,
            "tsx" to TSX,
            "ts" to TYPESCRIPT,
            "js" to JAVASCRIPT,
            "jsx" to JAVASCRIPT,
            "mjs" to JAVASCRIPT,
            "cjs" to JAVASCRIPT,
            "swift" to SWIFT,
        )

        /**
         * The language of [path] by its extension, null for any other file. The extension alone
         * decides, so [content] is never read.
         */
        fun fromPath(path: String, content: () -> String): Language? =
            byExtension[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
    }
}
