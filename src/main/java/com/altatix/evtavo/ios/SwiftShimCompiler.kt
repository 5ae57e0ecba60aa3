/*
 * Builds an iOS Simulator dynamic library from two embedded sources, an Objective-C boot file and
 * a Swift shim, and caches it in cacheDir under a content hash. compileShim holds a mutex for the
 * whole run: it reads both resources, gets the SDK version, and returns an existing non-empty
 * dylib if one matches the hash. Otherwise it writes the sources into a fresh build directory,
 * runs clang and then swiftc through ProcessManager, and moves the result into the cache. The
 * build directory is removed on every exit path, including failure.
 */
package com.altatix.evtavo.ios

import app.evtavo.ProcessManager
import com.altatix.process.ProcessSpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator

internal class SwiftShimCompiler(
    private val cacheDir: Path,
    private val processes: ProcessManager,
) {
    /**
     * Serializes whole compilations, so a second caller for the same hash waits and then finds the
     * finished dylib instead of building it again.
     */
    private val mutex = Mutex()

    /**
     * Stays null until a lookup succeeds, so a failed SDK query is retried on the next call rather
     * than cached.
     */
    @Volatile
    private var sdkVersion: String? = null

    suspend fun compileShim(): Path = mutex.withLock {
        val bootBytes = readResource("/evtavo/EvtaVoBoot.m")
        val shimBytes = readResource("/evtavo/EvtaVoShim.swift")
        // Uses the cached version when present; otherwise it queries xcrun off the calling thread
        // and stores a non-null result before continuing.
        val currentSdkVersion = sdkVersion ?: runInterruptible(Dispatchers.IO) { readSdkVersion() }?.also {
            sdkVersion = it
        } ?: error("Xcode iOS Simulator SDK is not installed (xcrun --sdk iphonesimulator failed).")
        val arch = hostArch()

        // The cache key covers both sources, the SDK version and the host architecture.
        val hash = digestHex(bootBytes, shimBytes, "$currentSdkVersion:$arch".encodeToByteArray()).take(16)
        val targetDylib = cacheDir.resolve("EvtaVoShim-$hash.dylib")
        // A zero-length file counts as a miss. A size lookup that throws, for example because the
        // file vanished, also counts as a miss through getOrDefault.
        if (Files.isRegularFile(targetDylib) && runCatching { Files.size(targetDylib) > 0 }.getOrDefault(false)) {
            return targetDylib
        }

        runInterruptible(Dispatchers.IO) { ensureCacheDir() }
        // The temp directory gets a random suffix under cacheDir, so concurrent or leftover builds
        // never share files, and the final move stays inside cacheDir.
        val buildDir = runInterruptible(Dispatchers.IO) { createBuildDir(hash) }
        try {
            val bootM = buildDir.resolve("EvtaVoBoot.m")
            val shimSwift = buildDir.resolve("EvtaVoShim.swift")
            val bootO = buildDir.resolve("EvtaVoBoot.o")
            val shimDylib = buildDir.resolve("EvtaVoShim.dylib")

            runInterruptible(Dispatchers.IO) {
                writeSources(bootM, bootBytes, shimSwift, shimBytes)
            }

            // With arm64 this yields arm64-apple-ios17.0-simulator; both compiler steps must use
            // the same triple.
            val targetTriple = "$arch-apple-ios17.0-simulator"
            val compileBoot = ProcessSpec(
                command = listOf(
                    "xcrun",
                    "--sdk",
                    "iphonesimulator",
                    "clang",
                    "-fobjc-arc",
                    "-target",
                    targetTriple,
                    "-O2",
                    "-c",
                    bootM.toString(),
                    "-o",
                    bootO.toString(),
                ),
                redirectErrorStream = true,
            )
            // Because redirectErrorStream merges stderr into output, the error message carries the
            // compiler diagnostics.
            val bootResult = processes.execute(compileBoot, timeout = 60.seconds)
            if (!bootResult.ok) {
                error("Failed to compile EvtaVoBoot.m: ${bootResult.output.trim()}")
            }

            // This links EvtaVoBoot.o, so it must run after the clang step succeeds.
            val compileShim = ProcessSpec(
                command = listOf(
                    "xcrun",
                    "--sdk",
                    "iphonesimulator",
                    "swiftc",
                    "-emit-library",
                    "-target",
                    targetTriple,
                    "-O",
                    "-framework",
                    "UIKit",
                    "-framework",
                    "SwiftUI",
                    "-framework",
                    "QuartzCore",
                    "-framework",
                    "Foundation",
                    shimSwift.toString(),
                    bootO.toString(),
                    "-o",
                    shimDylib.toString(),
                ),
                redirectErrorStream = true,
            )
            val shimResult = processes.execute(compileShim, timeout = 90.seconds)
            if (!shimResult.ok) {
                error("Failed to compile EvtaVoShim.swift: ${shimResult.output.trim()}")
            }

            // The move runs before the finally block deletes buildDir, so the dylib survives the
            // cleanup.
            return runInterruptible(Dispatchers.IO) { shimDylib.moveReplacing(targetDylib) }
        } finally {
            // NonCancellable, so the build directory is still removed when the caller was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { buildDir.deleteRecursively() }
        }
    }

    private fun readResource(path: String): ByteArray =
        SwiftShimCompiler::class.java.getResourceAsStream(path)?.use { it.readBytes() }
            ?: error("Missing embedded Live Inspect resource: $path")

    /**
     * Any other value, such as amd64 or an empty property, maps to x86_64.
     */
    private fun hostArch(): String {
        val osArch = System.getProperty("os.arch").orEmpty().lowercase()
        return if (osArch.contains("aarch64") || osArch.contains("arm64")) "arm64" else "x86_64"
    }

    private fun digestHex(vararg parts: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach { digest.update(it) }
        // Each of the 32 digest bytes becomes two lowercase hex digits, for example 0x0a becomes
        // 0a.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * A thrown exception, a failed exit or blank output all return null, which compileShim turns
     * into the missing-SDK error.
     */
    private fun readSdkVersion(): String? = runCatching {
        val result = processes.execute(
            ProcessSpec(
                command = listOf("xcrun", "--sdk", "iphonesimulator", "--show-sdk-version"),
            ),
            timeout = 15.seconds,
        )
        if (result.ok) result.output.trim().ifEmpty { null } else null
    }.getOrNull()

    private fun ensureCacheDir(): Path = Files.createDirectories(cacheDir)

    private fun createBuildDir(hash: String): Path =
        Files.createTempDirectory(cacheDir, "evtavo-build-$hash-")

    private fun writeSources(bootM: Path, boot: ByteArray, shimSwift: Path, shim: ByteArray) {
        Files.write(bootM, boot)
        Files.write(shimSwift, shim)
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move only when the file
     * system rejects ATOMIC_MOVE.
     */
    private fun Path.moveReplacing(target: Path): Path = try {
        Files.move(this, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Reverse path order puts children before their parents, so each directory is empty when it is
     * deleted; runCatching swallows any failure.
     */
    private fun Path.deleteRecursively() {
        runCatching {
            Files.walk(this).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
