/*
 * Read-only facts an endpoint's secure element gives about itself: whether it is personalized, its
 * identifiers, versions and file system size, and the hash and encryption algorithms it uses.
 */
package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm
import com.assaabloy.seos.access.crypto.HashAlgorithm

/** What the endpoint's secure element tells of itself. */
interface EndpointInfo {
    fun isPersonalized(): Boolean

    fun getSeosId(): String?

    fun getDirectDownloadURL(): String?

    fun getUsername(): String?

    fun getHashAlgorithm(): HashAlgorithm

    /**
     * This getter and the hash algorithm getter return non-null values, unlike the string getters,
     * so an implementation must always supply an algorithm.
     */
    fun getEncryptionAlgorithm(): EncryptionAlgorithm

    fun getAllocatedFileSystemSize(): String?

    fun getEndpointAppVersion(): String?

    fun getToolsVersion(): String?

    fun getFileSystemVersion(): String?
}
