package unnamed

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val legacyDateTimes = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss")
private val legacyDates = listOf("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy")

/** A date stored by the legacy app (ISO instant, offset or local date-time, or epoch millis); null when blank or unreadable. */
fun String?.parseInstant(): Instant? {
    val s = this?.trim().orEmpty()
    if (s.isEmpty()) return null
    s.toLongOrNull()?.let { return Instant.ofEpochMilli(it) }
    runCatching { return Instant.parse(s) }
    runCatching { return OffsetDateTime.parse(s).toInstant() }
    for (pattern in legacyDateTimes) {
        runCatching { return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(pattern)).atZone(ZoneId.systemDefault()).toInstant() }
    }
    return null
}

/** The review start date: stored as a date-time or as a plain date (start of that day). */
fun String?.parseReviewInstant(): Instant? {
    parseInstant()?.let { return it }
    val s = this?.trim().orEmpty()
    for (pattern in legacyDates) {
        runCatching { return LocalDate.parse(s, DateTimeFormatter.ofPattern(pattern)).atStartOfDay(ZoneId.systemDefault()).toInstant() }
    }
    return null
}
