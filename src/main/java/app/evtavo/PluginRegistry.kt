/*
 * Creates one PluginExtractor over root and loader and shares it among the four plugin factories.
 * installAll passes one context to every factory and returns one install per factory.
 */
package app.evtavo

import com.altatix.client.evtavo.EvtaVoPluginInstall
import com.altatix.evtavo.plugin.PluginExtractor
import com.altatix.evtavo.plugin.PluginInstallContext
import java.nio.file.Path

class PluginRegistry(
    root: Path,
    loader: (String) -> ByteArray? = PluginExtractor.defaultLoader,
) {
    private val extractor = PluginExtractor(root, loader)
    private val web = ReactWebPlugin(extractor)
    private val ios = SwiftIosPlugin(extractor)
    private val reactNative = ReactNativeIosPlugin(extractor)
    private val android = AndroidPluginInstaller(extractor)
    /**
     * This order (web, iOS, React Native, Android) is the order of the list that installAll
     * returns.
     */
    private val plugins = listOf<PluginInstallFactory>(web, ios, reactNative, android)

    /** The web attach helper, which EvtaVoAttacher launches. */
    fun getAttachHelperPath(): Path? = web.attachModule()

    /**
     * The Android installer reads only tcpPort and token, so wsUrl is left empty.
     */
    fun installAndroid(port: Int, token: String): EvtaVoPluginInstall =
        android.create(PluginInstallContext(wsUrl = "", tcpPort = port, token = token))

    /**
     * url becomes the context's wsUrl, unlike installAndroid, which leaves it empty.
     */
    fun installAll(url: String, port: Int, token: String): List<EvtaVoPluginInstall> {
        val context = PluginInstallContext(url, port, token)
        return plugins.map { plugin -> plugin.create(context) }
    }
}
