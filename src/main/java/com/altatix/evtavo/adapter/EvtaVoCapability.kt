package com.altatix.evtavo.adapter

/** What an adapter's targets can do; reported to clients by name. */
enum class EvtaVoCapability {
    INSPECT_UI_TO_CODE,
    LIVE_FOLLOW,
    CODE_TO_UI_HIGHLIGHT,
    CODE_TO_UI_REVEAL,
    ZERO_EDIT_ATTACH,
}
