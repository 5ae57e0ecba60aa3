/*
 * Describes a React app in the browser to the adapter base through fixed values that its getters
 * return unchanged. It has the widest capability set of the three platform adapters, five entries
 * against four.
 */
package app.evtavo;

import com.altatix.evtavo.adapter.EvtaVoCapability;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

/**
 * React Web.
 * <p>
 * Capability set:
 * <ul>
 *   <li>{@link EvtaVoCapability#INSPECT_UI_TO_CODE}</li>
 *   <li>{@link EvtaVoCapability#LIVE_FOLLOW}</li>
 *   <li>{@link EvtaVoCapability#CODE_TO_UI_HIGHLIGHT}</li>
 *   <li>{@link EvtaVoCapability#CODE_TO_UI_REVEAL}</li>
 *   <li>{@link EvtaVoCapability#ZERO_EDIT_ATTACH}</li>
 * </ul>
 */
public final class ReactWebPlatform extends BaseInspectAdapter {
    @NotNull
    private final String kind = "react-web";

    /**
     * The platform is the bare "web" while the kind is "react-web", so the two getters return
     * different strings.
     */
    @NotNull
    private final String platform = "web";

    @NotNull
    private final String displayName = "React Web";

    /**
     * Only this adapter adds ZERO_EDIT_ATTACH; keep this list in step with the class Javadoc,
     * which names the same five entries.
     */
    @NotNull
    private final Set<EvtaVoCapability> capabilities = SetsKt.setOf(
            EvtaVoCapability.INSPECT_UI_TO_CODE,
            EvtaVoCapability.LIVE_FOLLOW,
            EvtaVoCapability.CODE_TO_UI_HIGHLIGHT,
            EvtaVoCapability.CODE_TO_UI_REVEAL,
            EvtaVoCapability.ZERO_EDIT_ATTACH
    );

    @Override
    @NotNull
    public String getKind() {
        return kind;
    }

    @Override
    @NotNull
    public String getPlatform() {
        return platform;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @Override
    @NotNull
    public Set<EvtaVoCapability> getCapabilities() {
        return capabilities;
    }
}
