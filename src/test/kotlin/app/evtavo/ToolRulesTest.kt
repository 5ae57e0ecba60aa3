/*
 * Checks the helpers that wrap outside tools. DefaultProcessManager runs commands with a timeout.
 * The adb, atos and simctl parsers read fixed text samples and validate inputs. PluginExtractor
 * writes bundle files into a temporary folder, and PluginRegistry reports bundles that are not
 * packaged. The parser tests use only literal strings. The process test needs sh and sleep on the
 * PATH. The extractor test reads from a lambda loader whose content it changes during the run.
 */
package app.evtavo

import com.altatix.evtavo.android.AdbDevice
import com.altatix.evtavo.ios.AtosOutputParser
import com.altatix.evtavo.ios.SymbolizedFrame
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules for the outside tools: the process runner, adb, atos, simctl and the plugin bundles. */
class ToolRulesTest {
    /**
     * Each test gets a new directory, which the extractor test uses as its target.
     */
    @TempDir
    lateinit var temp: Path

    @Test
    fun `the process runner merges stderr only when asked and fails on timeout or a missing tool`() {
        val runner = DefaultProcessManager()
        // The script writes to stdout and stderr, prints EXTRA, and exits with code 3.
        val script = listOf("sh", "-c", "echo out; echo err >&2; echo \$EXTRA; exit 3")
        val plain = runner.execute(ProcessSpec(script, mapOf("EXTRA" to "env")), 5.seconds)
        assertFalse(plain.ok)
        // Exit code 3 makes the result not ok. The output holds stdout only, with EXTRA taken from
        // the given environment map.
        assertEquals("out\nenv\n", plain.output)
        // Only with redirectErrorStream does the stderr line appear in the output.
        assertTrue(runner.execute(ProcessSpec(script, redirectErrorStream = true), 5.seconds).output.contains("err"))
        // A 5 s sleep against a 200 ms timeout throws ProcessFailure, and so does a tool that
        // cannot be found, instead of returning a result.
        assertThrows<ProcessFailure> { runner.execute(ProcessSpec(listOf("sleep", "5")), 200.milliseconds) }
        assertThrows<ProcessFailure> { runner.execute(ProcessSpec(listOf("no-such-tool-here")), 5.seconds) }
    }

    @Test
    fun `adb output is parsed leniently and inputs are checked strictly`() {
        // The banner and header lines are skipped, and the last two lines give no device.
        val devices = AdbOutputParser.parseDevices(
            "* daemon started successfully\nList of devices attached\n" +
                "emulator-5554\tdevice product:sdk model:Pixel_7 transport_id:1\n" +
                "R58M\tunauthorized usb:1-1 model:\n-bad device\nXYZ weird\n",
        )
        // The empty model: field becomes null. Only the emulator serial gets true in the last
        // field.
        assertEquals(listOf(AdbDevice("emulator-5554", "device", "Pixel_7", true), AdbDevice("R58M", "unauthorized", null, false)), devices)
        assertEquals(listOf(true, false), devices.map { it.isOnline })
        // Of the lines shaped like package/class, the last one wins: com.a/.Main over com.b/.Old.
        // More than one slash, or none, gives null.
        assertEquals("com.a/.Main", AdbOutputParser.parseComponentName("priority=0 x/y\ncom.b/.Old\ncom.a/.Main\n"))
        assertNull(AdbOutputParser.parseComponentName("a.b/c/d"))
        assertNull(AdbOutputParser.parseComponentName("No activity found"))
        // Comment lines are skipped and spaces around the value are trimmed. A blank value gives
        // null.
        assertEquals("/opt/sdk", AdbOutputParser.parseSdkDir("# c\nsdk.dir = /opt/sdk \n"))
        assertNull(AdbOutputParser.parseSdkDir("sdk.dir=   \n"))
        // A serial may not start with "-" or contain a space. A package needs more than one
        // segment, and no segment may start with a digit. A class name may start with "." and
        // contain "$", but an empty segment is rejected.
        assertFalse(AdbOutputParser.isValidSerial("-s"))
        assertFalse(AdbOutputParser.isValidSerial("a b"))
        assertFalse(AdbOutputParser.isValidPackageName("app"))
        assertFalse(AdbOutputParser.isValidPackageName("com.1a"))
        assertTrue(AdbOutputParser.isValidClassName(".ui.Main\$Inner"))
        assertFalse(AdbOutputParser.isValidClassName("..Main"))
    }

    @Test
    fun `atos lines give the symbol and its file and line, or nothing`() {
        assertEquals(SymbolizedFrame("ContentView.body.getter", "/a/ContentView.swift", 12), AtosOutputParser.parseLine("ContentView.body.getter (in Notes) (/a/ContentView.swift:12)"))
        assertEquals(SymbolizedFrame("f(callers:(spawn))", "x.c", 1), AtosOutputParser.parseLine("f(callers:(spawn)) (x.c:1)"))
        assertNull(AtosOutputParser.parseLine("0x1000 (in Notes) + 16"))
        assertNull(AtosOutputParser.parseLine("main (in Notes) (/a/main.swift:3) trailing"))
        assertNull(AtosOutputParser.parseLine("f (in Notes)) (/a/x.swift:3)"))
        assertNull(AtosOutputParser.parseLine("f (in Notes) (/a/x.swift:0)"))
        // Upper- and lower-case hex digits are both accepted. A bare 0x and 17 digits are both
        // rejected.
        assertTrue(AtosOutputParser.isHexAddress("0x00000001000A2c"))
        assertFalse(AtosOutputParser.isHexAddress("0x"))
        assertFalse(AtosOutputParser.isHexAddress("0x" + "f".repeat(17)))
    }

    @Test
    fun `simctl apps are user apps, running ones first, then by name`() {
        // The System app is left out. For a.x, the blank display name falls back to CFBundleName,
        // Alpha.
        val plist = """{ "b.x" = { ApplicationType = User; CFBundleName = beta; Path = "/d/B.app"; };
            "a.x" = { ApplicationType = User; CFBundleDisplayName = " "; CFBundleName = Alpha; Path = "/d/A.app"; };
            "c.x" = { ApplicationType = User; CFBundleName = Gamma; Path = "/d/C.app"; };
            "s.x" = { ApplicationType = System; CFBundleName = Sys; }; }"""
        // Gamma runs because a process path lies under /d/C.app. /d/B.app2 shares only a text
        // prefix with B.app, so beta is not running.
        val apps = SimulatorAppLister.parse(plist, listOf("/d/C.app/Gamma", "/d/B.app2/Beta"))
        assertEquals(listOf("Gamma" to true, "Alpha" to false, "beta" to false), apps.map { it.name to it.running })
        // Text that cannot be parsed gives an empty list.
        assertEquals(emptyList<Any>(), SimulatorAppLister.parse("not a plist {", emptyList()))
    }

    @Test
    fun `plugin bundles are extracted once and again when a file is cut short or changes`() {
        var content = "v1"
        // The loader returns null for missing.js and otherwise returns "path:content". `content`
        // lets the test change those bytes.
        val extractor = PluginExtractor(temp) { path -> if (path.endsWith("missing.js")) null else "$path:$content".toByteArray() }
        val first = extractor.extract("web", "/evtavo/web", listOf("a.js", "sub/b.js"))!!
        assertEquals("/evtavo/web/sub/b.js:v1", first.resolve("sub/b.js").readText())
        // The 20 ms pause means a rewrite would change the timestamp, so an unchanged stamp shows
        // the second extract left a.js alone.
        val stamp = Files.getLastModifiedTime(first.resolve("a.js"))
        Thread.sleep(20)
        assertEquals(first, extractor.extract("web", "/evtavo/web", listOf("a.js", "sub/b.js")))
        assertEquals(stamp, Files.getLastModifiedTime(first.resolve("a.js")))
        // The edited file is written back with the packaged content on the next extract.
        first.resolve("a.js").writeText("x")
        extractor.extract("web", "/evtavo/web", listOf("a.js", "sub/b.js"))
        assertEquals("/evtavo/web/a.js:v1", first.resolve("a.js").readText())
        content = "v2"
        // Once the content changes to v2, a different directory is returned.
        assertFalse(first == extractor.extract("web", "/evtavo/web", listOf("a.js", "sub/b.js")))
        // One resource that cannot be loaded makes the whole bundle null.
        assertNull(extractor.extract("web", "/evtavo/web", listOf("a.js", "missing.js")))
        // A bundle that isn't packaged gives a record that says so.
        val record = PluginRegistry(temp) { null }.installAll("ws://x", 1, "t").first()
        // With a loader that returns nothing, the react-web record is unavailable and its status
        // says it is not packaged.
        assertEquals("react-web" to false, record.kind to record.available)
        assertTrue(record.status!!.contains("not packaged"))
    }
}
