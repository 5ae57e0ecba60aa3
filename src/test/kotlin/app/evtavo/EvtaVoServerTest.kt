/*
 * Drives a fresh EvtaVoServer in each test over a temporary workspace and state folder, the way an
 * IDE backend would. Web tabs go through dispatchWebMessage, and app targets connect over real TCP
 * to the tunnel port. listen parses stream messages into a queue, so next can wait for a given
 * type, and eventually polls for changes that arrive asynchronously, such as targets joining. A
 * test has to call listen before the action whose stream messages it checks. tearDown cancels the
 * collectors before it closes the server.
 */
package app.evtavo

import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoAndroidLaunchRequest
import com.altatix.client.evtavo.EvtaVoFocusRequest
import com.altatix.client.evtavo.EvtaVoModeRequest
import com.altatix.client.evtavo.EvtaVoSwiftIosLaunchRequest
import com.altatix.client.evtavo.EvtaVoWebAttachRequest
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertTimeoutPreemptively
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue

/** One test a job, through EvtaVoServer as an IDE backend drives it, with the stand-ins in stubs/. */
class EvtaVoServerTest {
    /**
     * JUnit fills this in after construction, so everything built from it has to be lazy.
     */
    @TempDir
    lateinit var temp: Path

    /**
     * Created on first use, inside the per-test temporary folder.
     */
    private val workspace by lazy { temp.resolve("workspace").createDirectories() }
    /**
     * The workspace is passed as a lambda and state lives under temp/state, which is where
     * bridge.json and the plugin bundles land.
     */
    private val server by lazy { EvtaVoServer({ workspace }, temp.resolve("state")) }
    /**
     * Owns the stream collectors that listen starts; tearDown cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Unlimited, so the collector's send never suspends and no message is lost while a test is
     * busy elsewhere.
     */
    private val stream = Channel<JsonNode>(Channel.UNLIMITED)

    @AfterEach
    fun tearDown() {
        // The collectors are cancelled first, so none of them is still reading the stream when the
        // server shuts down.
        scope.cancel()
        server.close()
    }

    private fun listen() {
        // Started undispatched, so the collector is already subscribed when listen returns and
        // catches messages from the very next call.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            server.streamMessages.collect { stream.send(Json.mapper.readTree(it.json)) }
        }
    }

    /**
     * Discards queued messages of any other type until one of the given type arrives. With
     * "targets" then "mode" queued, next("mode") drops the targets message. Fails after 10
     * seconds.
     */
    private suspend fun next(type: String): JsonNode = withTimeout(10_000) {
        var message = stream.receive()
        while (message.get("type").asString() != type) message = stream.receive()
        message
    }

    /**
     * Polls the check every 20 ms and gives up with a timeout after 10 seconds.
     */
    private suspend fun eventually(check: () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(20)
    }

    /**
     * Creates any missing parent folders, then returns the file's path so tests can resolve it
     * further.
     */
    private fun write(relative: String, text: String): Path =
        workspace.resolve(relative).also { it.parent.createDirectories(); it.writeText(text) }

    /** A web tab registered through dispatchWebMessage; what the server sends it lands in [sent]. */
    private suspend fun webTarget(id: String = "tab-1", connection: String = "ws-1", sent: MutableList<String> = mutableListOf()): MutableList<String> {
        // The token must match the server's tunnel token, otherwise the hello is refused and no
        // target joins.
        val hello = """{"type":"ui.hello","kind":"react-web","token":"${server.getStatus().tunnelToken}","targetId":"$id","activeRoute":"/"}"""
        // A successful hello returns the target id, and that target is tied to the given
        // connection id.
        assertEquals(id, server.dispatchWebMessage(connection, hello) { sent.add(it) })
        return sent
    }

    private class TunnelClient(port: Int, hello: String) : AutoCloseable {
        val socket = Socket("127.0.0.1", port)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

        /**
         * The HELLO line is sent from the constructor, so a connection is never left open without
         * it.
         */
        init {
            send(hello)
        }

        fun send(line: String) {
            // Every message is one newline-terminated line, because the tunnel reads line by line.
            socket.getOutputStream().write((line + "\n").toByteArray())
            socket.getOutputStream().flush()
        }

        override fun close() = socket.close()
    }

    /**
     * The tunnel token travels on the HELLO line. The JSON hello carries "-" as its token, and the
     * tests still expect the target to join.
     */
    private fun tunnel(kind: String, id: String): TunnelClient {
        val status = server.getStatus()
        return TunnelClient(status.tunnelPort, "HELLO ${status.tunnelToken}").apply {
            send("""{"type":"ui.hello","kind":"$kind","token":"-","targetId":"$id","name":"$id"}""")
        }
    }

    /**
     * Checks that the four platforms and four plugin records come back in a fixed order.
     */
    @Test
    fun `status reports the tunnel, the four adapters and the plugin records`() {
        val status = server.getStatus()
        assertTrue(status.tunnelPort > 0)
        assertTrue(status.tunnelToken.matches(Regex("[0-9a-f]{32}")))
        assertEquals("/api/evtavo/target", status.targetWs)
        assertEquals(listOf("react-web", "swift-ios", "react-native-ios", "android"), status.platforms.map { it.kind })
        // Only the web adapter attaches with no edit.
        assertEquals(listOf("react-web"), status.platforms.filter { "ZERO_EDIT_ATTACH" in it.capabilities }.map { it.kind })
        assertEquals(listOf("react-web", "swift-ios", "react-native-ios", "android"), status.plugins.map { it.kind })
        // Without a state folder there is nowhere to extract plugins to.
        EvtaVoServer({ workspace }).use { assertEquals(emptyList<Any>(), it.getStatus().plugins) }
    }

    @Test
    fun `publishHttpPort writes bridge json`() {
        server.publishHttpPort(43123)
        val bridge = Json.mapper.readTree(temp.resolve("state/evtavo/bridge.json").readText())
        assertEquals("http://127.0.0.1:43123", bridge.get("httpUrl").asString())
        assertEquals("ws://127.0.0.1:43123/api/evtavo/target", bridge.get("wsUrl").asString())
        assertEquals(server.getStatus().tunnelPort, bridge.get("tcpPort").asInt())
        assertEquals(server.getStatus().tunnelToken, bridge.get("token").asString())
        // The pid is this test JVM's own, because the server runs inside it.
        assertEquals(ProcessHandle.current().pid(), bridge.get("pid").asLong())
        // Without a state folder the port is only recorded.
        EvtaVoServer({ workspace }).use { it.publishHttpPort(1) }
    }

    /**
     * Checks the snippets before and after the HTTP port is published. Each snippet embeds the
     * context it needs: the WebSocket URL, the tunnel port, or the token.
     */
    @Test
    fun `plugin installs extract every bundle with a snippet`() {
        // Before the HTTP port is published the URL carries a placeholder.
        assertTrue(server.getPluginInstalls().single { it.kind == "react-native-ios" }.snippet!!.contains("ws://127.0.0.1:<port>/"))
        server.publishHttpPort(43124)
        val installs = server.getPluginInstalls()
        assertTrue(installs.all { it.available && it.files.isNotEmpty() && it.files.all { f -> Files.isRegularFile(Path.of(f)) } })
        assertTrue(installs.all { it.root!!.startsWith(temp.resolve("state/evtavo/plugins").toString()) })
        val token = server.getStatus().tunnelToken
        assertTrue(installs.single { it.kind == "react-native-ios" }.snippet!!.contains("ws://127.0.0.1:43124/api/evtavo/target"))
        assertTrue(installs.single { it.kind == "swift-ios" }.snippet!!.contains("PORT=${server.getStatus().tunnelPort}"))
        assertTrue(installs.single { it.kind == "android" }.snippet!!.contains("token = \"$token\""))
    }

    @Test
    fun `setMode tells the stream and every target`() = runBlocking {
        listen()
        val sent = webTarget()
        // Only inspect is set; follow keeps its default of false.
        val mode = server.setMode(EvtaVoModeRequest(inspect = true))
        assertEquals(true, mode.inspect)
        assertEquals(true, next("mode").get("mode").get("inspect").asBoolean())
        // Targets get the whole mode in a mode.set message, not just the field that changed.
        assertEquals("""{"type":"mode.set","inspect":true,"follow":false}""", sent.last())
        // A request with no field keeps the mode as it is.
        assertEquals(mode, server.setMode(EvtaVoModeRequest()))
    }

    @Test
    fun `focus finds the enclosing block and reaches the targets`() = runBlocking {
        write("src/Card.tsx", "export function Card() {\n  const title = 'x'\n  return <div>{title}</div>\n}\n")
        val sent = webTarget()
        val response = server.focus(EvtaVoFocusRequest(file = "src/Card.tsx", line = 3))
        assertEquals(listOf("tab-1"), response.dispatchedTargetIds)
        assertEquals("Card", response.enclosing!!.symbol)
        assertEquals(1 to 4, response.enclosing!!.startLine to response.enclosing!!.endLine)
        val focus = Json.mapper.readTree(sent.last())
        assertEquals("code.focus", focus.get("type").asString())
        assertEquals(response.requestId, focus.get("requestId").asString())
        assertEquals("src/Card.tsx", focus.get("file").asString())
        // toRealPath resolves any symlinks in the temporary path, matching the absolute path the
        // server reports.
        assertEquals(workspace.resolve("src/Card.tsx").toRealPath().toString(), focus.get("absolutePath").asString())
        assertEquals("Card", focus.get("symbol").asString())
        // A blank file resolves to nothing and reaches no target.
        assertEquals(emptyList<Any>(), server.focus(EvtaVoFocusRequest(file = " ", line = 1)).dispatchedTargetIds)
    }

    /**
     * The "broken" target throws only for code.clear, so its hello still registers before the
     * broadcast fails on it.
     */
    @Test
    fun `broadcastTargets clears every target, past one that fails`() = runBlocking {
        server.dispatchWebMessage("ws-0", """{"type":"ui.hello","kind":"react-web","token":"${server.getStatus().tunnelToken}","targetId":"broken"}""") {
            if (it.contains("code.clear")) error("socket gone")
        }
        val sent = webTarget()
        server.broadcastTargets()
        assertEquals("""{"type":"code.clear"}""", sent.last())
    }

    @Test
    fun `web messages register, enrich, ack, route and leave`() = runBlocking {
        listen()
        write("src/App.tsx", "const App = () => {\n  return <main/>\n}\nexport default App\n")
        val token = server.getStatus().tunnelToken
        // A wrong token returns null and leaves no target behind.
        assertNull(server.dispatchWebMessage("ws-1", """{"type":"ui.hello","kind":"react-web","token":"wrong","targetId":"tab-1"}""") {})
        assertFalse(server.hasTarget("tab-1"))
        webTarget()
        assertEquals("tab-1", next("targets").get("targets").single().get("id").asString())

        server.dispatchWebMessage("ws-1", """{"type":"ui.select","targetId":"tab-1","file":"src/App.tsx","line":2}""") {}
        val event = next("ui.select").get("event")
        assertEquals("src/App.tsx", event.get("file").asString())
        assertEquals("App", event.get("symbol").asString())
        assertEquals(1, event.get("blockStartLine").asInt())
        assertEquals(3, event.get("blockEndLine").asInt())

        val ack = """{"type":"ui.focusAck","requestId":"focus-1","targetId":"tab-1","status":"highlighted","matchedCount":2,"activeRoute":"/a"}"""
        assertEquals("tab-1", server.dispatchWebMessage("ws-1", ack) {})
        assertEquals(2, next("ui.focusAck").get("ack").get("matchedCount").asInt())
        server.dispatchWebMessage("ws-1", """{"type":"ui.route","targetId":"tab-1","activeRoute":"/settings","token":"$token"}""") {}
        assertEquals("/settings", server.getStatus().targets.single().activeRoute)
        // Another connection may not speak for this target.
        assertNull(server.dispatchWebMessage("ws-2", """{"type":"ui.bye","kind":"react-web","targetId":"tab-1"}""") {})
        assertEquals("tab-1", server.dispatchWebMessage("ws-1", """{"type":"ui.bye","targetId":"tab-1"}""") {})
        assertFalse(server.hasTarget("tab-1"))
    }

    @Test
    fun `tunnel targets join with the token and leave on disconnect`() = runBlocking {
        val status = server.getStatus()
        // A wrong HELLO makes the server close the connection, so readLine sees the end of the
        // stream (null).
        TunnelClient(status.tunnelPort, "HELLO wrong").use { assertNull(it.reader.readLine()) }
        val swift = tunnel("swift-ios", "iphone")
        val android = tunnel("android", "pixel")
        // Joining is asynchronous, so the test waits until both targets are registered.
        eventually { server.getStatus().targets.size == 2 }
        assertEquals(listOf("iphone" to "swift-ios", "pixel" to "android"), server.getStatus().targets.map { it.id to it.kind })
        // Each new target is told the mode first.
        assertTrue(swift.reader.readLine().contains("mode.set"))
        // Closing the socket is enough to remove the target; no bye is sent.
        swift.close()
        eventually { server.getStatus().targets.map { it.id } == listOf("pixel") }
        android.close()
    }

    @Test
    fun `swift events are symbolized with atos or resolved from text hints`() = runBlocking {
        listen()
        val view = write("Sources/NoteRow.swift", "import SwiftUI\n\nstruct NoteRow: View {\n  var body: some View {\n    Text(\"Hello\")\n  }\n}\n")
        write("Sources/SettingsView.swift", "import SwiftUI\n\nstruct SettingsView: View {\n  var body: some View {\n    Toggle(\"Dark mode\", isOn: .constant(true))\n  }\n}\n")
        val binary = temp.resolve("Notes").also { it.writeText("") }
        temp.resolve("Notes.symbols").writeText("0x1000 NoteRow.body.getter ${view.toRealPath()} 5\n")
        tunnel("swift-ios", "iphone").use { phone ->
            phone.send("""{"type":"ui.select","targetId":"iphone","binaryPath":"$binary","loadAddress":"0x100000","address":"0x101010"}""")
            val framed = next("ui.select").get("event")
            assertEquals("Sources/NoteRow.swift" to 5, framed.get("file").asString() to framed.get("line").asInt())
            assertEquals("exact", framed.get("confidence").asString())
            // An address that isn't hex is never symbolized; the text hints still resolve.
            phone.send("""{"type":"ui.follow","targetId":"iphone","binaryPath":"$binary","loadAddress":"0x100000","address":"zz","swiftTypes":["SettingsView"],"hitText":"Dark mode"}""")
            val hinted = next("ui.follow").get("event")
            assertEquals("Sources/SettingsView.swift" to 5, hinted.get("file").asString() to hinted.get("line").asInt())
            assertEquals("SettingsView", hinted.get("symbol").asString())
        }
    }

    @Test
    fun `attachWeb starts the helper, which joins as a react-web target`() = runBlocking {
        // A host other than localhost is rejected before any helper starts.
        assertThrows<IllegalArgumentException> { server.attachWeb(EvtaVoWebAttachRequest(url = "http://example.com/")) }
        val response = server.attachWeb(EvtaVoWebAttachRequest(url = "http://localhost:5173/dashboard"))
        assertTrue(response.pid > 0)
        assertEquals("localhost:5173", response.name)
        eventually { server.getStatus().targets.isNotEmpty() }
        val target = server.getStatus().targets.single()
        // The route comes from the URL's path, and name from its host and port.
        assertEquals("react-web" to "/dashboard", target.kind to target.activeRoute)
        assertEquals(workspace.toString(), target.root)
        // A helper that logs another line first and keeps running fails with its stderr, not a hang.
        val helper = temp.resolve("chatty.mjs").also { it.writeText("console.error('no browser'); console.log('starting'); setInterval(() => {}, 1000)\n") }
        // The attacher gets the workspace, the chatty script as its helper, and fixed values for
        // its other two arguments.
        val attacher = EvtaVoAttacher({ workspace }, { helper }, { 1 }, { "t" })
        // Runs on another thread and fails after 10 seconds, so a hanging attach fails the test
        // instead of blocking it.
        val failure = assertTimeoutPreemptively(Duration.ofSeconds(10)) {
            assertThrows<IllegalStateException> { runBlocking { attacher.attach(EvtaVoWebAttachRequest(url = "http://localhost:3000/")) } }
        }
        assertEquals("no browser", failure.message)
    }

    @Test
    fun `launchSwiftIos compiles the shim and launches on the booted simulator`() = runBlocking {
        // A bundle id that starts with "-" is rejected before any command runs.
        assertThrows<IllegalArgumentException> {
            server.launchSwiftIos(EvtaVoSwiftIosLaunchRequest(bundleId = "-terminate", launch = true))
        }
        val response = server.launchSwiftIos(EvtaVoSwiftIosLaunchRequest(bundleId = "com.example.Notes", name = "Notes", launch = true))
        assertTrue(response.launched)
        assertTrue(response.output!!.startsWith("com.example.Notes: "))
        assertTrue(Files.size(Path.of(response.binaryPath)) > 0)
        // The shim is injected through the environment the simulator passes on to the launched
        // app.
        assertEquals(response.binaryPath, response.environment["SIMCTL_CHILD_DYLD_INSERT_LIBRARIES"])
        assertEquals(server.getStatus().tunnelToken, response.environment["SIMCTL_CHILD_WTFCODE_EVTAVO_TOKEN"])
        assertEquals("Notes", response.environment["SIMCTL_CHILD_WTFCODE_EVTAVO_NAME"])
        // An app the simulator doesn't have is reported, not thrown.
        assertFalse(server.launchSwiftIos(EvtaVoSwiftIosLaunchRequest(bundleId = "com.example.Gone", launch = true)).launched)
    }

    @Test
    fun `listSwiftIosApps lists the booted simulator's user apps sorted`() = runBlocking {
        // The expected order puts Atlas before Notes, and the udid is that of the booted
        // simulator.
        val apps = server.listSwiftIosApps()
        assertEquals("5A1E6F0C-3D2B-4E8A-9C71-2B0D4F6E8A13", apps.udid)
        assertEquals(listOf("com.example.atlas" to "Atlas", "com.example.Notes" to "Notes"), apps.apps.map { it.bundleId to it.name })
        // No booted simulator: nothing to list.
        EvtaVoServer({ workspace }, bootedUdidFinder = { null }).use { assertEquals(null, it.listSwiftIosApps().udid) }
    }

    @Test
    fun `launchAndroid opens the tunnels and starts the launcher activity`() = runBlocking {
        // A serial that starts with "-" is rejected.
        assertThrows<IllegalArgumentException> { server.launchAndroid(EvtaVoAndroidLaunchRequest(serial = "-bad")) }
        // Published first, so the HTTP port can appear in tunnelPorts.
        server.publishHttpPort(43125)
        val response = server.launchAndroid(EvtaVoAndroidLaunchRequest(packageName = "com.example.notes", name = "Notes", launch = true))
        assertEquals("emulator-5554", response.serial)
        assertEquals(listOf(server.getStatus().tunnelPort, 43125), response.tunnelPorts)
        assertTrue(response.pluginEntryPath.endsWith("WtfEvtaVoAndroid.kt"))
        assertTrue(response.launched)
        assertTrue(response.launchOutput!!.contains("cmp=com.example.notes/.MainActivity (has extras)"))
    }

    @Test
    fun `buildSimctlEnv injects the shim and points xcodebuild at the VFS overlay`() {
        write("App/ContentView.swift", "import SwiftUI\n\nstruct ContentView: View {\n  var body: some View {\n    Text(\"Hi\")\n  }\n}\n")
        val command = "xcodebuild -scheme App build && xcrun simctl launch booted com.example.Notes"
        // A launch aimed at a named device is left to the caller.
        assertEquals(emptyMap<String, String>(), server.buildSimctlEnv(command, "Notes", mapOf("DEVICE_UDID" to "X")))
        // The name is trimmed. An existing DYLD_INSERT_LIBRARIES value is kept, and the shim is
        // appended after a colon.
        val env = server.buildSimctlEnv(command, " Notes ", mapOf("SIMCTL_CHILD_DYLD_INSERT_LIBRARIES" to "/a.dylib"))
        assertTrue(env.getValue("SIMCTL_CHILD_DYLD_INSERT_LIBRARIES").matches(Regex("/a\\.dylib:/.+\\.dylib")))
        assertEquals(server.getStatus().tunnelPort.toString(), env["SIMCTL_CHILD_WTFCODE_EVTAVO_PORT"])
        assertEquals("Notes", env["SIMCTL_CHILD_WTFCODE_EVTAVO_NAME"])
        val xcconfig = Path.of(env.getValue("XCODE_XCCONFIG_FILE")).readText()
        // The overlay path is read from the -vfsoverlay flag in the xcconfig file.
        val overlay = Path.of(Regex("-vfsoverlay \"(.+)\"").find(xcconfig)!!.groupValues[1])
        val copy = Json.mapper.readTree(overlay.readText()).get("roots").single().get("contents").single().get("external-contents")
        assertTrue(Path.of(copy.asString()).readText().contains(".__wtfEvtaVoSource(\"App/ContentView.swift\", 5, \"ContentView\")"))
    }

    @Test
    fun `closeTarget, hasTarget and close`() = runBlocking<Unit> {
        webTarget(connection = "ws-9")
        assertTrue(server.hasTarget("tab-1"))
        // Asking twice gives the same answer; hasTarget changes nothing.
        assertTrue(server.hasTarget("tab-1"))
        // Closing a connection that owns no target leaves the others alone.
        server.closeTarget("ws-other")
        assertTrue(server.hasTarget("tab-1"))
        server.closeTarget("ws-9")
        assertFalse(server.hasTarget("tab-1"))
        val client = tunnel("swift-ios", "iphone")
        assertTrue(client.reader.readLine().contains("mode.set"))
        server.close()
        // Closing ends the tunnel's connections: the client reads the end, or a reset, not a timeout.
        client.socket.soTimeout = 5_000
        val end = runCatching { client.reader.readLine() }
        assertTrue(end.getOrNull() == null && end.exceptionOrNull() !is SocketTimeoutException)
        client.close()
    }
}
