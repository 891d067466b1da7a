/*
 * Tests lock system A's key SDK directly rather than through the pages. transaction turns a
 * callback-based key operation into a blocking call that returns null on success or the failure's
 * error code. The setup and update tests chain such calls against the credential server and the
 * backend's desk check-out. The tap test hooks ProximityTapTrigger into the reader connection
 * controller, starts foreground scanning, starts the scan service by hand and moves two readers by
 * signal strength. The socket test opens a network reader against a local server port.
 */
package app.reservation

import android.Manifest
import android.app.Notification
import android.net.Uri
import android.os.Vibrator
import app.AppHarness
import app.menu.ProximityTapTrigger
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderScanService
import com.assaabloy.mobilekeys.api.internal.network2.SocketResource
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.ResultCode
import stubs.device.ReaderDevice
import java.net.ServerSocket

/**
 * Lock system A through its stand-in: endpoint setup and key update against the credential server,
 * and a tap at a reader through the app's ProximityTapTrigger.
 */
@RunWith(RobolectricTestRunner::class)
class LockATest : AppHarness() {
    /**
     * A getter, so each use asks the current API instance for its key store.
     */
    private val keys get() = MobileKeysApi.getInstance().mobileKeys

    /** Runs one key transaction; null when it completed, else its failure's error code. */
    private fun transaction(call: (MobileKeysCallback) -> Unit): MobileKeysApiErrorCode? {
        // The Pair separates "not finished" (null) from "completed" (a pair whose first value is
        // null).
        var result: Pair<MobileKeysApiErrorCode?, Unit>? = null
        call(object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() { result = null to Unit }
            override fun handleMobileKeysTransactionFailed(exception: MobileKeysException) {
                result = exception.errorCode to Unit
            }
        })
        // Blocks until either callback has set result.
        waitFor { result != null }
        return result!!.first
    }

    private fun setup(invitationCode: String) =
        transaction { keys.endpointSetup(it, invitationCode, EndpointSetupConfiguration.Builder().build()) }

    @Test
    fun setupRedeemsAKnownInvitationCodeOnce() {
        // An unknown code fails and leaves no endpoint set up.
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, setup("NOPE"))
        assertFalse(keys.isEndpointSetupComplete)
        assertNull(setup("INV-100"))
        assertTrue(keys.isEndpointSetupComplete)
        assertEquals(listOf("x:1:101"), keys.listMobileKeys().map { it.label })
        // The same invitation code is refused on its second use, even though setup already
        // succeeded.
        assertEquals(MobileKeysApiErrorCode.INVALID_INVITATION_CODE, setup("INV-100"))
        // With the credential server stopped, the failure becomes SERVER_UNREACHABLE, and the key
        // from the first setup is kept.
        credentials.stop()
        assertEquals(MobileKeysApiErrorCode.SERVER_UNREACHABLE, setup("INV-100"))
        assertEquals(1, keys.listMobileKeys().size)
    }

    @Test
    fun keyUpdateAfterCheckOutEndsTheEndpoint() {
        // An update before any setup fails with ENDPOINT_NOT_SETUP.
        assertEquals(MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, transaction { keys.endpointUpdate(it) })
        setup("INV-100")
        assertNull(transaction { keys.endpointUpdate(it) })
        assertEquals(1, keys.listMobileKeys().size)

        // After the desk check-out, the next update reports ENDPOINT_NOT_SETUP and the phone's
        // keys and setup state are cleared.
        assertEquals(ResultCode.SUCCESS, deskCheckOut("A-100"))

        assertEquals(MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP, transaction { keys.endpointUpdate(it) })
        assertTrue(keys.listMobileKeys().isEmpty())
        assertFalse(keys.isEndpointSetupComplete)
    }

    @Test
    fun aTapOpensTheKeysDoorAndAnotherDoorRefuses() {
        setup("INV-100")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val opened = mutableListOf<Boolean>()
        val trigger = ProximityTapTrigger(app, object : ProximityTapTrigger.SessionListener {
            override fun onOpenResult(result: Boolean) { opened.add(result) }
        })
        val controller = MobileKeysApi.getInstance().readerConnectionController
        // Adds the trigger to the controller's scan configuration, where it decides on openings
        // for the readers seen.
        controller.scanConfiguration.rootOpeningTrigger.add(trigger)
        val events = mutableListOf<String>()
        // Records the connection events in the order they arrive; it is unregistered in finally,
        // so a failing assertion does not leave the receiver in place.
        val connections = ReaderConnectionCallback(app)
        connections.registerReceiver(object : ReaderConnectionListener {
            override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) { events.add("opened") }
            override fun onReaderConnectionFailed(reader: Reader, openingType: OpeningType, status: OpeningStatus) {
                events.add("failed $status")
            }
            override fun onReaderConnectionClosed(reader: Reader, openingResult: OpeningResult) { events.add("closed") }
        })
        try {
            // The same channel id that the scanner page test expects.
            val notification = Notification.Builder(app, "cydenia_unlock")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build()
            controller.startForegroundScanning(notification)
            // Android's part: start the service that was asked for
            val service = Robolectric.buildService(ReaderScanService::class.java,
                shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            // assertSame: the service shows exactly the notification object passed in.
            assertSame(notification, shadowOf(service).lastForegroundNotification)

            val door101 = ReaderDevice("00:11:22:33:44:01", 1, "101", credentials.siteKey())
            // At -90 the trigger does not act, so nothing has opened after idling.
            door101.advertise(-90)
            idle()
            assertTrue(opened.isEmpty())

            // At -50 the same reader is near enough, and exactly one opening follows.
            door101.advertise(-50)
            waitFor { opened.size == 1 }
            assertEquals(1, door101.openings())
            // A successful opening is signalled by a 500 ms vibration.
            assertEquals(500L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

            // Same site key, but the phone's key is for door 101.
            val door102 = ReaderDevice("00:11:22:33:44:02", 1, "102", credentials.siteKey())
            door102.advertise(-50)
            waitFor { events.size == 4 }
            assertEquals(listOf(true), opened)
            assertEquals(0, door102.openings())
            // Door 102 connects and then fails with ACCESS_DENIED. opened stays [true], so the
            // refusal reaches the connection listener but not the trigger's listener.
            assertEquals(listOf("opened", "closed", "opened", "failed ACCESS_DENIED"), events)
        } finally {
            connections.unregisterReceiver()
        }
    }

    /** The engine's network reader connects to its URI's host and port; the URI's path is no part of the host. */
    @Test
    fun aNetworkReaderConnectsToTheHostOfAUriWithAPath() {
        // Port 0 lets the system pick a free port; use closes the server socket afterwards.
        ServerSocket(0).use { server ->
            val reader = SocketResource(NetworkParameters(1000, 1000), Uri.parse("tcp://localhost:${server.localPort}/"))
            reader.open()
            // accept blocks until the reader's connection arrives, so passing it shows that the
            // connection was made.
            server.accept().close()
            reader.close()
        }
    }
}
