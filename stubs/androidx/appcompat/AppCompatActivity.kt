// Stand-in for androidx.appcompat's AppCompatActivity, with the permission request only.
package androidx.appcompat.app

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts

open class AppCompatActivity : Activity() {
    private var onPermissionResult: (Boolean) -> Unit = {}

    /**
     * Only the last callback is kept, unlike androidx, where each launcher keeps its own.
     */
    fun registerForActivityResult(contract: ActivityResultContracts.RequestPermission, callback: (Boolean) -> Unit) =
        ActivityResultContracts.Launcher { requestPermissions(arrayOf(it), 1) }.also { onPermissionResult = callback }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        onPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }
}
