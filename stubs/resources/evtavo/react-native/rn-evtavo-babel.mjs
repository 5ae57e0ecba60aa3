// Stand-in for the Live Inspect React Native Babel plugin, built by another deployable.
