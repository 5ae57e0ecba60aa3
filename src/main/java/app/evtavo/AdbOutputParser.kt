package app.evtavo

import com.altatix.evtavo.android.AdbDevice
import java.io.StringReader
import java.util.Properties

/**
 * Pure parsers for adb CLI output.
 *
 * Malformed or unexpected output maps to an empty list or `null` rather than a crash.
 * Everything here is deterministic and side-effect free.
 */
internal object AdbOutputParser {

    /** Device states `adb devices -l` may report; anything else is noise, not a device row. */
    private val deviceStates = setOf("device", "offline", "unauthorized", "bootloader", "recovery", "sideload", "authorizing", "connecting")

    /**
     * Parses `adb devices -l` output.
     *
     * Device rows look like `<serial> <state> [usb:1-1] model:Pixel_7 device:panther transport_id:1`.
     * The `* daemon …` startup lines, the `List of devices attached` header, and blank lines are
     * skipped. A row with a recognizable state is parsed even without optional metadata; rows
     * missing a serial or state are ignored rather than guessed at.
     */
    fun parseDevices(output: String): List<AdbDevice> {
        // One NUL anywhere rejects the whole output, not just its line.
        if (output.isBlank() || output.contains('\u0000')) return emptyList()
        val devices = mutableListOf<AdbDevice>()
        for (rawLine in output.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("*") || line.startsWith("List of devices")) continue

            val tokens = splitTokens(line)
            if (tokens.size < 2) continue
            val serial = tokens[0]
            val state = tokens[1]
            if (!isValidSerial(serial) || state !in deviceStates) continue

            // Metadata is searched only after serial and state, and "model:" with nothing after it
            // gives a null model.
            val model = tokens.drop(2)
                .firstOrNull { it.startsWith("model:") }
                ?.removePrefix("model:")
                ?.takeIf { it.isNotEmpty() }
            // The emulator flag rests on the serial prefix alone, whatever the model says.
            devices += AdbDevice(serial = serial, state = state, model = model, isEmulator = serial.startsWith("emulator-"))
        }
        return devices
    }

    /**
     * Returns the last trimmed line that looks like a `package/Class` component name.
     * Returns `null` when no such line appears or it fails package/class validation.
     */
    fun parseComponentName(output: String): String? {
        if (output.isBlank() || output.contains('\u0000')) return null
        val component = output.lineSequence()
            .map { it.trim() }
            .filter { it.isComponentLine() }
            .lastOrNull()
            ?: return null

        // The separator must be neither the first nor the last character, so "/Main" and "com.x/"
        // are rejected before any substring is taken.
        val separator = component.indexOf('/').takeIf { it > 0 && it != component.lastIndex } ?: return null
        // Exactly one slash is allowed: "a.b/c/d" is refused rather than split.
        if (component.indexOf('/', separator + 1) >= 0) return null // more than one separator

        val packageName = component.substring(0, separator)
        val className = component.substring(separator + 1)
        if (!isValidPackageName(packageName) || !isValidClassName(className)) return null
        return component
    }

    /**
     * Extracts `sdk.dir` from the contents of `local.properties`. Returns `null` when the file
     * defines no parsable `sdk.dir`.
     */
    fun parseSdkDir(localProperties: String): String? {
        if (localProperties.isBlank() || localProperties.contains('\u0000')) return null
        val properties = Properties()
        runCatching { properties.load(StringReader(localProperties)) }.getOrElse { return null }
        val sdkDir = properties.getProperty("sdk.dir")?.trim() ?: return null
        // A value of only whitespace trims to empty and yields null.
        return sdkDir.takeIf { it.isNotEmpty() && !it.contains('\u0000') }
    }

    /** An adb serial is a non-empty token of at most 128 ASCII letters/digits and `-_.:`, not starting with `-`. */
    fun isValidSerial(serial: String): Boolean =
        serial.isNotEmpty() &&
            serial.length <= 128 &&
            serial[0] != '-' &&
            serial.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' || it == ':' }

    /** A Java/Android package is two or more dot-separated ASCII identifier segments. */
    fun isValidPackageName(value: String): Boolean {
        // A single segment such as "app" has no dot and is rejected.
        if (value.isEmpty() || value.length > 255 || '.' !in value) return false
        return value.split('.').all { segment ->
            segment.isNotEmpty() &&
                (segment[0] in 'a'..'z' || segment[0] in 'A'..'Z' || segment[0] == '_') &&
                segment.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' }
        }
    }

    /** A class name like `.MainActivity` or `com.example.MainActivity` — the name may start with one `.`. */
    fun isValidClassName(value: String): Boolean {
        if (value.isEmpty() || value.length > 255) return false
        // Only one leading dot is stripped, so "..Main" leaves an empty segment and fails.
        val withoutLead = if (value[0] == '.') value.substring(1) else value
        if (withoutLead.isEmpty()) return false
        return withoutLead.split('.').all { segment ->
            segment.isNotEmpty() &&
                (segment[0] in 'a'..'z' || segment[0] in 'A'..'Z' || segment[0] == '_' || segment[0] == '$') &&
                segment.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '$' }
        }
    }

    /** Splits on any whitespace, dropping empty tokens. */
    private fun splitTokens(line: String): List<String> {
        val tokens = ArrayList<String>(8)
        var start = -1
        for (i in line.indices) {
            if (line[i].isWhitespace()) {
                if (start >= 0) {
                    tokens += line.substring(start, i)
                    start = -1
                }
            } else if (start < 0) {
                start = i
            }
        }
        // Flushes the last token when the line does not end in whitespace.
        if (start >= 0) tokens += line.substring(start)
        return tokens
    }

    /**
     * A line with a space is never a component, and the last matching line wins over earlier ones.
     */
    private fun String.isComponentLine(): Boolean =
        isNotEmpty() && '/' in this && ' ' !in this
}
