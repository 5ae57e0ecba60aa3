/*
 * Describes a React Native app in the iOS Simulator to the adapter base through fixed values, each
 * returned as is by its getter, with the same four capabilities as the Android adapter.
 */
package app.evtavo;

import com.altatix.evtavo.adapter.EvtaVoCapability;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

/**
 * React Native running in the iOS Simulator.
 */
public final class ReactNativeIosPlatform extends BaseInspectAdapter {
    @NotNull
    private final String kind = "react-native-ios";

    /**
     * Unlike the Android adapter, kind and platform differ here: the kind names the framework and
     * the platform names the simulator, so code that reads getPlatform sees "ios-simulator".
     */
    @NotNull
    private final String platform = "ios-simulator";

    @NotNull
    private final String displayName = "React Native (iOS Simulator)";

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
        // Returns the one set built at construction; no copy is made per call.
        return capabilities;
    }
}
