package unnamed

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}")

fun isValidEmail(email: String): Boolean = EMAIL.matches(email.trim())
