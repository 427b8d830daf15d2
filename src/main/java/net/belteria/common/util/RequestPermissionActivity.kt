/*
 * Shows the system permission dialog for requestLocationPermissionImpl. It reads the
 * comma-separated "Permissions" extra, requests those permissions, and resumes the stored
 * coroutine with true only if every one was granted.
 */
package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class RequestPermissionActivity : Activity() {

    companion object {
        /**
         * Set by the requester before launch and cleared right after resuming, so a stored
         * continuation is resumed at most once.
         */
        var continuation: Continuation<Boolean>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions =
            intent.getStringExtra("Permissions")?.split(",")?.toTypedArray()
                ?: throw IllegalArgumentException("No Permissions to request given!")

        ActivityCompat.requestPermissions(this, permissions, 0)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array means the dialog was cancelled, which grants nothing.
        val success = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        continuation?.resume(success)
        continuation = null

        finish()
    }

}
