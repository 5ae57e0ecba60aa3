package com.altatix.evtavo.android

/** One row of `adb devices -l`. */
data class AdbDevice(
    val serial: String,
    val state: String,
    val model: String?,
    val isEmulator: Boolean,
) {
    // adb reports a usable device with the state "device"; offline and unauthorized ones are not.
    val isOnline: Boolean
        get() = state == "device"
}
