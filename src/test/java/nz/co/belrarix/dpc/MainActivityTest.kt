/*
 * Robolectric tests drive MainActivity through its views: the enroll button's state, enrollment
 * links at launch and as new intents, enrollment against a loopback EnrollmentServer, and QR
 * scanning through the stub camera. Work the activity posts is run by idling the main looper,
 * polled until a condition holds.
 */
package nz.co.belrarix.dpc

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.qrcode.QRCodeWriter
import enrollment.EnrollmentServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.security.cert.CertificateFactory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    /**
     * Each call builds and sets up a fresh MainActivity and stores it in activity, so the view
     * helpers read the latest launch.
     */
    private fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it.get() }
    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/$path"))
    private fun view(id: Int) = activity.findViewById<TextView>(id)
    private fun text(id: Int) = view(id).text.toString()
    private fun preview() = activity.findViewById<View>(R.id.previewContainer).visibility
    private fun scan() = view(R.id.scanQrButton).performClick().also { shadowOf(getMainLooper()).idle() }

    private fun awaitMain(done: () -> Boolean) {
        // Up to 1000 tries 10 ms apart, about ten seconds, idling the main looper between them;
        // the final assertTrue fails the test if the condition never held.
        repeat(1000) { if (!done()) Thread.sleep(10).also { shadowOf(getMainLooper()).idle() } }
        assertTrue(done())
    }

    @Test fun startShowsTheEnrollmentScreen() {
        launch()
        assertFalse(view(R.id.enrollButton).isEnabled)
        assertEquals(View.GONE, preview())
    }

    @Test fun enrollIsEnabledOnlyForNonBlankCode() {
        launch()
        view(R.id.tokenInput).text = " A "
        assertTrue(view(R.id.enrollButton).isEnabled)
        view(R.id.tokenInput).text = "  "
        assertFalse(view(R.id.enrollButton).isEnabled)
    }

    @Test fun enrollmentLinkFillsTheCode() {
        assertNotNull(app.packageManager.resolveActivity(link("enroll/A"), 0))
        val controller = launch(link("enroll/A"))
        assertTrue(text(R.id.statusText).startsWith("Enrollment code received"))
        // A link with another path leaves the code unchanged; a new enroll link replaces it.
        controller.newIntent(link("other/B"))
        assertEquals("A", text(R.id.tokenInput))
        controller.newIntent(link("enroll/C"))
        assertEquals("C", text(R.id.tokenInput))
    }

    /**
     * The server accepts code A once, so the second enrollment with the same link gets the refusal
     * message.
     */
    @Test fun enrollKeepsTheDeviceIdAndCertificateOrShowsTheServersReason() = EnrollmentServer(listOf("A")).use {
        System.setProperty("enrollment.url", it.url)
        launch(link("enroll/A"))
        view(R.id.enrollButton).performClick()
        awaitMain { "Device ID" in text(R.id.statusText) }
        val prefs = app.getSharedPreferences("enrollment", 0)
        assertTrue("ID: ${prefs.getString("device_id", "")}\n" in text(R.id.statusText))
        val pem = prefs.getString("certificate_pem", "")!!.byteInputStream()
        // This matches only if loadOrCreateKeyPair returns the same pair whose public key was sent
        // at enrollment.
        assertEquals(KeyStoreHelper.loadOrCreateKeyPair(app).public,
            CertificateFactory.getInstance("X.509").generateCertificate(pem).publicKey)

        launch(link("enroll/A"))
        view(R.id.enrollButton).performClick()
        assertFalse(view(R.id.scanQrButton).isEnabled)
        awaitMain { view(R.id.scanQrButton).isEnabled }
        assertEquals("Enrollment failed: Unknown or already used enrollment code", text(R.id.statusText))
        assertTrue(view(R.id.enrollButton).isEnabled)
    }

    @Test fun scanReadsTheEnrollmentQrCode() {
        launch()
        scan()
        // -1 is PERMISSION_DENIED, so the activity is told the camera was refused.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf(-1))
        assertEquals("Camera permission is needed to scan the QR code.", text(R.id.statusText))
        shadowOf(app).grantPermissions("android.permission.CAMERA")
        scan()
        assertEquals(View.VISIBLE, preview())
        // Another link's code is passed over; a bare code is taken.
        val camera = ProcessCameraProvider.getInstance(activity).get()
        // The link with another path must be passed over; the bare code B is then taken and hides
        // the preview.
        listOf("https://example.org/other/C", "B").forEach { camera.showPicture(qr(it)) }
        awaitMain { text(R.id.tokenInput) == "B" }
        assertEquals(View.GONE, preview())
        scan()
        camera.showPicture(qr("https://example.org/enroll/A"))
        awaitMain { text(R.id.tokenInput) == "A" }
    }

    /**
     * Index i maps to x = i % 200 and y = i / 200; set modules become opaque black, the rest -1,
     * opaque white.
     */
    private fun qr(text: String) = QRCodeWriter().encode(text, QR_CODE, 200, 200).let { matrix ->
        Bitmap.createBitmap(IntArray(40000) { if (matrix[it % 200, it / 200]) 0xff000000.toInt() else -1 }, 200, 200, Bitmap.Config.ARGB_8888)
    }
}
