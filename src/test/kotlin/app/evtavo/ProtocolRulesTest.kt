/*
 * Checks the rules the connection layer depends on: how inspect paths resolve against a workspace
 * root, how the React web adapter decodes or rejects incoming JSON, how adapters are looked up by
 * kind, how the bounded line reader splits input, and how the target registry ties each target to
 * the connection that registered it. Each test builds its own fixtures. The single `adapter` is
 * shared by `parse`, the registry tests and every `entry`. JUnit supplies a new `temp` directory
 * for each test, so files written in one test are not seen by another.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoEnclosing
import com.altatix.client.evtavo.EvtaVoTarget
import com.altatix.evtavo.ResolvedInspectPath
import com.altatix.evtavo.TargetRegistry
import com.altatix.evtavo.adapter.EvtaVoInbound
import com.altatix.evtavo.transport.BoundedLine
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules the targets, the tunnel and the event paths rest on. */
class ProtocolRulesTest {
    /**
     * JUnit fills this with a new temporary directory before each test; the path test also needs
     * the file system to allow symbolic links.
     */
    @TempDir
    lateinit var temp: Path

    /**
     * The registry test creates a second ReactWebPlatform only to show that a repeated kind is
     * rejected.
     */
    private val adapter = ReactWebPlatform()

    @Test
    fun `inspect paths inside, outside, through symlinks and as file URIs`() {
        // The layout: ws/src/A.kt inside the root, a sibling secret/B.kt outside it, and ws/link
        // pointing at secret.
        val root = temp.resolve("ws").createDirectories()
        root.resolve("src").createDirectories().resolve("A.kt").writeText("")
        val outside = temp.resolve("secret").createDirectories().also { it.resolve("B.kt").writeText("") }
        Files.createSymbolicLink(root.resolve("link"), outside)
        assertEquals(ResolvedInspectPath("src/A.kt", true), InspectPathResolver.resolve(root, "src/A.kt"))
        // A file URI with no host is accepted; the "./" segment is dropped and the root prefix
        // removed, giving the same result as the plain relative path.
        assertEquals(ResolvedInspectPath("src/A.kt", true), InspectPathResolver.resolve(root, "file://${root}/src/./A.kt"))
        // The file does not exist, yet it still resolves as inside, so resolution does not need
        // the target on disk.
        assertEquals(ResolvedInspectPath("src/New.kt", true), InspectPathResolver.resolve(root, "src/New.kt"))
        assertEquals(ResolvedInspectPath("../secret/B.kt", false), InspectPathResolver.resolve(root, "../secret/B.kt"))
        // The path is judged by where the symlink leads, so link/B.kt counts as outside even
        // though its text lies under the root, and so does a file under the link that does not
        // exist yet.
        assertEquals(ResolvedInspectPath("link/B.kt", false), InspectPathResolver.resolve(root, "link/B.kt"))
        assertEquals(ResolvedInspectPath("link/New.kt", false), InspectPathResolver.resolve(root, "link/New.kt"))
        // A file URI that names a host gives null rather than an outside result.
        assertNull(InspectPathResolver.resolve(root, "file://example.com/etc/passwd"))
        // The root itself counts as not inside.
        assertEquals(ResolvedInspectPath(".", false), InspectPathResolver.resolve(root, "."))
        // With no root, backslashes become slashes, and only the path that climbs with ".." is
        // marked outside.
        assertEquals(ResolvedInspectPath("src/A.kt", true), InspectPathResolver.resolve(null, "src\\A.kt"))
        assertEquals(ResolvedInspectPath("../A.kt", false), InspectPathResolver.resolve(null, "../A.kt"))
        // toAbsoluteString hands back the real absolute path, and nothing outside the root.
        assertEquals(root.toRealPath().resolve("src/A.kt").toString(), InspectPathResolver.toAbsoluteString(root, "src/A.kt"))
        // A path through the symlink gives null, because it leads outside the root.
        assertNull(InspectPathResolver.toAbsoluteString(root, "link/B.kt"))
    }

    /**
     * The second argument is null in every case below.
     */
    private fun parse(json: String) = adapter.parseMessage(json, null)

    @Test
    fun `adapters decode hellos, events and acks and drop what is malformed`() {
        // The token " t " is trimmed to "t", the blank name falls back to "React Web", the missing
        // field becomes null, and activeRoute is kept.
        assertEquals(EvtaVoInbound.Hello("t", "tab", "React Web", null, "/a"), parse("""{"type":"ui.hello","token":" t ","targetId":"tab","name":" ","activeRoute":"/a"}"""))
        // A hello with no token is dropped as a whole.
        assertNull(parse("""{"type":"ui.hello","targetId":"tab"}"""))
        assertNull(parse("""[1]"""))
        // A NUL control character in targetId makes the message invalid.
        assertNull(parse("""{"type":"ui.bye","targetId":"a\u0000"}"""))
        // Malformed fields in this select event are repaired one by one rather than rejected.
        val event = (parse(
            """{"type":"ui.select","targetId":"tab","file":"a.ts","line":3,"column":1.5,"timestamp":-1,
               "rect":{"x":-2,"y":"1","width":-5,"height":4},
               "stack":[{"file":"b.ts","line":2},{"file":"c.ts","line":0},7]}""",
        ) as EvtaVoInbound.Event).event
        // The column 1.5 is cut down to 1.
        assertEquals(1, event.column)
        assertEquals("inspect", event.trigger)
        // The negative timestamp is replaced with a positive value.
        assertTrue(event.timestamp > 0)
        // In rect, the negative x stays -2, the string y becomes 0, and the negative width is
        // clamped to 0.
        assertEquals(listOf(-2.0, 0.0, 0.0, 4.0), event.rect!!.let { listOf(it.x, it.y, it.width, it.height) })
        assertEquals(listOf("b.ts"), event.stack.map { it.file })
        // A select defaults to the trigger "inspect", and a follow defaults to "tap".
        assertEquals("tap", (parse("""{"type":"ui.follow","targetId":"t","file":"a.ts","line":1}""") as EvtaVoInbound.Event).event.trigger)
        // Unlike rect.y, a string line rejects the whole event.
        assertNull(parse("""{"type":"ui.select","targetId":"tab","file":"a.ts","line":"3"}"""))
        // A negative matchedCount is clamped to 0.
        assertEquals(0, (parse("""{"type":"ui.focusAck","requestId":"r","targetId":"t","status":"not-mounted","matchedCount":-3}""") as EvtaVoInbound.FocusAck).ack.matchedCount)
        // An unknown status such as "done" drops the ack.
        assertNull(parse("""{"type":"ui.focusAck","requestId":"r","targetId":"t","status":"done"}"""))
        // A line of 0 and a column of -1 are both written as 1, and the null absolutePath is
        // written as JSON null.
        val focus = adapter.buildCodeFocus("r", "a.ts", null, 0, -1, null, EvtaVoEnclosing("A", 1, 2), false)
        assertTrue(focus.startsWith("""{"type":"code.focus","requestId":"r","file":"a.ts","absolutePath":null,"line":1,"column":1,"""))
    }

    @Test
    fun `adapter kinds are unique and an unknown kind falls back to the platform`() {
        val registry = AdapterRegistry(listOf(adapter, AndroidEmulatorPlatform()))
        // A kind that is found wins. An unknown kind falls back to the second argument. If neither
        // matches, as with null and "web", the lookup throws.
        assertEquals("android", registry.findAdapter("android", "react-web").kind)
        assertEquals("react-web", registry.findAdapter("nope", "react-web").kind)
        assertThrows<NoSuchElementException> { registry.findAdapter(null, "web") }
        // Two adapters with the same kind are rejected when the registry is built.
        assertThrows<IllegalArgumentException> { AdapterRegistry(listOf(adapter, ReactWebPlatform())) }
    }

    /**
     * All reads share one reader, so each result shows what the previous read left behind;
     * maxSkipBytes = 8 caps how far a drain may skip.
     */
    private fun read(text: String, max: Int, skip: Boolean, count: Int = 3): List<BoundedLine> {
        val reader = BufferedReader(StringReader(text))
        return List(count) { BoundedLineReader.readBoundedLine(reader, max, skip, maxSkipBytes = 8) }
    }

    @Test
    fun `bounded lines strip CRLF, cap the length and drain or keep the rest`() {
        // CRLF is stripped, the empty line is kept, the last line is returned even without a
        // newline, and then Eof follows.
        assertEquals(listOf(BoundedLine.Text("abc"), BoundedLine.Text(""), BoundedLine.Text("x"), BoundedLine.Eof), read("abc\r\n\nx", 4, false, 4))
        // A trailing CR counts against the cap.
        assertEquals(BoundedLine.TooLong(false), read("abc\r\n", 3, false).first())
        // With skipping, the rest of "abcdef" is drained up to its newline, so the next read sees
        // "ok". TooLong(false) marks a drain that reached the newline.
        assertEquals(listOf(BoundedLine.TooLong(false), BoundedLine.Text("ok"), BoundedLine.Eof), read("abcdef\nok\n", 3, true))
        // Without skipping, the rest of the line is left for the next read.
        assertEquals(listOf(BoundedLine.TooLong(false), BoundedLine.Text("ef")), read("abcdef", 3, false, 2))
        // A drain that hits the end of input, or its cap, before a newline says so.
        assertEquals(BoundedLine.TooLong(true), read("abcd", 3, true).first())
        // After the 3 capped characters, 21 remain before the newline, more than the 8 the drain
        // may skip.
        assertEquals(BoundedLine.TooLong(true), read("abcd" + "x".repeat(20) + "\nok\n", 3, true).first())
    }

    /**
     * Each entry uses its id as the target name. Its onClose adds the id to `closed`, which lets
     * the test see which targets were closed. Sending does nothing.
     */
    private fun entry(id: String, connection: String, closed: MutableList<String> = mutableListOf()) = TargetRegistry.Entry(
        target = EvtaVoTarget(id, "react-web", id, "web", null, 0, null),
        adapter = adapter,
        connectionId = connection,
        sendText = {},
        onClose = { closed.add(id) },
    )

    @Test
    fun `targets belong to the connection that registered them`() {
        val changes = mutableListOf<List<String>>()
        val closed = mutableListOf<String>()
        // The callback receives the whole target list after each change; `changes` keeps their
        // ids.
        val registry = TargetRegistry { targets -> changes.add(targets.map { it.id }) }
        registry.register(entry("b", "c1", closed))
        registry.register(entry("a", "c2", closed))
        // The targets are reported sorted by id, even though b was registered first.
        assertEquals(listOf("a", "b"), changes.last())
        // A new id is available to c1 because c1 already owns a target, but not to the unknown c9.
        // The id "a" belongs to c2, so it is not available to c1 even without that requirement.
        assertTrue(registry.isAvailable("new", "c1", requireRegisteredConnection = true))
        assertFalse(registry.isAvailable("new", "c9", requireRegisteredConnection = true))
        assertFalse(registry.isAvailable("a", "c1", requireRegisteredConnection = false))
        // A connection that does not own the target can neither update its route nor remove it.
        assertFalse(registry.updateActiveRoute("a", "c1", "/x"))
        assertFalse(registry.removeConnection("a", "c1"))
        // This snapshot counts only the changes made from here on.
        val count = changes.size
        assertTrue(registry.updateActiveRoute("a", "c2", "/x"))
        // Repeating the same route still returns true, but it adds no second change, so the count
        // rises by 1 only.
        assertTrue(registry.updateActiveRoute("a", "c2", "/x"))
        assertEquals(count + 1, changes.size)
        // Dropping c1 closes b through its onClose and leaves a, owned by c2, in place.
        registry.removeByConnectionId("c1")
        assertEquals(listOf("b"), closed)
        assertEquals(listOf("a"), registry.targetsFlow.value.map { it.id })
        assertEquals("react-web", registry.getKindByConnectionId("c2"))
    }
}
