package app.reservation

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderScanService
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import it.cydenia.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import request.CheckReservationTask
import result.ResultCode
import stubs.device.ReaderDevice
import stubs.server.CredentialServer
import stubs.server.HotelBackendServer
import java.lang.ref.WeakReference

/**
 * Lock system A through its stand-in: endpoint setup and key update against the credential server,
 * and a tap at a reader. The tap tests use a TapOpeningTrigger subclass that records the sessions;
 * they belong on app/menu/ProximityTapTrigger (with its vibration) once that compiles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LockATest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: HotelBackendServer
    private lateinit var credentials: CredentialServer
    private val keys get() = MobileKeysApi.getInstance().mobileKeys

    private class RecordingTrigger(context: Context) : TapOpeningTrigger(context) {
        val sessions = mutableListOf<OpeningStatus?>()
        override fun onSessionFinished(readerAddress: String?, status: OpeningStatus?, type: OpeningType?) {
            sessions.add(status)
        }
    }

    @Before
    fun start() {
        val base = Uri.parse(context.getString(R.string.baseUrl))
        backend = HotelBackendServer().start(base.port, base.path!!)
        backend.addReservation(HotelBackendServer.Reservation().apply {
            code = "R-100"; doorId = "101"; checkInDate = "2026-12-14"; checkOutDate = "2026-12-18"
            companyId = 7; lockProvider = HotelBackendServer.LOCK_ASSA; invitationCode = "INV-100"
        })
        val url = Uri.parse(context.getString(R.string.credentialServerUrl))
        credentials = CredentialServer(backend, 1).start(url.port, url.path!!)
        val scanConfiguration = ScanConfiguration.Builder(arrayOf<OpeningTrigger>(TapOpeningTrigger(context)), 1)
            .setRssiSensitivity(RssiSensitivity.HIGH)
            .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
            .setConnectingToReaderStopsScanning(false)
            .build()
        val apiConfiguration = ApiConfiguration.Builder().setApplicationId("AAH-CYDENIA")
            .setApplicationDescription("CYDENIA 1.4").build()
        MobileKeysApi.getInstance().initialize(context, apiConfiguration, scanConfiguration)
    }

    @After
    fun stop() {
        credentials.stop()
        backend.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", done())
    }

    /** Runs one key transaction; null when it completed, else its failure's error code. */
    private fun transaction(call: (MobileKeysCallback) -> Unit): MobileKeysApiErrorCode? {
        var result: Pair<MobileKeysApiErrorCode?, Unit>? = null
        call(object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() { result = null to Unit }
            override fun handleMobileKeysTransactionFailed(exception: MobileKeysException) {
                result = exception.errorCode to Unit
            }
        })
        waitFor { result != null }
        return result!!.first
    }

    private fun setup(invitationCode: String) =
        transaction { keys.endpointSetup(it, invitationCode, EndpointSetupConfiguration.Builder().build()) }

    @Test
    fun setupRedeemsAKnownInvitationCodeOnce() {
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, setup("NOPE"))
        assertFalse(keys.isEndpointSetupComplete)
        assertNull(setup("INV-100"))
        assertTrue(keys.isEndpointSetupComplete)
        assertEquals(listOf("x:1:101"), keys.listMobileKeys().map { it.label })
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, setup("INV-100"))
        credentials.stop()
        assertEquals(MobileKeysApiErrorCode.SERVER_UNREACHABLE, setup("INV-100"))
        assertEquals(1, keys.listMobileKeys().size)
    }

    @Test
    fun keyUpdateAfterCheckOutRevokesTheKey() {
        assertEquals(MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, transaction { keys.endpointUpdate(it) })
        setup("INV-100")
        assertNull(transaction { keys.endpointUpdate(it) })
        assertEquals(1, keys.listMobileKeys().size)

        var checkOut: ResultCode? = null
        CheckReservationTask(WeakReference(context), object : CheckReservationTask.StatusListener {
            override fun onResult(result: ResultCode) { checkOut = result }
        }).execute("R-100")
        waitFor { checkOut != null }
        assertEquals(ResultCode.SUCCESS, checkOut)

        assertNull(transaction { keys.endpointUpdate(it) })
        assertTrue(keys.listMobileKeys().isEmpty())
    }

    @Test
    fun aTapOpensTheKeysDoorAndAnotherDoorRefuses() {
        setup("INV-100")
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val trigger = RecordingTrigger(context)
        val controller = MobileKeysApi.getInstance().readerConnectionController
        controller.scanConfiguration.rootOpeningTrigger.add(trigger)
        val events = mutableListOf<String>()
        val connections = ReaderConnectionCallback(context)
        connections.registerReceiver(object : ReaderConnectionListener {
            override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) { events.add("opened") }
            override fun onReaderConnectionFailed(reader: Reader, openingType: OpeningType, status: OpeningStatus) {
                events.add("failed $status")
            }
            override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) { events.add("closed") }
        })
        try {
            val notification = Notification.Builder(context, "cydenia_unlock")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build()
            controller.startForegroundScanning(notification)
            // Android's part: start the service that was asked for
            val service = Robolectric.buildService(ReaderScanService::class.java,
                shadowOf(context).nextStartedService).create().startCommand(0, 1).get()
            assertSame(notification, shadowOf(service).lastForegroundNotification)

            val door101 = ReaderDevice("00:11:22:33:44:01", 1, "101", credentials.siteKey())
            door101.advertise(-90)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(trigger.sessions.isEmpty())

            door101.advertise(-50)
            waitFor { trigger.sessions.size == 1 }
            assertEquals(OpeningStatus.SUCCESS, trigger.sessions[0])
            assertEquals(1, door101.openings())

            val door102 = ReaderDevice("00:11:22:33:44:02", 1, "102", credentials.siteKey())
            door102.advertise(-50)
            waitFor { trigger.sessions.size == 2 }
            assertEquals(OpeningStatus.ACCESS_DENIED, trigger.sessions[1])
            assertEquals(0, door102.openings())
            assertEquals(listOf("opened", "closed", "opened", "failed ACCESS_DENIED"), events)
        } finally {
            connections.unregisterReceiver()
        }
    }
}
