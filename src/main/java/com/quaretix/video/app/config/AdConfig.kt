package com.quaretix.video.app.config

import android.content.Context
import com.quaretix.video.app.TheApplication
import java.io.File

/**
 * Ad unit ids, the bundled music locations, the shared video mime type and the preference key of
 * the save folder.
 */
object AdConfig {

    /**
     * The application context, taken from the running application so it is set as soon as the
     * application has been created.
     */
    @JvmStatic
    val context: Context
        get() = TheApplication.getInstance()

    /**
     * Preference key under which the folder for saved videos is kept.
     */
    const val storagePathKey = "storage_path"

    /**
     * Writable folder that the bundled music is copied into, without a trailing separator.
     */
    @JvmStatic
    val assetDirectory: String
        get() = File(context.filesDir, "music").path

    /**
     * Asset folder of the bundled music, with a trailing separator.
     */
    const val assetPrefix = "music/"

    @JvmStatic
    fun getMusicDir(): String = assetDirectory

    @JvmStatic
    fun getMusicAssetPath(): String = assetPrefix

    @JvmStatic
    fun getVideoMimeType(): String = "video/mp4"

    /**
     * AdMob ids. These are the sample ids Google publishes for testing; an empty unit id turns
     * the banner off.
     */
    object AdIds {
        @JvmStatic
        fun getAppId(): String = "ca-app-pub-3940256099942544~3347511713"

        @JvmStatic
        fun getBannerId(): String = "ca-app-pub-3940256099942544/6300978111"

        @JvmStatic
        fun getBannerAdUnitId(): String = getBannerId()

        @JvmStatic
        fun getNativeId(): String = "ca-app-pub-3940256099942544/1072772517"

        @JvmStatic
        fun getTestDevices(): Array<String> = arrayOf()
    }
}
