package com.assaabloy.mobilekeys.api.internal.storage

import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.bouncycastle.util.encoders.Base64

/** Moves the records kept in preferences from an old store to a new one. */
internal object KeyStorageMigrator {

    /**
     * Each preference text that holds a record (Base64 of its bytes) is decrypted with [oldStorage],
     * encrypted again with [newStorage] and written back; false when the preferences were not written.
     */
    @JvmStatic
    fun migrate(newStorage: StorageCipher, oldStorage: StorageCipher, preferences: SharedPreferences): Boolean {
        val editor = preferences.edit()
        for ((key, value) in preferences.all) {
            if (value !is String) continue
            val record = try {
                oldStorage.decryptRecord(Base64.decode(value), null)
            } catch (e: RuntimeException) {
                continue
            }
            val data = try {
                oldStorage.decrypt(record)
            } catch (e: ApiException) {
                return false
            }
            editor.putString(key, Base64.toBase64String(newStorage.encryptRecord(newStorage.encrypt(data, record.alias))))
        }
        return editor.commit()
    }
}
