/*
 * Runs the device-enrollment screen, which takes an enrollment token from typed text, a deep link
 * or a scanned QR code and then submits it. Tokens from links and QR codes are pulled out of a
 * path shaped like /enroll/<token> and placed in the text field, so every route ends at the same
 * Enroll button. The QR path chains startQrScan, bindQrAnalysis and handleScannedBarcode, and
 * stopQrScan unbinds the camera once a token is found. Enrollment runs on a background thread and
 * reports back through runOnUiThread.
 */
package nz.co.belrarix.dpc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.Base64
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var tokenInput: EditText
    private lateinit var enrollButton: Button
    private lateinit var scanQrButton: Button
    private lateinit var statusText: TextView
    private lateinit var previewView: PreviewView
    private lateinit var previewContainer: FrameLayout

    /**
     * The single background thread for image analysis; onDestroy shuts it down.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept so stopQrScan can unbind the camera later; it stays null until the provider future
     * completes.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var scanActive = false

    private val enrollApi = EnrollmentApi()

    /**
     * If permission is refused, the scan never starts and only a status message is shown.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startQrScan()
        } else {
            showStatus("Camera permission is needed to scan the QR code.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        previewView        = findViewById(R.id.previewView)
        previewContainer   = findViewById(R.id.previewContainer)
        tokenInput         = findViewById(R.id.tokenInput)
        enrollButton       = findViewById(R.id.enrollButton)
        scanQrButton       = findViewById(R.id.scanQrButton)
        statusText         = findViewById(R.id.statusText)

        // Keeps the button in step with the field, so input of only spaces, such as "   ", leaves
        // it disabled.
        tokenInput.addTextChangedListener(SimpleTextWatcher {
            enrollButton.isEnabled = tokenInput.text.toString().trim().isNotBlank()
        })

        // Asks for camera permission only when it has not already been granted; the grant callback
        // then starts the scan.
        scanQrButton.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
                startQrScan()
            } else {
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
        }

        enrollButton.setOnClickListener {
            val token = tokenInput.text.toString().trim()
            if (token.isNotEmpty()) enroll(token)
        }

        // Handle deep link on launch
        intent?.data?.let { handleIntentUri(it) }
    }

    /**
     * Handles links that arrive while the activity is already running, in the same way as the
     * launch intent in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { handleIntentUri(it) }
    }

    private fun handleIntentUri(uri: Uri) {
        val segments = uri.pathSegments
        if (segments.size >= 2 && segments[0] == "enroll") {
            tokenInput.setText(segments[1])
            enrollButton.isEnabled = true
            showStatus("Enrollment code received — tap \"Enroll this device\".")
        }
    }

    // ── QR scanning ────────────────────────────────────────────────────────

    private fun startQrScan() {
        // The provider future completes asynchronously, and its listener runs on the main thread
        // so it can change views directly.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                // If binding fails, the exception reaches the catch below, so the preview is not
                // shown and the scan is not marked active.
                bindQrAnalysis(cameraProvider!!)
                scanActive = true
                previewContainer.visibility = View.VISIBLE
                showStatus("Point at the enrollment QR code…")
            } catch (e: Exception) {
                showStatus("Could not start camera: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindQrAnalysis(provider: ProcessCameraProvider) {
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // With KEEP_ONLY_LATEST, frames that arrive while analysis is still busy are dropped, so
        // scanning never works through a backlog.
        val analyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        val scanner = BarcodeScanning.getClient()
        analyzer.setAnalyzer(cameraExecutor) { imageProxy ->
            @Suppress("UnsafeOptInUsageError")
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                // The frame is closed only after ML Kit finishes, whether it succeeded or failed.
                // The next frame is not delivered until the current one is closed.
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        barcodes.firstOrNull()?.let { handleScannedBarcode(it) }
                    }
                    .addOnCompleteListener { imageProxy.close() }
            } else {
                // Frames with no media image are closed at once so that analysis keeps going.
                imageProxy.close()
            }
        }

        try {
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analyzer)
        } catch (e: Exception) {
            showStatus("Camera error: ${e.message}")
            // Rethrown so the caller's catch also sees the failure. Its message then replaces this
            // one.
            throw e
        }
    }

    private fun handleScannedBarcode(barcode: Barcode) {
        val raw = barcode.rawValue ?: return

        // QR code may be an enrollment URI or an opaque value taken as the token itself
        val uri = Uri.parse(raw)
        val segments = uri.pathSegments
        val token = if (segments.size >= 2 && segments[0] == "enroll") {
            segments[1]
        } else if ((!uri.isHierarchical || uri.isRelative) && raw.isNotBlank()) {
            raw
        } else null

        if (token != null) {
            // The camera is unbound as soon as a token is accepted, so later frames do not replace
            // the token in the field.
            stopQrScan()
            runOnUiThread {
                tokenInput.setText(token)
                enrollButton.isEnabled = true
                showStatus("QR code found — tap \"Enroll this device\".")
            }
        }
    }

    /**
     * Safe to call before any scan has started, because cameraProvider may still be null.
     */
    private fun stopQrScan() {
        scanActive = false
        cameraProvider?.unbindAll()
        previewContainer.visibility = View.GONE
    }

    /**
     * Unbinds the camera before the analysis executor is shut down.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopQrScan()
        cameraExecutor.shutdown()
    }

    // ── Enrollment ─────────────────────────────────────────────────────────

    private fun enroll(token: String) {
        // Both buttons stay disabled while the request is running, which stops a second
        // submission. They are turned back on only if it fails.
        enrollButton.isEnabled = false
        scanQrButton.isEnabled = false
        showStatus("Enrolling this device…")

        // Runs as a daemon thread so that the network call and key work stay off the main thread.
        Thread {
            try {
                val keyPair = KeyStoreHelper.loadOrCreateKeyPair(this)
                // The encoded public key is sent as URL-safe Base64 with no padding.
                val publicKeyB64 = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(keyPair.public.encoded)
                val osVersion = Build.VERSION.RELEASE
                val response = enrollApi.completeEnrollment(token, publicKeyB64, "1.0.0", osVersion)

                // Missing fields come back as empty strings instead of throwing, and are stored in
                // that form.
                val deviceId = response.optString("device_id", "")
                val certPem = response.optString("certificate_pem", "")

                KeyStoreHelper.storeEnrollment(this, token, deviceId, certPem)

                runOnUiThread { showSuccess(deviceId) }
            } catch (e: Exception) {
                // After a failure, Enroll is turned back on only if the field still holds a
                // non-blank token.
                runOnUiThread {
                    showStatus("Enrollment failed: ${e.message}")
                    enrollButton.isEnabled = tokenInput.text.toString().trim().isNotBlank()
                    scanQrButton.isEnabled = true
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun showSuccess(deviceId: String) {
        statusText.text = "🎉 This device is protected!\n\nDevice ID: $deviceId\n\nWhānauGuard protection is now active on this phone."
    }

    private fun showStatus(message: String) {
        statusText.text = message
    }

    // Helper to avoid verbose anonymous TextWatcher
    private class SimpleTextWatcher(private val onChange: () -> Unit) : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        /**
         * Only afterTextChanged forwards to the callback; the other two methods are left empty.
         */
        override fun afterTextChanged(s: Editable?) { onChange() }
    }
}
