// Stand-in for the Live Inspect Vite plugin (wtfcodeEvtaVo), built by another deployable.
