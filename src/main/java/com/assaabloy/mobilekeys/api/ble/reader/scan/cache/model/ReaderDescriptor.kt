package com.assaabloy.mobilekeys.api.ble.reader.scan.cache.model

import com.assaabloy.mobilekeys.api.ble.reader.session.link.params.LinkParameters
import java.util.UUID

/** What the tracker knows of a reader: its id, its link parameters, a text about it and a version. */
class ReaderDescriptor(
    val id: UUID,
    val linkParameters: LinkParameters,
    val info: String,
    val version: Int
)
