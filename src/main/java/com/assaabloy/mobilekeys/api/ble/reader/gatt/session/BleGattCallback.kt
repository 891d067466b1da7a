package com.assaabloy.mobilekeys.api.ble.reader.gatt.session

/** The GATT callback handed to ReaderScanController (the first commit calls no member of it). */
interface BleGattCallback
