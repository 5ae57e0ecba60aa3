// Stand-in for the Live Inspect browser runtime, built by another deployable.
