package com.assaabloy.mobilekeys.api.ble.reader.scan.core

/** The reader registry handed to ReaderScanController (the first commit calls no member of it). */
interface ScanRegistry
