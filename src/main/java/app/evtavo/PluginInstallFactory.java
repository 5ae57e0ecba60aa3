package app.evtavo;

import com.altatix.client.evtavo.EvtaVoPluginInstall;
import com.altatix.evtavo.plugin.PluginInstallContext;

/**
 * Creates a {@link EvtaVoPluginInstall} from a {@link PluginInstallContext}.
 */
public interface PluginInstallFactory {
    /**
     * Builds one plugin install from the given install context.
     */
    EvtaVoPluginInstall create(PluginInstallContext ctx);
}
