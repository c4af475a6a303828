package nl.brabetor.app.core.error

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Handled errors go to the log and, once Firebase is up, to Crashlytics. */
object ErrorReporter {
    fun report(e: Throwable? = null) {
        val error = e ?: IllegalStateException("Reported without an exception")
        Timber.e(error)
        runCatching { FirebaseCrashlytics.getInstance().recordException(error) }
    }

    fun log(e: Throwable) = report(e)
    fun record(e: Throwable) = report(e)
    fun recordException(e: Throwable) = report(e)
    fun logException(e: Throwable) = report(e)
    fun reportMissingResult() = report(IllegalStateException("Missing result"))
}
