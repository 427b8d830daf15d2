/*
 * Exposes location permission and accuracy queries as static calls on Permissions, each handing
 * off to a matching Impl function. The two enums name the levels that callers ask for and get
 * back.
 */
package net.belteria.common.util

class Permissions {

    enum class LocationPermission {
        DENIED, WHEN_IN_USE, ALWAYS
    }

    enum class LocationAccuracy {
        COARSE, FINE
    }

    companion object {
        /**
         * Suspends until the Impl call returns its Boolean result.
         */
        suspend fun requestLocationPermission(
            context: Context,
            permission: LocationPermission
        ): Boolean {
            return requestLocationPermissionImpl(context, permission)
        }

        fun locationPermission(context: Context): LocationPermission {
            // ALWAYS is checked before WHEN_IN_USE, so the broadest granted level is reported, and
            // DENIED is returned only when neither check passes.
            return if (hasLocationPermission(context, LocationPermission.ALWAYS)) {
                LocationPermission.ALWAYS
            } else if (hasLocationPermission(context, LocationPermission.WHEN_IN_USE)) {
                LocationPermission.WHEN_IN_USE
            } else {
                LocationPermission.DENIED
            }
        }

        fun locationAccuracy(context: Context): LocationAccuracy {
            // A true result from the reduced-accuracy check maps to COARSE; any other result
            // counts as FINE.
            return if (hasReducedAccuracyInformation(context)) {
                LocationAccuracy.COARSE
            } else {
                LocationAccuracy.FINE
            }
        }

        fun hasLocationPermission(context: Context, permission: LocationPermission): Boolean {
            return hasLocationPermissionImpl(context, permission)
        }

        fun isLocationServiceEnabled(context: Context): Boolean {
            return isLocationServiceEnabledImpl(context)
        }

        fun hasReducedAccuracyInformation(context: Context): Boolean {
            return hasReducedAccuracyInformationImpl(context)
        }
    }
}
