/*
 * Finds the adb executable and uses it to list devices, open and later remove reverse port
 * tunnels, look up an app's launcher activity and start that activity with connection extras.
 * Every command runs through ProcessManager.execute with a timeout. The suspend methods run it
 * on the IO dispatcher inside runInterruptible. The only shared state is the tunnel set:
 * openReverseTunnel fills it and close drains it, so callers should close the client when done to
 * undo the reversals. AdbOutputParser parses adb output and validates serials and package names.
 */
package com.altatix.evtavo.android

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import app.evtavo.AdbOutputParser
import app.evtavo.ProcessManager

/**
 * Workspace root, environment and home directory are supplied as functions, so each adbPath call
 * reads their current values.
 */
class AdbClient(
    private val processes: ProcessManager,
    private val workspaceRoot: () -> Path? = { null },
    private val env: (String) -> String? = System::getenv,
    private val userHome: () -> String? = { System.getProperty("user.home") },
) : AutoCloseable {
    // Reverse tunnels opened by this client; removed again on close.
    private val tunnels = ConcurrentHashMap.newKeySet<ReverseTunnel>()

    // Checks SDK roots in order: sdk.dir from local.properties, ANDROID_HOME, ANDROID_SDK_ROOT,
    // then two home-relative defaults. The first root whose platform-tools holds a regular adb
    // file wins; otherwise the bare name "adb" is left for the OS to find on PATH. Nothing is
    // cached, so every call searches again.
    fun adbPath(): String {
        val roots =
            buildList {
                workspaceRoot()?.let { root ->
                    val localProperties = root.resolve("local.properties")
                    if (Files.isRegularFile(localProperties)) {
                        // An unreadable file or a missing sdk.dir skips this root instead of
                        // failing the lookup.
                        runCatching { localProperties.readText() }.getOrNull()
                            ?.let { AdbOutputParser.parseSdkDir(it) }
                            ?.let { add(Path.of(it)) }
                    }
                }
                // Blank values are ignored so an empty variable cannot become a relative path.
                env("ANDROID_HOME")?.takeIf { it.isNotBlank() }?.let { add(Path.of(it)) }
                env("ANDROID_SDK_ROOT")?.takeIf { it.isNotBlank() }?.let { add(Path.of(it)) }
                userHome()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { home ->
                        add(Path.of(home, "Library", "Android", "sdk"))
                        // With home /home/u this adds /home/u/Library/Android/sdk and then
                        // /home/u/Android/Sdk.
                        add(Path.of(home, "Android", "Sdk"))
                    }
            }
        val adbNames =
            if (System.getProperty("os.name").orEmpty().startsWith("Windows")) {
                // Within each root, adb.exe is tried before adb.
                listOf("adb.exe", "adb")
            } else {
                listOf("adb")
            }
        return roots
            .firstNotNullOfOrNull { sdk ->
                adbNames.firstNotNullOfOrNull { adbName ->
                    sdk
                        .resolve("platform-tools")
                        .resolve(adbName)
                        .takeIf { adb -> Files.exists(adb) && Files.isRegularFile(adb) }
                        ?.toAbsolutePath()
                        ?.toString()
                }
            }
            ?: "adb"
    }

    // A thrown error or a result that is not ok both give an empty list, so callers cannot tell
    // "no devices" from "adb unusable".
    suspend fun listDevices(): List<AdbDevice> =
        runInterruptible(Dispatchers.IO) {
            val result =
                runCatching {
                    processes.execute(
                        ProcessSpec(
                            command = listOf(adbPath(), "devices", "-l"),
                        ),
                        10.seconds,
                    )
                }.getOrNull()
            if (result == null || !result.ok) return@runInterruptible emptyList()
            AdbOutputParser.parseDevices(result.output)
        }

    suspend fun findPreferredDevice(): AdbDevice? {
        val devices = listDevices().filter { it.isOnline }
        // Offline devices are never chosen. With an online phone and an online emulator this
        // returns the emulator, and it returns null when nothing is online.
        return devices.firstOrNull { it.isEmulator } ?: devices.firstOrNull()
    }

    suspend fun openReverseTunnel(
        serial: String,
        port: Int,
    ): Boolean {
        // Invalid arguments throw IllegalArgumentException before any process starts.
        require(AdbOutputParser.isValidSerial(serial)) { "Invalid adb serial: $serial" }
        require(port in 1..65535) { "Invalid TCP port: $port" }
        val opened =
            runInterruptible(Dispatchers.IO) {
                val result =
                    runCatching {
                        processes.execute(
                            ProcessSpec(
                                command = listOf(adbPath(), "-s", serial, "reverse", "tcp:$port", "tcp:$port"),
                                redirectErrorStream = true,
                            ),
                            10.seconds,
                        )
                    }.getOrNull()
                // Only an ok result counts as opened; an exception becomes false.
                result?.ok == true
            }
        // The tunnel is recorded so close can remove it. Because this is a set, the same serial
        // and port pair is stored only once.
        if (opened) tunnels += ReverseTunnel(serial, port)
        return opened
    }

    suspend fun resolveLauncherActivity(
        serial: String,
        packageName: String,
    ): String? {
        require(AdbOutputParser.isValidSerial(serial)) { "Invalid adb serial: $serial" }
        require(AdbOutputParser.isValidPackageName(packageName)) { "Invalid Android packageName: $packageName" }
        return runInterruptible(Dispatchers.IO) {
            val result =
                runCatching {
                    processes.execute(
                        ProcessSpec(
                            command =
                                listOf(
                                    adbPath(),
                                    "-s",
                                    serial,
                                    "shell",
                                    "cmd",
                                    "package",
                                    "resolve-activity",
                                    "--brief",
                                    "-a",
                                    "android.intent.action.MAIN",
                                    "-c",
                                    "android.intent.category.LAUNCHER",
                                    packageName,
                                ),
                            redirectErrorStream = true,
                        ),
                        10.seconds,
                    )
                }.getOrNull()
            // The parser receives output only from a successful run; any failure yields null.
            if (result == null || !result.ok) null else AdbOutputParser.parseComponentName(result.output)
        }
    }

    suspend fun launchApp(
        serial: String,
        component: String,
        port: Int,
        token: String,
        name: String?,
    ): Pair<Boolean, String> {
        require(AdbOutputParser.isValidSerial(serial)) { "Invalid adb serial: $serial" }
        require(port in 1..65535) { "Invalid TCP port: $port" }
        // The port and token travel to the app as intent extras, and the name is added only when
        // it is not blank.
        val command =
            buildList {
                add(adbPath())
                add("-s")
                add(serial)
                add("shell")
                add("am")
                add("start")
                add("-W")
                add("-n")
                // String values are quoted because the device shell splits the joined command line
                // again; a token a'b is sent as 'a'\''b'. The numeric port needs no quoting.
                add(shellQuote(component))
                add("--ei")
                add("wtf_evtavo_port")
                add(port.toString())
                add("--es")
                add("wtf_evtavo_token")
                add(shellQuote(token))
                if (!name.isNullOrBlank()) {
                    add("--es")
                    add("wtf_evtavo_name")
                    add(shellQuote(name))
                }
            }
        // Unlike the other methods, errors from execute propagate to the caller here. The
        // longer timeout covers -W, which waits for the launch to finish.
        return runInterruptible(Dispatchers.IO) {
            val result =
                processes.execute(
                    ProcessSpec(
                        command = command,
                        redirectErrorStream = true,
                    ),
                    30.seconds,
                )
            // Returns the success flag together with the trimmed adb output.
            result.ok to result.output.trim()
        }
    }

    // Resolves the adb path once, then snapshots and clears the set before removing anything, so
    // each tunnel is removed at most once. Each removal's failure is ignored, and the calls block
    // the calling thread.
    override fun close() {
        val adb = adbPath()
        tunnels.toList().also { tunnels.clear() }.forEach { tunnel ->
            runCatching {
                processes.execute(
                    ProcessSpec(
                        command = listOf(adb, "-s", tunnel.serial, "reverse", "--remove", "tcp:${tunnel.port}"),
                    ),
                    5.seconds,
                )
            }
        }
    }

    // adb shell joins its arguments into one command line for the device shell.
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    // Data-class equality on serial and port is what lets the tunnel set remove duplicates.
    private data class ReverseTunnel(
        val serial: String,
        val port: Int,
    )
}
