package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The one JSON mapper of Live Inspect: reads message trees, writes maps and the evtavo records. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
