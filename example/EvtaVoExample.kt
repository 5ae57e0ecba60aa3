package app.evtavo.example

import app.evtavo.EvtaVoServer
import com.altatix.client.Json
import com.altatix.client.evtavo.EvtaVoWebAttachRequest
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Does an IDE backend's part: EvtaVoServer for a workspace and a state folder, the caller's HTTP
 * port published (this example serves no HTTP), the status, an optional web attach, and every
 * stream message, until stdin ends.
 *
 * Arguments: WORKSPACE STATE HTTP_PORT [WEB_APP_URL]
 */
fun main(args: Array<String>) = runBlocking {
    require(args.size in 3..4) { "usage: WORKSPACE STATE HTTP_PORT [WEB_APP_URL]" }
    EvtaVoServer({ Path.of(args[0]) }, Path.of(args[1])).use { server ->
        // Subscribed before anything happens, since the stream keeps no history.
        val printer = launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            server.streamMessages.collect { println("stream: ${it.json}") }
        }
        server.publishHttpPort(args[2].toInt())
        println("status: ${Json.mapper.writeValueAsString(server.getStatus())}")
        args.getOrNull(3)?.let { url ->
            println("attached: ${Json.mapper.writeValueAsString(server.attachWeb(EvtaVoWebAttachRequest(url = url)))}")
        }
        withContext(Dispatchers.IO) { System.`in`.readAllBytes() }
        printer.cancel()
    }
}
