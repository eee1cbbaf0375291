package com.calrolia.tv.data

/**
 * Compares a reported server version (e.g. "10.11.2") against a minimum (e.g. "10.11.11").
 * Components are compared numerically, left to right, so 10.11.2 < 10.11.11; missing
 * components count as 0.
 */
object ServerVersion {
    /** Minimum server version for media segments. */
    const val MEDIA_SEGMENTS = "10.10"

    /** Minimum server version for intro skipper support. */
    const val INTRO_SKIPPER = "10.11.11"

    /**
     * True if [version] >= [minimum]. Numeric, component-wise compare. Lenient: a null
     * or unparseable version on either side returns true.
     */
    fun atLeast(
        version: String?,
        minimum: String,
    ): Boolean {
        // Lenient by design: if either side cannot be parsed, the feature is treated as available.
        val actual = parse(version) ?: return true
        val floor = parse(minimum) ?: return true
        val parts = maxOf(actual.size, floor.size)
        for (i in 0 until parts) {
            val a = actual.getOrElse(i) { 0 }
            val b = floor.getOrElse(i) { 0 }
            // The first differing component decides. For 10.11.2 against 10.11.11, 2 != 11, so
            // this returns false.
            if (a != b) return a > b
        }
        // Every component is equal, so "10.11" meets "10.11.0".
        return true
    }

    private fun parse(version: String?): List<Int>? {
        val trimmed = version?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Keep only the leading numeric dotted prefix, so "10.11.2-beta" or "10.11.2+1" parse as 10.11.2.
        val numeric = trimmed.takeWhile { it.isDigit() || it == '.' }
        val parts =
            numeric
                .split('.')
                .filter { it.isNotEmpty() }
                .map { it.toIntOrNull() ?: return null }
        return if (parts.isEmpty()) null else parts
    }
}
