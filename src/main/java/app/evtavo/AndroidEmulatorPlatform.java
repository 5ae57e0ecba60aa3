/*
 * Describes an Android emulator or device target to the adapter base through fixed values, each
 * handed back unchanged by its getter; kind and platform here are the same string, "android".
 */
package app.evtavo;

import com.altatix.evtavo.adapter.EvtaVoCapability;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Android on Emulator or Device.
 */
public final class AndroidEmulatorPlatform extends BaseInspectAdapter {

    @NotNull
    private final String kind = "android";

    @NotNull
    private final String platform = "android";

    @NotNull
    private final String displayName = "Android (Emulator / Device)";

    /**
     * Built once per instance with Kotlin setOf, which keeps this insertion order; unlike the
     * React Web adapter, it offers no ZERO_EDIT_ATTACH.
     */
    @NotNull
    private final Set<EvtaVoCapability> capabilities = SetsKt.setOf(
            EvtaVoCapability.INSPECT_UI_TO_CODE,
            EvtaVoCapability.LIVE_FOLLOW,
            EvtaVoCapability.CODE_TO_UI_HIGHLIGHT,
            EvtaVoCapability.CODE_TO_UI_REVEAL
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
        // Returns the same set instance on every call.
        return capabilities;
    }
}
