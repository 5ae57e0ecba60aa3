// Stand-in for the Live Inspect React Native dev runtime (createReactNativeEvtaVo), built by another deployable.
