/*
 * Collects device and app details once, when the object is built: the OS name and release, a
 * display name for the device, the model, and the app's name and version. The lookups read
 * Settings, ApplicationInfo and PackageManager through context.ctx. Their results are stored as
 * plain fields, so later changes on the device do not show up in an existing instance.
 */
package net.belteria.common.util

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

class DeviceInfo(context: Context) {
    val name: String = "Android"
    val version: String = Build.VERSION.RELEASE
    val deviceName: String = getDeviceName(context)
    val deviceModel: String = Build.MODEL
    val appVersion: String = getAppVersion(context)
    val appName: String = getAppName(context)

    private fun getDeviceName(context: Context): String {
        // The user-set device name is preferred, then the Bluetooth name, then the model.
        // Settings.Global.getString returns null for a missing key.
        val deviceName = Settings.Global.getString(
            context.ctx.contentResolver,
            Settings.Global.DEVICE_NAME
        );
        if (deviceName != null) return deviceName

        val btName = Settings.System.getString(
            context.ctx.contentResolver,
            "bluetooth_name"
        );
        if (btName != null) return btName
        return Build.MODEL
    }

    private fun getAppName(context: Context): String {
        val applicationInfo = context.ctx.applicationInfo
        val stringId = applicationInfo.labelRes
        // A labelRes of 0 means there is no string resource, so the literal label is used instead.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else
            context.ctx.getString(stringId)
    }

    private fun getAppVersion(context: Context): String {
        val packageManager: PackageManager = context.ctx.getPackageManager()
        // Android 13 added the PackageInfoFlags overload; older releases take an int flag value.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                context.ctx.packageName, PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            packageManager.getPackageInfo(context.ctx.packageName, 0)
        }
        return packageInfo.versionName ?: ""
    }

}
