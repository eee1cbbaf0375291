package com.calrolia.tv.comics.reader

/**
 * Lets the host send page commands to the open reader.
 *
 * The reader attaches a [handler] while it is open and detaches when it
 * goes away; [send] does nothing and returns `false` when nothing is
 * attached.
 */
class ReaderCommands {
    private var sink: ((ReaderKeys.PageCommand) -> Boolean)? = null

    fun attach(handler: (ReaderKeys.PageCommand) -> Boolean) {
        // A second attach replaces the earlier handler, so only the last attached reader receives
        // commands.
        sink = handler
    }

    fun detach() {
        // Clears whatever handler is attached, including one attached by another reader.
        sink = null
    }

    val attached: Boolean get() = sink != null

    /**
     * `true` when the reader consumed it.
     */
    fun send(command: ReaderKeys.PageCommand): Boolean =
        sink?.invoke(command) ?: false
}
