package unnamed

fun String.isValidEmail(): Boolean = isValidEmail(this)

/** At least 6 characters, not all blank (the backend's rule for new accounts). */
fun String.isValidPassword(): Boolean = length >= 6 && isNotBlank()
