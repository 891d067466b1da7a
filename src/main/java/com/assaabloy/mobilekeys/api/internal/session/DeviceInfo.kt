package com.assaabloy.mobilekeys.api.internal.session

/** What the engine knows and keeps of the phone: its make, capabilities, root state and stored values. */
interface DeviceInfo {
    val deviceManufacturer: String
    val deviceModel: String
    val appVersionName: String?
    val osKey: String
    val stableId: String?

    fun getOsVersion(): String
    fun getPlatformName(): String
    fun getCarrierName(): String
    fun isRooted(): Boolean
    fun checkRootStatus()
    fun runRootCheck(internalRootCheckListener: InternalRootCheckListener?)
    fun isBleSupported(): Boolean
    fun hasRequiredFeature(): Boolean
    fun saveString(secValue: String?)
    fun getStoredLong(): Long
    fun getStoredFlag(): Boolean
    fun getElapsedMillis(): Long
    fun isNfcEnabled(): Boolean
    fun isHceEnabled(): Boolean
    fun removeSecureValue()
    fun createStableId(): String
    fun writeLongValue(key: String?, value: Long)
    fun readLongValue(key: String?): Long
    fun loadSecureString(): String?
    fun loadSecureValue(): String?
    fun storeSecureString(value: String?)
    fun loadEncryptedString(): String?
    fun storeEncryptedString(value: String?)
    fun storePlainString(value: String?)
    fun loadPlainString(): String?

    /** The endpoint's server token, kept in the secure preferences. */
    fun getToken(): String? = loadSecureString()

    /** No push service is set up by the engine: no provider. */
    fun getPushProvider(): String? = null

    /** Whether the phone offers the system feature for a secure element API. */
    fun getOpenMobileApi(): String = hasRequiredFeature().toString()

    fun getMobileSdkVersion(): String? = appVersionName

    fun getDeviceDetails(): String = "$deviceManufacturer $deviceModel ${getOsVersion()}"

    /** The endpoint is gone from the server: its token is dropped. */
    fun onUninstallCompleted() = removeSecureValue()

    fun readPropertiesChecksum(): Long = readLongValue(PROPERTIES_CHECKSUM)

    fun savePropertiesChecksum(checksum: Long) = writeLongValue(PROPERTIES_CHECKSUM, checksum)

    /** Nothing is held open by the device info: nothing to let go. */
    fun release() {}

    companion object {
        /** Key of the checksum of the endpoint properties last sent to the server. */
        const val PROPERTIES_CHECKSUM = "propertiesChecksum"
    }
}
