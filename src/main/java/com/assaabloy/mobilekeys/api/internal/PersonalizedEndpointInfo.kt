/*
 * Serves EndpointInfo for a personalized secure element by forwarding each getter to the object
 * that holds the value. The endpoint parameters give the Seos id, user name, file system size,
 * tools version and file system version. The selection result gives the hash and encryption
 * algorithms and the applet version. The environment gives the download URL.
 */
package com.assaabloy.mobilekeys.api.internal

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.session.DeviceInfo
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm
import com.assaabloy.seos.access.crypto.HashAlgorithm
import com.assaabloy.seos.access.domain.EndpointParameters
import com.assaabloy.seos.access.domain.SelectionResult

/** The endpoint info read from a secure element that has been set up (personalized) at a server. */
class PersonalizedEndpointInfo(
    record: EnvironmentRecord,
    private val environment: Environment?,
    private val parameters: EndpointParameters,
    private val selectionResult: SelectionResult,
    val deviceDetails: String?,
    val deviceInfo: DeviceInfo
) : EndpointInfo {

    /**
     * Copied once at construction, and the record itself is not kept; an EMPTY record gives -1.
     */
    @JvmField
    val environmentCode: Int = record.environmentCode()

    override fun isPersonalized(): Boolean = true

    override fun getSeosId(): String? = parameters.seosId()

    /**
     * Null when no environment was passed in.
     */
    override fun getDirectDownloadURL(): String? = environment?.url()

    override fun getUsername(): String? = parameters.username()

    override fun getHashAlgorithm(): HashAlgorithm = selectionResult.hashAlgorithm()

    override fun getEncryptionAlgorithm(): EncryptionAlgorithm = selectionResult.encryptionAlgorithm()

    override fun getAllocatedFileSystemSize(): String? = parameters.allocatedFileSystemSize().toString()

    override fun getEndpointAppVersion(): String? = selectionResult.appletVersion()

    override fun getToolsVersion(): String? = parameters.toolsVersion()

    override fun getFileSystemVersion(): String? = parameters.fileSystemVersion()
}
