// Stand-in for the Live Inspect runtime shared with React Native, built by another deployable.
