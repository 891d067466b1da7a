/*
 * Drives full lock-B openings through the SDK entry point under Robolectric. The setup step fakes
 * a Bluetooth-ready phone and binds the SDK's BLE service. Each opening starts the SDK with a key
 * provider, idles the main looper so the service binds, lets the lock advertise and then advances
 * simulated time before reading what the callbacks recorded. The SDK singleton and the connection
 * cache are reset by reflection before each test, so every test starts from fresh SDK state. The
 * one test runs three openings in order on the same SDK instance and lock, so the lock's opening
 * count carries over between them.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.saltosystems.justinmobile.sdk.ble.JustinBleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import salto.KeyProvider
import salto.SaltoCallback
import salto.SaltoSdk
import saltoerrors.SaltoError
import saltokeys.Key2
import saltokeys.SaltoResult
import saltoparams.BleConnectionManager
import saltoparams.KeyResult
import saltoparams.RetrieveParams
import saltoparams.SaltoMode
import stubs.device.LockBDevice
import java.time.Duration

/** Opening a door of lock system B through the SDK entry and app/ble, against the lock stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockBTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Also given to the lock, so in the first two openings only the AES key differs.
     */
    private val idd = "1122334455667788"
    /**
     * The lock's own AES key; the test expects only reservationKey(doorKey) to open.
     */
    private val doorKey = "000102030405060708090A0B0C0D0E0F"

    /** A reservation's key as the backend issues it: kN, IDD and AES key records (private-class TLVs 5, 6, 7). */
    private fun reservationKey(aesKey: String) = "C510" + "A5".repeat(16) + "C608" + idd + "C710" + aesKey

    /**
     * Keeps only the last value each callback delivered; the test reads the fields after the
     * looper has been advanced.
     */
    private class Outcome : SaltoCallback {
        var started = false
        var error: SaltoError? = null
        var result: SaltoResult? = null
        override fun onStarted() { started = true }
        override fun onError(error: SaltoError) { this.error = error }
        override fun onResult(result: SaltoResult) { this.result = result }
    }

    @Before
    fun phone() {
        // Scan and connect permissions, the BLE feature and an enabled adapter are set up here, so
        // the SDK's checks let an opening start.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // Robolectric does not create bound services by itself, so the service is set up here and
        // its binder is registered for this intent's component.
        val intent = Intent(context, JustinBleService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindService(
            intent.component, Robolectric.setupService(JustinBleService::class.java).onBind(intent))
        // the SDK instance and the cached connections outlive a test's application
        SaltoSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (BleConnectionFactory::class.java.getDeclaredField("connectorCache").apply { isAccessible = true }
            .get(BleConnectionFactory) as MutableMap<*, *>).clear()
    }

    /**
     * Returns whatever the callbacks recorded within 11 seconds of simulated main-looper time.
     * With a null lock, nothing advertises.
     */
    private fun open(sdk: SaltoSdk, key: String, lock: LockBDevice?): Outcome {
        val outcome = Outcome()
        val provider = object : KeyProvider {
            // Key2 parses the string here, before startOpening, so a malformed key throws out of
            // open itself.
            val key = Key2(key)
            override fun provide(params: KeyResult) = this.key
        }
        val params = RetrieveParams.Builder().connectionMode(BleConnectionManager.STANDARD_MODE).saltoMode(SaltoMode.V1).build()
        sdk.startOpening(provider, outcome, params)
        shadowOf(Looper.getMainLooper()).idle() // the service binds
        // Advertising starts only after the first idle, once the service is bound.
        lock?.advertise(-40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        return outcome
    }

    @Test
    fun theReservationsKeyOpensItsDoorAndNothingElseDoes() {
        val lock = LockBDevice("C4:7F:51:00:00:01", HexUtil.parseBytes("0011223344556677"),
            HexUtil.parseBytes("00000065"), HexUtil.parseBytes(idd), HexUtil.parseBytes(doorKey))
        val sdk = SaltoSdk.getInstance(context)
        // Lets work posted while the instance was created run before the first opening.
        shadowOf(Looper.getMainLooper()).idle()

        val opened = open(sdk, reservationKey(doorKey), lock)
        assertTrue(opened.started)
        assertNull(opened.error)
        assertEquals(2, opened.result!!.resultCode())
        assertNotNull(opened.result!!.audit)
        assertEquals(1, lock.openings())

        // the right IDD with another AES key: the lock's nonce check refuses it
        val refused = open(sdk, reservationKey("F0E0D0C0B0A090807060504030201000"), lock)
        // Result code 3 with the count still at 1: the lock answered but did not open.
        assertEquals(3, refused.result!!.resultCode())
        assertEquals(1, lock.openings())

        // Nothing advertises, so the SDK reports error 410 through onError and never calls
        // onResult.
        val noLock = open(sdk, reservationKey(doorKey), null)
        assertEquals(410, noLock.error!!.code)
        assertNull(noLock.result)
    }
}
