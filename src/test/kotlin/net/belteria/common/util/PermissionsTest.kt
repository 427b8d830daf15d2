/*
 * Checks how Permissions turns the granted Android location permissions into a LocationPermission
 * level, and how requestLocationPermission asks for a level through RequestPermissionActivity.
 * Permissions are granted on the Robolectric shadow of the application, which Permissions reads
 * through the wrapping Context. The request tests start the suspending request first, so that it
 * launches the activity and waits. They then build that activity from the recorded intent and hand
 * it a permissions result, and the result completes the waiting request. Reading
 * nextStartedActivity before the request has started would find no intent.
 */
package net.belteria.common.util

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Wraps the application in this package's Context, which is what every Permissions call here
     * takes.
     */
    private val context = Context(app)

    @Test
    fun levelFollowsTheGrantedPermissions() {
        // The level rises one step with each grant: none gives DENIED, fine location alone gives
        // WHEN_IN_USE, and adding background location gives ALWAYS.
        assertEquals(Permissions.LocationPermission.DENIED, Permissions.locationPermission(context))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(Permissions.LocationPermission.WHEN_IN_USE, Permissions.locationPermission(context))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(Permissions.LocationPermission.ALWAYS, Permissions.locationPermission(context))
    }

    /** Starts the request, answers the dialog with grantResults and returns the request's result. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun requestAnswered(level: Permissions.LocationPermission, grantResults: IntArray): Pair<Boolean, String?> {
        // Dispatchers.Unconfined with CoroutineStart.UNDISPATCHED runs the body on this thread up
        // to its first suspension. So when async returns, the request has already started the
        // activity and is waiting for the answer.
        val request = GlobalScope.async(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            Permissions.requestLocationPermission(context, level)
        }
        val intent = shadowOf(app).nextStartedActivity
        // The asked permissions travel in the "Permissions" extra joined by commas; splitting them
        // gives the permissions array the result callback expects, matched by position with
        // grantResults.
        val asked = intent.getStringExtra("Permissions")
        val activity = Robolectric.buildActivity(RequestPermissionActivity::class.java, intent).create().get()
        // Request code 0. An empty grantResults array is how the tests model a cancelled dialog.
        activity.onRequestPermissionsResult(0, asked!!.split(",").toTypedArray(), grantResults)
        assertTrue(activity.isFinishing)
        // getCompleted throws if the deferred has not finished, so this also checks that the
        // result callback resumed the request before returning.
        return request.getCompleted() to asked
    }

    @Test
    fun requestAsksThroughTheActivityAndReportsTheAnswer() {
        // ALWAYS asks for fine and then background location, in that order; 0 is
        // PackageManager.PERMISSION_GRANTED, so both are granted and the result is true.
        val granted = requestAnswered(Permissions.LocationPermission.ALWAYS, intArrayOf(0, 0))
        assertEquals(
            true to "${Manifest.permission.ACCESS_FINE_LOCATION},${Manifest.permission.ACCESS_BACKGROUND_LOCATION}",
            granted
        )
        // WHEN_IN_USE asks for fine location only, so one denied result is enough to make the
        // request return false.
        val refused = requestAnswered(Permissions.LocationPermission.WHEN_IN_USE, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false to Manifest.permission.ACCESS_FINE_LOCATION, refused)
        assertFalse("a cancelled dialog grants nothing", requestAnswered(Permissions.LocationPermission.WHEN_IN_USE, intArrayOf()).first)
    }

    @Test
    fun requestForAHeldLevelStartsNoActivity() {
        // Fine location is already held, so the request returns true straight away; runBlocking
        // cannot hang here because no dialog has to be answered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val result = kotlinx.coroutines.runBlocking {
            Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)
        }
        assertTrue(result)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
