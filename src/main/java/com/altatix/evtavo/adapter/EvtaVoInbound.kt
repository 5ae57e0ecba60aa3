/*
 * Decoded forms of the five app-to-host message kinds; a when over this sealed class has to handle
 * each of them.
 */
package com.altatix.evtavo.adapter

import com.altatix.client.evtavo.EvtaVoEvent
import com.altatix.client.evtavo.EvtaVoFocusAck

/** One app→host message, as an InspectAdapter decodes it. */
sealed class EvtaVoInbound {
    /**
     * Hello carries the token that is checked before a target joins.
     */
    data class Hello(
        val token: String,
        val targetId: String,
        val name: String,
        val root: String?,
        val activeRoute: String?,
    ) : EvtaVoInbound()

    data class Event(val event: EvtaVoEvent) : EvtaVoInbound()

    data class FocusAck(val ack: EvtaVoFocusAck) : EvtaVoInbound()

    data class RouteChanged(val targetId: String, val activeRoute: String) : EvtaVoInbound()

    data class Bye(val targetId: String) : EvtaVoInbound()
}
