package net.belteria.common.util

/**
 * The Android context as the libraries take it, with the app's file storage beside it.
 */
class Context(val ctx: android.content.Context) {

    /**
     * Created on first use, so a Context that never touches files builds no ResourcesManager.
     */
    val resourcesManager: ResourcesManager by lazy { ResourcesManager(ctx) }
}
