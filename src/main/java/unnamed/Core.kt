/*
 * Small platform helpers: logging through Timber with error reporting, an Android 13 API-level
 * check and a phone or tablet guess from screen width.
 */
package unnamed

import android.content.res.Resources
import android.os.Build
import nl.brabetor.app.core.error.ErrorReporter
import timber.log.Timber

/** Logging through Timber; [report] also reports the error. */
object Logger {
    fun error(e: Throwable, message: String? = null) = Timber.e(e, message)
    fun debug(message: String) = Timber.d(message)
    fun log(e: Throwable) = Timber.w(e)
    fun report(e: Throwable) = ErrorReporter.report(e)
}

object BuildVersion {
    fun isTiramisuOrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    fun isAtLeastTiramisu(): Boolean = isTiramisuOrAbove()
}

enum class DeviceType { PHONE, TABLET }

object DeviceInfo {
    /**
     * Uses the system Resources and so reads the whole-device configuration; a smallest width of
     * 600 dp or more counts as a tablet.
     */
    fun currentDeviceType(): DeviceType =
        if (Resources.getSystem().configuration.smallestScreenWidthDp >= 600) DeviceType.TABLET else DeviceType.PHONE

    fun isTablet(): Boolean = currentDeviceType() == DeviceType.TABLET
}
