/*
 * Looks up the current simulator UDID, runs `xcrun simctl listapps` on it with a 15-second limit,
 * and turns the printed plist into a sorted list of user apps. listApps drives the flow. parse is
 * a pure companion function that takes the output and a snapshot of running process command paths,
 * so it can be called on its own. A missing UDID, a failed command or unparseable output gives an
 * empty result instead of an error.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoSwiftIosApp
import com.altatix.client.evtavo.EvtaVoSwiftIosAppsResponse
import com.altatix.process.ProcessSpec
import com.dd.plist.NSDictionary
import com.dd.plist.NSObject
import com.dd.plist.PropertyListParser
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Lists installed user apps on a simulator via `xcrun simctl listapps`, grouped
 * with the simulator it came from, with running status.
 */
class SimulatorAppLister(
  private val processRunner: ProcessManager,
  private val udidSource: suspend () -> String?,
  private val runningCommands: () -> List<String> = { listRunningCommands() },
) {

  suspend fun listApps(): EvtaVoSwiftIosAppsResponse {
    // Without a UDID this returns a default-constructed response and starts no process.
    val udid = udidSource() ?: return EvtaVoSwiftIosAppsResponse()

    val output = try {
      val result = processRunner.execute(
        ProcessSpec(listOf("xcrun", "simctl", "listapps", udid)),
        COMMAND_TIMEOUT,
      )
      // A non-ok result and a thrown ProcessFailure both become null, which leads to an empty app
      // list that still carries the UDID.
      if (result.ok) result.output else null
    } catch (_: ProcessFailure) {
      null
    }

    val apps = if (output == null) {
      emptyList()
    } else {
      // The process list is read only when there is output to match against.
      parse(output, runningCommands())
    }

    return EvtaVoSwiftIosAppsResponse(
      udid,
      apps,
    )
  }

  companion object {
    private val COMMAND_TIMEOUT = 15.seconds

    /**
     * Parses the plist printed by `simctl listapps` into user apps, marking as running
     * those whose bundle path prefixes one of the given process commands.
     */
    fun parse(text: String, running: List<String>): List<EvtaVoSwiftIosApp> =
      try {
        // Parse errors and a non-dictionary root both become null, so the chain ends in emptyList.
        PropertyListParser.parse(text.toByteArray()) as? NSDictionary
      } catch (_: Exception) {
        null
      }
        ?.mapNotNull { (bundleId, value) ->
          val entry = value as? NSDictionary ?: return@mapNotNull null
          if (entry.stringValue("ApplicationType") != "User") return@mapNotNull null
          if (bundleId.endsWith(".xctrunner")) return@mapNotNull null
          // The trailing slash stops "/x/Foo.app" from matching a command under "/x/Foo.app2/".
          val path = entry.stringValue("Path")?.let { "$it/" }
          val name = entry.stringValue("CFBundleDisplayName")
            ?: entry.stringValue("CFBundleName")
            ?: bundleId
          // An app without a Path is never marked running.
          val isRunning = path != null && running.any { it.startsWith(path) }
          // The apps are then ordered running first, then by lowercased name, then by bundle ID.
          EvtaVoSwiftIosApp(
            bundleId,
            name,
            isRunning,
          )
        }
        ?.sortedWith(
          compareByDescending<EvtaVoSwiftIosApp> { it.running }
            .thenBy { it.name.lowercase() }
            .thenBy { it.bundleId },
        )
        ?: emptyList()

    /**
     * Blank values count as missing, so a blank CFBundleDisplayName falls through to CFBundleName
     * and then to the bundle ID.
     */
    private fun NSDictionary.stringValue(key: String): String? =
      (get(key) as? NSObject)?.toJavaObject()?.toString()?.ifBlank { null }

    /**
     * Processes whose command cannot be read are dropped.
     */
    private fun listRunningCommands(): List<String> =
      ProcessHandle.allProcesses()
        .map { it.commandOrNull() }
        .toList()
        .mapNotNull { it }

    private fun ProcessHandle.commandOrNull(): String? =
      info().command().getOrNull()
  }
}
