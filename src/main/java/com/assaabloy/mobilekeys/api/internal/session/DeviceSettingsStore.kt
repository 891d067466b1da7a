/*
 * Reports device facts (manufacturer, model, OS version, carrier, NFC, HCE and BLE support, root
 * state) and keeps a few values in two preference stores: a plain private SharedPreferences file
 * and an encrypted one opened through EncryptedSharedPreferences. Construction first moves legacy
 * preference values into the plain store, then starts a reflective root check and a
 * SecurityChecker check, both of which can set the shared RootState flag that isRooted reads.
 * Every secure read and write goes through getSecurePrefs, which opens the encrypted file once and
 * falls back to the plain file if opening fails with a security or I/O error. Key, file and
 * service names are built at run time by decodeChars and decodeBlocks, whose helper methods are
 * resolved by reflection and memoised in ReflectionCache under integer keys.
 */
package com.assaabloy.mobilekeys.api.internal.session

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder
import com.assaabloy.mobilekeys.api.internal.util.SecurityChecker
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.cipher.runtime.BlockCipher
import com.cipher.runtime.CharState
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.security.GeneralSecurityException
import java.util.UUID

/**
 * Provides device information and stores device-related values in shared preferences
 */
@SuppressLint("ApplySharedPref")
class DeviceSettingsStore(private val context: Context) : DeviceInfo {
    // Secure preferences, opened lazily and cached
    private var cachedPrefs: SharedPreferences? = null
    /**
     * Taken once when the instance is built. elapsedRealtime keeps counting through deep sleep and
     * ignores wall-clock changes, so getElapsedMillis gives the uptime of this instance.
     */
    private val startTime = SystemClock.elapsedRealtime()

    /**
     * Migration runs first so that the plain store already holds the moved values before any
     * getter reads it. The asynchronous root check gets no listener. The synchronous check is
     * skipped if the first one has already set RootState.
     */
    init {
        migrateLegacyPrefs()
        runRootCheck(null)
        checkRootStatus()
    }

    override val deviceManufacturer: String
        get() = Build.MANUFACTURER

    override val deviceModel: String
        get() = Build.MODEL

    override val appVersionName: String?
        get() {
            // The package is looked up by a decoded name with flags 0. If that package is not
            // installed, the getter returns a decoded fallback string instead of throwing.
            return try {
                val packageManager = context.getPackageManager()
                packageManager.getPackageInfo(
                    decodeChars(
                        true,
                        148 - (Process.myPid() shr 22),
                        14 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L),
                        Color.alpha(0) + 37,
                        ""
                    ), 0
                ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                decodeBlocks(intArrayOf(), 7 - TextUtils.getTrimmedLength(""))
            }
        }

    override val osKey: String
        get() {
            // Built fresh on each read from decoded characters. The false flag means the decoded
            // characters are not reversed.
            return decodeChars(
                false,
                118 - Color.argb(0, 0, 0, 0),
                1 - ((Process.getThreadPriority(0) + 20) shr 6),
                2 - Process.getGidForName(""),
                ""
            )
        }

    override fun getOsVersion(): String {
        // A decoded label is placed before the platform release string, so the result changes only
        // when the OS release changes.
        return decodeChars(
            true,
            138 - TextUtils.indexOf("", '0'),
            1 - Drawable.resolveOpacity(0, 0),
            ExpandableListView.getPackedPositionGroup(0L) + 8,
            ""
        ) + Build.VERSION.RELEASE
    }

    override fun getPlatformName(): String {
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        return decodeChars(
            true,
            97 - zoomControlsTimeout.compareTo(0L),
            3 - TextUtils.indexOf("", "", 0, 0),
            TextUtils.indexOf("", "", 0) + 8,
            ""
        )
    }

    override fun getCarrierName(): String {
        // The service name is decoded and the result is cast to a nullable TelephonyManager, so a
        // device without that service falls through to the fallback.
        val telephonyManager = context.getSystemService(
            decodeChars(
                true,
                SystemClock.uptimeMillis().compareTo(0L) + 153,
                (ViewConfiguration.getJumpTapTimeout() shr 16) + 1,
                (ViewConfiguration.getScrollBarSize() shr 8) + 5,
                ""
            )
        ) as TelephonyManager?
        if (telephonyManager != null && !telephonyManager.simOperatorName.isEmpty()) {
            return telephonyManager.simOperatorName
        }
        // Reached when there is no telephony service or the SIM operator name is empty, for
        // example with no SIM inserted.
        return decodeBlocks(intArrayOf(), 7 - (ViewConfiguration.getKeyRepeatDelay() shr 16))
    }

    override fun isRooted(): Boolean {
        // RootState lives outside this instance, so every DeviceSettingsStore shares the verdict.
        // Nothing in this class clears it once markRooted has run.
        return RootState.isRooted
    }

    override fun checkRootStatus() {
        // The RootState test comes first, so the SecurityChecker scan is skipped once the device
        // has been flagged.
        if (!RootState.isRooted && SecurityChecker.check(context)) {
            RootState.markRooted()
        }
    }

    override fun runRootCheck(internalRootCheckListener: InternalRootCheckListener?) {
        // The root-check class is built with (Context, listener), and then a public no-argument
        // method is called on the new object. The constructor and the method are each resolved
        // once and cached under their own key. rethrowingCause unwraps the reflection wrapper, so
        // callers see the exception the check itself threw.
        if (!RootState.isRooted) {
            rethrowingCause {
                val rootCheck = (cachedMember(696245114) {
                    (ReflectionCache.resolveClass(
                        TextUtils.indexOf("", '0') + 137,
                        (1 - SystemClock.elapsedRealtimeNanos().compareTo(0L)).toChar(),
                        45 - signOf(AudioTrack.getMinVolume())
                    ) as Class<*>).getDeclaredConstructor(Context::class.java, InternalRootCheckListener::class.java)
                } as Constructor<*>).newInstance(context, internalRootCheckListener)
                (cachedMember(1888659244) {
                    (ReflectionCache.resolveClass(
                        signOf(PointF.length(0.0f, 0.0f)) + 136,
                        (ViewConfiguration.getMaximumFlingVelocity() shr 16).toChar(),
                        TextUtils.getCapsMode("", 0, 0) + 45
                    ) as Class<*>).getMethod("")
                } as Method).invoke(rootCheck)
            }
            // On this path the listener is never called directly. It is only handed to the
            // reflectively built object, and it may be null, as it is when the constructor calls
            // this method.
            return
        }
        // When the device is already flagged, no check runs and the listener is told true straight
        // away.
        internalRootCheckListener?.onRootCheckCompleted(true)
    }

    override fun isBleSupported(): Boolean {
        return BleSupportHelper.supportsBle(context)
    }

    override fun hasRequiredFeature(): Boolean {
        // Asks the PackageManager whether a system feature, named by a decoded string, is present.
        return context.getPackageManager().hasSystemFeature(
            decodeChars(
                false,
                144 - (Process.myTid() shr 22),
                8 - View.MeasureSpec.getMode(0),
                (Process.myTid() shr 22) + 24,
                ""
            )
        )
    }

    fun registerPrefsListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Registers on the plain file only. Secure-store writes reach the listener only after
        // getSecurePrefs has fallen back to that same file. SharedPreferences holds listeners
        // weakly, so the caller must keep a strong reference to the listener.
        getPlainPrefs().registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * commit blocks until the write is on disk. The class-level lint suppression allows this in
     * place of apply.
     */
    override fun saveString(secValue: String?) {
        val editor = getSecurePrefs().edit()
        // A null value removes the entry instead of storing a null.
        if (secValue == null) {
            editor.remove(
                decodeChars(
                    false,
                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 151,
                    17 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    KeyEvent.getModifierMetaStateMask().toByte() + 19,
                    ""
                )
            ).commit()
        } else {
            editor.putString(
                decodeChars(
                    false,
                    151 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                    17 - (KeyEvent.getMaxKeyCode() shr 16),
                    17 - TextUtils.lastIndexOf("", '0'),
                    ""
                ), secValue
            ).commit()
        }
    }

    /**
     * Returns -1 when nothing has been stored under the decoded key.
     */
    override fun getStoredLong(): Long {
        return getPlainPrefs().getLong(
            decodeChars(
                false,
                152 - TextUtils.lastIndexOf("", '0', 0),
                (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 2,
                TextUtils.getCapsMode("", 0, 0) + 8,
                ""
            ), -1L
        )
    }

    /**
     * Returns false when the decoded key is absent.
     */
    override fun getStoredFlag(): Boolean {
        return getPlainPrefs().getBoolean(
            decodeChars(
                false,
                149 - MotionEvent.axisFromString(""),
                SystemClock.uptimeMillis().compareTo(0L) + 3,
                TextUtils.indexOf("", "") + 15,
                ""
            ), false
        )
    }

    override fun getElapsedMillis(): Long {
        // Difference of two monotonic readings, so it is never negative within one process.
        // Example: built at 5000 ms and asked at 7500 ms gives 2500.
        return SystemClock.elapsedRealtime() - startTime
    }

    override fun isNfcEnabled(): Boolean {
        // The service is looked up by a decoded name and may be absent.
        val nfcManager: NfcManager? = context.getSystemService(
            decodeChars(
                true,
                151 - Process.getElapsedCpuTime().compareTo(0L),
                3 - ((Process.getThreadPriority(0) + 20) shr 6),
                KeyEvent.normalizeMetaState(0) + 3,
                ""
            )
        ) as NfcManager?
        if (nfcManager != null) {
            // getDefaultAdapter returns null on hardware without NFC, so that case reports false
            // rather than throwing.
            val adapter: NfcAdapter? = nfcManager.getDefaultAdapter()
            if (adapter != null) {
                return adapter.isEnabled()
            }
        }
        // The same result whether NFC is missing, has no adapter, or is switched off.
        return false
    }

    override fun isHceEnabled(): Boolean {
        // Reports whether this app's HceService component is enabled, as AndroidComponentUtil
        // determines it.
        return AndroidComponentUtil.isComponentEnabled(context, HceService::class.java)
    }

    /**
     * Opened lazily and cached for the life of the instance. If opening throws an exception other
     * than GeneralSecurityException or IOException, it propagates and cachedPrefs stays null, so
     * the next call tries again.
     */
    private fun getSecurePrefs(): SharedPreferences {
        if (cachedPrefs == null) {
            try {
                cachedPrefs = openSecurePrefs()
            } catch (e: Exception) {
                // Catches broadly but rethrows anything that is not a crypto or I/O failure, so
                // only those two kinds lead to the fallback.
                if (e !is GeneralSecurityException && e !is IOException) {
                    throw e
                }
                // The statistics recorder may be null, so the event is recorded only when one
                // exists.
                val statsLogger: StatisticsRecorder? = statisticsRecorder()
                logger.error(
                    decodeChars(
                        false,
                        140 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                        Color.blue(0) + 41,
                        64 - View.MeasureSpec.getSize(0),
                        ""
                    ), e
                )
                statsLogger?.record(
                    StatisticsEvent(
                        e,
                        StatisticsEvent.EventType.SECURE_STORAGE_ERROR
                    )
                )
                // After this fallback, every secure read and write in this instance uses the plain
                // file, and no later attempt is made to open the encrypted one.
                cachedPrefs = getPlainPrefs()
            }
        }
        // Never null here: the try branch assigns a value, the catch branch assigns a value or
        // rethrows.
        return cachedPrefs!!
    }

    private fun openSecurePrefs(): SharedPreferences {
        // The master key alias and the file name are both decoded strings.
        return openEncryptedPrefs(
            context,
            decodeBlocks(intArrayOf(), KeyEvent.keyCodeFromString("") + 19),
            decodeBlocks(intArrayOf(), -16777193 - Color.rgb(0, 0, 0))
        )
    }

    private fun getPlainPrefs(): SharedPreferences {
        // MODE_PRIVATE limits the file to this app's uid. Context returns the same cached instance
        // for the same name on every call.
        return context.getSharedPreferences(decodeBlocks(intArrayOf(), 20 - Color.alpha(0)), Context.MODE_PRIVATE)
    }

    // Moves values from older preference files into the plain preferences and removes the old files
    private fun migrateLegacyPrefs() {
        val legacyPrefs = context.getSharedPreferences(
            decodeBlocks(intArrayOf(), Process.getGidForName("") + 18),
            Context.MODE_PRIVATE
        )
        // This block runs only when the legacy file holds the decoded marker key. Otherwise the
        // first migration leaves all files untouched.
        if (legacyPrefs.contains(
                decodeChars(
                    false,
                    149 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                    4 - View.combineMeasuredStates(0, 0),
                    6 - KeyEvent.getModifierMetaStateMask().toByte(),
                    ""
                )
            )
        ) {
            // The boolean is copied into the plain store with false as the default, and commit
            // writes it before the legacy data is removed.
            val editor = getPlainPrefs().edit()
            val flagKey = decodeChars(
                false,
                149 - KeyEvent.keyCodeFromString(""),
                Color.blue(0) + 4,
                8 - signOf(ViewConfiguration.getScrollFriction()),
                ""
            )
            val oldPrefs = context.getSharedPreferences(
                decodeBlocks(intArrayOf(), (Process.myPid() shr 22) + 17),
                Context.MODE_PRIVATE
            )
            editor.putBoolean(
                flagKey,
                oldPrefs.getBoolean(
                    decodeChars(
                        false,
                        Process.getGidForName("") + 150,
                        KeyEvent.getDeadChar(0, 0) + 4,
                        signOf(ViewConfiguration.getScrollFriction()) + 6,
                        ""
                    ), false
                )
            ).commit()
            // Clearing through the editor also empties the SharedPreferences instance that Context
            // caches in memory, which deleting the file on disk alone would not do.
            context.getSharedPreferences(
                decodeBlocks(intArrayOf(), 16 - MotionEvent.axisFromString("")),
                Context.MODE_PRIVATE
            ).edit().clear().commit()
            // Removes the legacy backing file. A failed delete is only logged, so migration
            // continues.
            deleteStoredFile(
                context,
                decodeBlocks(intArrayOf(), KeyEvent.getModifierMetaStateMask().toByte() + 18),
                logger
            )
        }
        // The second migration is independent of the first and is guarded by its own marker key in
        // a separately named legacy file.
        val timestampPrefs = context.getSharedPreferences(
            decodeChars(
                true,
                153 - TextUtils.indexOf("", "", 0),
                11 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                TextUtils.indexOf("", "") + 18,
                ""
            ), Context.MODE_PRIVATE
        )
        if (timestampPrefs.contains(
                decodeChars(
                    false,
                    signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)) + 153,
                    1 - TextUtils.indexOf("", '0'),
                    8 - (ViewConfiguration.getEdgeSlop() shr 16),
                    ""
                )
            )
        ) {
            val editor = getPlainPrefs().edit()
            val longKey = decodeChars(
                false,
                signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 153,
                2 - TextUtils.getOffsetAfter("", 0),
                ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 7,
                ""
            )
            val oldPrefs = context.getSharedPreferences(
                decodeChars(
                    true,
                    (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 153,
                    11 - KeyEvent.getDeadChar(0, 0),
                    18 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)),
                    ""
                ), Context.MODE_PRIVATE
            )
            // The long is copied with -1 as the default, the same absent value that readLongValue
            // and getStoredLong use.
            editor.putLong(
                longKey,
                oldPrefs.getLong(
                    decodeChars(
                        false,
                        153 - View.combineMeasuredStates(0, 0),
                        KeyEvent.getDeadChar(0, 0) + 2,
                        ExpandableListView.getPackedPositionType(0L) + 8,
                        ""
                    ), -1L
                )
            ).commit()
            // Empties the legacy store before deleting its file, as in the first migration, so no
            // stale in-memory copy survives.
            context.getSharedPreferences(
                decodeChars(
                    true,
                    (ViewConfiguration.getPressedStateDuration() shr 16) + 153,
                    11 - TextUtils.indexOf("", ""),
                    ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 17,
                    ""
                ), Context.MODE_PRIVATE
            ).edit().clear().commit()
            deleteStoredFile(
                context,
                decodeChars(
                    true,
                    TextUtils.indexOf("", '0') + 154,
                    11 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                    SystemClock.currentThreadTimeMillis().compareTo(-1L) + 17,
                    ""
                ), logger
            )
        }
    }

    override fun removeSecureValue() {
        // Removing a key that is not present changes nothing. commit still runs synchronously.
        getSecurePrefs().edit().remove(
            decodeChars(
                false,
                122 - ExpandableListView.getPackedPositionChild(0L),
                (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 2,
                12 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                ""
            )
        ).commit()
    }

    override fun createStableId(): String {
        // Each call makes a new random version-4 UUID in its 36-character text form and overwrites
        // any value already stored, so repeated calls do not give a stable value.
        val id = UUID.randomUUID().toString()
        getSecurePrefs().edit().putString(
            decodeChars(
                false,
                122 - TextUtils.lastIndexOf("", '0', 0, 0),
                2 - KeyEvent.keyCodeFromString(""),
                View.MeasureSpec.getMode(0) + 12,
                ""
            ), id
        ).commit()
        return id
    }

    override val stableId: String?
        get() {
            // Returns null until a value has been written under the decoded key.
            return getSecurePrefs().getString(
                decodeChars(
                    false,
                    122 - Process.getGidForName(""),
                    1 - TextUtils.indexOf("", '0'),
                    signOf(PointF.length(0.0f, 0.0f)) + 12,
                    ""
                ), null
            )
        }

    override fun writeLongValue(key: String?, value: Long) {
        // The caller's key gets a fixed suffix from timestampKey, so these entries cannot collide
        // with the unsuffixed keys in the same file.
        getPlainPrefs().edit().putLong(timestampKey(key), value).commit()
    }

    override fun readLongValue(key: String?): Long {
        // Returns -1 when the suffixed key has never been written.
        return getPlainPrefs().getLong(timestampKey(key), -1L)
    }

    override fun loadSecureString(): String? {
        return getSecurePrefs().getString(decodeBlocks(intArrayOf(), 15 - TextUtils.indexOf("", "")), null)
    }

    override fun loadSecureValue(): String? {
        val preferences = getSecurePrefs()
        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
        return preferences.getString(
            decodeChars(
                false,
                zoomControlsTimeout.compareTo(0L) + 150,
                17 - (ViewConfiguration.getTapTimeout() shr 16),
                17 - Process.getGidForName(""),
                ""
            ), null
        )
    }

    override fun storeSecureString(value: String?) {
        // SharedPreferences treats putString with a null value as a removal of that key.
        getSecurePrefs().edit().putString(
            decodeBlocks(intArrayOf(), (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 15),
            value
        ).commit()
    }

    override fun loadEncryptedString(): String? {
        return getSecurePrefs().getString(
            decodeBlocks(intArrayOf(), 19 - (ViewConfiguration.getJumpTapTimeout() shr 16)),
            null
        )
    }

    override fun storeEncryptedString(value: String?) {
        // As with the other secure setters, a null value removes the entry, and the value lands in
        // the plain file if the secure store has fallen back.
        getSecurePrefs().edit().putString(
            decodeBlocks(intArrayOf(), 19 - (ViewConfiguration.getDoubleTapTimeout() shr 16)),
            value
        ).commit()
    }

    override fun storePlainString(value: String?) {
        // Stored unencrypted in the plain file. A null value removes the key.
        getPlainPrefs().edit().putString(
            decodeBlocks(intArrayOf(), 16 - signOf(ViewConfiguration.getScrollFriction())),
            value
        ).commit()
    }

    override fun loadPlainString(): String? {
        // Returns null when the decoded key is absent.
        return getPlainPrefs().getString(
            decodeBlocks(intArrayOf(), 15 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)),
            null
        )
    }

    companion object {
        /**
         * nameKeyBytes is read only by decodeName, nameKeySeed is masked to form its seed, charKey
         * is passed to the per-character transform in decodeChars, and blockKeys feeds the key
         * schedule in decodeBlocks.
         */
        private val nameKeyBytes = byteArrayOf()
        private val nameKeySeed = 203
        private val charKey = 1656209887
        private val blockKeys = intArrayOf()

        /**
         * Resolved once when the companion is initialised, by calling a static method that takes a
         * Class argument, with this class. If that call fails, the companion, and so this class,
         * cannot be loaded.
         */
        private val logger: Log4KeysLogger = rethrowingCause {
            (cachedMember(-697036319) {
                (ReflectionCache.resolveClass(
                    KeyEvent.getModifierMetaStateMask().toByte() + 753,
                    (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(),
                    TextUtils.lastIndexOf("", '0', 0) + 44
                ) as Class<*>).getMethod("", Class::class.java)
            } as Method).invoke(null, DeviceSettingsStore::class.java) as Log4KeysLogger
        }

        /**
         * The master key uses the AES256_GCM scheme and lives in the Android Keystore under the
         * given alias. Preference names are encrypted deterministically with AES256_SIV so lookups
         * by name still work, and values use AES256_GCM. Creation can throw
         * GeneralSecurityException or IOException.
         */
        @JvmStatic
        fun openEncryptedPrefs(
            context: Context,
            masterKeyAlias: String,
            fileName: String
        ): SharedPreferences {
            return EncryptedSharedPreferences.create(
                context,
                fileName,
                MasterKey.Builder(context, masterKeyAlias).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        /**
         * Opens a plain preference file without needing an instance, so it skips the constructor's
         * migration and root checks.
         */
        @JvmStatic
        fun getPlainPrefsFor(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                decodeBlocks(intArrayOf(), (ViewConfiguration.getJumpTapTimeout() shr 16) + 20),
                Context.MODE_PRIVATE
            )
        }

        @JvmStatic
        fun deleteStoredFile(context: Context, filename: String?, log: Log4KeysLogger) {
            // The path is the app data directory (the parent of filesDir), plus a decoded
            // subdirectory, plus the file name with a decoded suffix appended. A null filename is
            // concatenated as the text null.
            val file: File = File(
                context.getFilesDir().getParent() + File.separator + decodeChars(
                    true,
                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 152,
                    8 - (ViewConfiguration.getTapTimeout() shr 16),
                    TextUtils.indexOf("", '0') + 13,
                    ""
                ),
                filename + decodeChars(
                    true,
                    (ViewConfiguration.getTapTimeout() shr 16) + 142,
                    1 - View.MeasureSpec.getSize(0),
                    Color.alpha(0) + 4,
                    ""
                )
            )
            // A missing file needs no action. A failed delete is logged at info level with its
            // absolute path and never throws.
            if (file.exists()) {
                if (!file.delete()) {
                    log.info(
                        decodeChars(
                            false,
                            140 - Gravity.getAbsoluteGravity(0, 0),
                            33 - View.getDefaultSize(0, 0),
                            TextUtils.lastIndexOf("", '0') + 37,
                            ""
                        ), file.absolutePath
                    )
                }
            }
        }

        private fun statisticsRecorder(): StatisticsRecorder? {
            // Reaches the global MobileKeysApi singleton and casts its mobileKeys to
            // InternalMobileKeys. The recorder it returns may be null.
            return (MobileKeysApi.getInstance().mobileKeys as InternalMobileKeys).statisticsRecorder()
        }

        private fun timestampKey(key: String?): String {
            // The suffix is built from two decoded parts. A null key becomes the text null, so
            // readLongValue(null) and readLongValue("null") share one entry.
            return key + decodeChars(
                true,
                ExpandableListView.getPackedPositionGroup(0L) + 142,
                -TextUtils.indexOf("", '0', 0, 0),
                -TextUtils.indexOf("", '0'),
                ""
            ) + decodeChars(
                true,
                TextUtils.indexOf("", "", 0, 0) + 151,
                Color.argb(0, 0, 0, 0) + 10,
                TextUtils.getOffsetBefore("", 0) + 12,
                ""
            )
        }

        /**
         * Gives 1, 0 or -1. NaN fails both tests and gives -1, while -0.0f equals 0.0f and gives
         * 0.
         */
        private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

        private fun signOf(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1

        // Returns the reflective member stored under the key, resolving and storing it on first use
        private fun cachedMember(key: Int, resolve: () -> Any): Any {
            // Resolution runs only on a miss. A resolver that throws stores nothing, so the next
            // call retries. Call sites that share a key must resolve the same member, because only
            // the first resolver to run is ever used.
            val members = ReflectionCache.members
            var member = members[key]
            if (member == null) {
                member = resolve()
                members[key] = member
            }
            return member
        }

        // Runs the block and rethrows the cause of a failure when there is one
        private inline fun <T> rethrowingCause(block: () -> T): T {
            try {
                // Method.invoke and Constructor.newInstance wrap the callee's exception in
                // InvocationTargetException. Example: a wrapped IOException is rethrown as that
                // IOException. A Throwable with no cause is rethrown as it is.
                return block()
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        // Decodes an encoded string literal held as characters
        private fun decodeChars(reverse: Boolean, offset: Int, rotation: Int, length: Int, source: String): String {
            // Precondition: source must hold at least length characters, because chars is indexed
            // by position for every output slot.
            val chars = source.toCharArray()
            val state = CharState()
            var result = CharArray(length)
            state.index = 0
            // The loop never increments state.index itself. The reflective state method called at
            // the end of each pass must advance it, or the loop does not end.
            while (state.index < length) {
                val position = state.index
                state.current = chars[position]
                // Adds offset to the character code, and toChar keeps the low 16 bits. Example:
                // offset 3 applied to 'a' (97) gives 100.
                val shifted = (offset + state.current.code).toChar()
                result[position] = shifted
                // A static (int, int) method returns the final character, using the shifted code
                // and charKey. It overwrites the value just stored, which is only a placeholder.
                result[position] = rethrowingCause {
                    (cachedMember(-858023218) {
                        (ReflectionCache.resolveClass(
                            signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)) + 2624,
                            (31792 - View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(),
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 17
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                    } as Method).invoke(null, shifted.code, charKey) as Char
                }
                rethrowingCause {
                    (cachedMember(-1912469676) {
                        val stateClass = ReflectionCache.resolveClass(
                            signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)) + 1908,
                            ExpandableListView.getPackedPositionGroup(0L).toChar(),
                            20 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L)
                        ) as Class<*>
                        // The seed is nameKeySeed masked with 5. start is its negation, and end is
                        // passed as start + 1, so decodeName always receives end one above start.
                        val seed = (nameKeySeed and 5).toByte()
                        val start = (-seed).toByte()
                        stateClass.getMethod(
                            decodeName(seed, start.toInt(), (start + 1).toByte().toInt()),
                            Any::class.java,
                            Any::class.java
                        )
                    } as Method).invoke(null, state, state)
                }
            }
            // Rotates left by rotation positions. Example: length 5, rotation 2 turns abcde into
            // cdeab. rotation must not exceed length, or arraycopy throws. Zero or negative skips
            // the step.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
            }
            // Reversal runs after rotation, so a string that is both rotated and reversed
            // undergoes these two steps in that order.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = result[length - state.index - 1]
                    // Again the reflective state method must advance state.index for this loop to
                    // end. It is cached under the same key as in the first loop, so the second
                    // resolver here never runs once the first has.
                    rethrowingCause {
                        (cachedMember(-1912469676) {
                            val stateClass = ReflectionCache.resolveClass(
                                signOf(AudioTrack.getMinVolume()) + 1908,
                                (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                20 - Color.green(0)
                            ) as Class<*>
                            val seed = (nameKeySeed and 5).toByte()
                            val start = (-seed).toByte()
                            stateClass.getMethod(
                                decodeName(seed, start.toInt(), (start + 1).toByte().toInt()),
                                Any::class.java,
                                Any::class.java
                            )
                        } as Method).invoke(null, state, state)
                    }
                }
                result = reversed
            }
            // Interning makes equal decoded strings share one instance across calls.
            return String(result).intern()
        }

        // Decodes an encoded string literal held as 32-bit blocks
        private fun decodeBlocks(input: IntArray, length: Int): String {
            val cipher = BlockCipher()
            val block = CharArray(4)
            // Two ints produce four 16-bit characters, so the output has twice as many characters
            // as input has ints. Input is read in pairs and must have an even size.
            val output = CharArray(input.size * 2)
            val keys = blockKeys
            val transformedKeys = IntArray(keys.size)
            // Each key passes through a reflective int-to-int method. This array is used only for
            // its size, which equals the size of blockKeys.
            for (index in keys.indices) {
                transformedKeys[index] = rethrowingCause {
                    (cachedMember(463610232) {
                        (ReflectionCache.resolveClass(
                            (ViewConfiguration.getLongPressTimeout() shr 16) + 922,
                            Color.blue(0).toChar(),
                            Color.alpha(0) + 17
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    } as Method).invoke(null, keys[index]) as Int
                }
            }
            val keyCount = transformedKeys.size
            val schedule = IntArray(keyCount)
            val sourceKeys = blockKeys
            val expandedKeys = IntArray(sourceKeys.size)
            for (index in sourceKeys.indices) {
                // The same reflective method and cache key as the loop above, applied again to
                // blockKeys. The resulting array becomes the key schedule.
                expandedKeys[index] = rethrowingCause {
                    (cachedMember(463610232) {
                        (ReflectionCache.resolveClass(
                            (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 922,
                            (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                            17 - View.MeasureSpec.makeMeasureSpec(0, 0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    } as Method).invoke(null, sourceKeys[index]) as Int
                }
            }
            // The schedule must hold at least 18 entries: indexes 0 to 15 for the rounds, 16 and
            // 17 for the final mixing.
            System.arraycopy(expandedKeys, 0, schedule, 0, keyCount)
            cipher.blockIndex = 0
            // The loop does not advance blockIndex. The reflective cipher method called after the
            // output is written must advance it by 2 per block, matching the two ints read and the
            // four characters written.
            while (cipher.blockIndex < input.size) {
                var index = cipher.blockIndex
                val word = input[index]
                // Splits two ints into high and low 16-bit halves and then rejoins them. Example:
                // the word 0x00010002 becomes the characters 1 and 2, and left becomes 0x00010002
                // again.
                block[0] = (word shr 16).toChar()
                block[1] = word.toChar()
                block[2] = (input[index + 1] shr 16).toChar()
                index++
                block[3] = input[index].toChar()
                cipher.left = (block[0].code shl 16) + block[1].code
                cipher.right = (block[2].code shl 16) + block[3].code
                // permute runs once before the rounds and again after the output, so each block
                // starts from the schedule as the previous block left it.
                BlockCipher.permute(schedule)
                // Sixteen Feistel rounds: the left half is mixed with a round key and passed
                // through mix, the reflective method combines it into a new right half, and the
                // halves swap.
                for (round in 0 until 16) {
                    cipher.left = cipher.left xor schedule[round]
                    val mixed = BlockCipher.mix(cipher.left)
                    val next = rethrowingCause {
                        (cachedMember(-1767166647) {
                            (ReflectionCache.resolveClass(
                                181 - (ViewConfiguration.getLongPressTimeout() shr 16),
                                (18064 - Drawable.resolveOpacity(0, 0)).toChar(),
                                ExpandableListView.getPackedPositionChild(0L) + 54
                            ) as Class<*>).getMethod(
                                "",
                                Any::class.java,
                                Int::class.javaPrimitiveType,
                                Any::class.java,
                                Any::class.java
                            )
                        } as Method).invoke(null, cipher, mixed, cipher, cipher) as Int
                    }
                    cipher.left = cipher.right
                    cipher.right = next
                }
                // The last round's swap is undone, and then schedule entries 16 and 17 are mixed
                // into the two halves.
                val left = cipher.left
                val right = cipher.right
                cipher.left = right
                cipher.right = left
                val finalRight = left xor schedule[16]
                cipher.right = finalRight
                val finalLeft = right xor schedule[17]
                cipher.left = finalLeft
                block[0] = (finalLeft ushr 16).toChar()
                block[1] = finalLeft.toChar()
                block[2] = (finalRight ushr 16).toChar()
                block[3] = finalRight.toChar()
                BlockCipher.permute(schedule)
                // Each block fills four output characters starting at blockIndex * 2. With
                // blockIndex moving 2 per block, this is 4 * block number.
                val outputIndex = cipher.blockIndex * 2
                output[outputIndex] = block[0]
                output[outputIndex + 1] = block[1]
                output[outputIndex + 2] = block[2]
                output[outputIndex + 3] = block[3]
                rethrowingCause {
                    (cachedMember(-1262417949) {
                        val cipherClass = ReflectionCache.resolveClass(
                            1761 - (Process.myPid() shr 22),
                            View.MeasureSpec.getSize(0).toChar(),
                            20 - signOf(ViewConfiguration.getScrollFriction())
                        ) as Class<*>
                        val seed = 0.toByte()
                        val start = (seed - 1).toByte()
                        cipherClass.getMethod(
                            decodeName(seed, start.toInt(), (start + 1).toByte().toInt()),
                            Any::class.java,
                            Any::class.java
                        )
                    } as Method).invoke(null, cipher, cipher)
                }
            }
            // Only the first length characters are kept, so length must not exceed twice the size
            // of input.
            return String(output, 0, length).intern()
        }

        // Decodes the name of a reflectively called method
        private fun decodeName(seed: Byte, start: Int, end: Int): String {
            // The first byte comes from the seed. Each later byte subtracts a nameKeyBytes entry
            // from the previous value. position starts at start + 4 and is incremented before the
            // read, so the first entry used is start + 5.
            var value = 117 - seed * 51
            var position = start + 4
            // The array length is 1 - 2 * end, so end must be 0 or below. Example: end = -1 gives
            // 3 bytes.
            val bytes = ByteArray(1 - end * 2)
            val last = -(end * 2)
            var index = -1
            while (true) {
                index++
                position++
                bytes[index] = value.toByte()
                // last equals the array length minus one, so the loop fills each slot exactly once
                // and returns right after the final byte.
                if (index == last) {
                    // Each byte becomes the char with the same low eight bits
                    return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                }
                value -= nameKeyBytes[position]
            }
        }
    }
}
