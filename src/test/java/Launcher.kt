/*
 * A single Robolectric test that boots the app against two local HTTP servers listening on the
 * port and path of the app's own baseUrl and credentialServerUrl resources. It reports Bluetooth
 * LE and GPS as available, creates MainActivity, drains the main looper, then prints the fragment
 * tag and the visible text tree of the page in the fragment container. It asserts nothing; it
 * shows which page the app opens on. The servers stop only after printing.
 */
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import it.cydenia.app.R
import it.cydenia.app.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.CredentialServer
import stubs.server.HotelBackendServer

/**
 * Starts the app as Android does: the stand-in servers, then (through Robolectric) the application of
 * the manifest and its launcher activity; runs the main looper and prints the page shown.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val base = Uri.parse(app.getString(R.string.baseUrl))
        // Listening where the app already calls means its URLs need no change; path!! throws if
        // the resource URL has no path.
        val backend = HotelBackendServer().start(base.port, base.path!!)
        val credentialUrl = Uri.parse(app.getString(R.string.credentialServerUrl))
        val credentials = CredentialServer(backend, 1).start(credentialUrl.port, credentialUrl.path!!)
        // the phone: Bluetooth LE on, location on
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // setup() drives create, start and resume; the idle then runs work posted meanwhile, so
        // the first page's fragment transaction has committed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The most recently added fragment in the container wins; last throws
        // NoSuchElementException when there is none.
        val page = activity.supportFragmentManager.fragments.last { it.id == R.id.fragment_container }
        println("${app.javaClass.simpleName} > ${activity.javaClass.simpleName} > page ${page.tag} (${page.javaClass.simpleName})")
        printViews(page.requireView())
        credentials.stop()
        backend.stop()
    }

    private fun printViews(view: View) {
        // Hidden views drop their whole subtree. EditText must be matched before TextView, being
        // one, and prints its hint when empty.
        if (!view.isShown) return
        when (view) {
            is EditText -> println("  [${view.text.ifEmpty { view.hint }}]")
            is TextView -> println("  ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
            else -> view.contentDescription?.let { println("  ($it)") }
        }
    }
}
