/*
 * Checks and requests Android location permissions for a requested level. The check and the
 * request both turn the level into permission names through locationPermissionsFor. When the check
 * fails, the request suspends the caller, launches RequestPermissionActivity with those names, and
 * resumes with that activity's verdict.
 */
package net.belteria.common.util

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.coroutines.suspendCoroutine
import net.belteria.common.logger.Logging

private val logger = Logging.logger("Permissions")

internal suspend fun requestLocationPermissionImpl(
    context: Context,
    permission: Permissions.LocationPermission
): Boolean {
    val hasPermissions = hasLocationPermissionImpl(context, permission)
    logger.debug { "hasPermissions: $hasPermissions" }
    if (hasPermissions) {
        return true
    }

    // Resumed by RequestPermissionActivity once the user has answered the dialog
    return suspendCoroutine { cont ->
        RequestPermissionActivity.continuation = cont
        // The continuation is stored before the activity starts so that onRequestPermissionsResult
        // has a coroutine to resume.
        val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
        // The activity splits this extra on commas; ALWAYS adds background location to fine.
        intent.putExtra(
            "Permissions",
            locationPermissionsFor(permission).joinToString(",")
        )
        // Android needs this flag to start an activity from a context that is not itself an
        // Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.ctx.startActivity(intent)
    }
}

internal fun hasLocationPermissionImpl(
    context: Context,
    permission: Permissions.LocationPermission
): Boolean {
    // For DENIED the list is empty, so all() returns true and requestLocationPermissionImpl
    // returns true without showing any dialog.
    return locationPermissionsFor(permission).all {
        ContextCompat.checkSelfPermission(context.ctx, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * The Android permissions a level needs: none for DENIED, fine location for WHEN_IN_USE, and
 * background location as well for ALWAYS (before Android 10 fine location covers the background).
 */
private fun locationPermissionsFor(permission: Permissions.LocationPermission): List<String> =
    when (permission) {
        Permissions.LocationPermission.DENIED -> emptyList()
        Permissions.LocationPermission.WHEN_IN_USE -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        Permissions.LocationPermission.ALWAYS ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
    }

fun isLocationServiceEnabledImpl(context: Context): Boolean {
    val locationManager =
        context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider is checked, so a device with just network location switched on reports
    // false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

/**
 * True whenever fine location is not granted, which includes having no location permission at all.
 */
fun hasReducedAccuracyInformationImpl(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context.ctx,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) != PackageManager.PERMISSION_GRANTED
}
