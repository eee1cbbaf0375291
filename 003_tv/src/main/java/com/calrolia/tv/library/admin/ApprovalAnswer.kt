package com.calrolia.tv.library.admin

/** An approval request's answer, reduced to what the surface shows. */
data class ApprovalAnswer(
    val status: Int,
    /** The server's returned sentence, if any. */
    val sentence: String? = null,
    val unreachable: Boolean = false,
) {
    /**
     * Unreachable always fails; otherwise only 200 through 299 pass, so 204 passes but 300 does
     * not.
     */
    val ok: Boolean get() = !unreachable && status in 200 until 300
    companion object {
        val UNREACHABLE = ApprovalAnswer(status = 0, unreachable = true)
    }
}
