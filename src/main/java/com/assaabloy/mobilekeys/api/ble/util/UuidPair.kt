package com.assaabloy.mobilekeys.api.ble.util

import java.util.UUID

/** The service UUID that a reader of a lock service code advertises and the UUID of its characteristic. */
data class UuidPair(val serviceUuid: UUID, val characteristicUuid: UUID)
