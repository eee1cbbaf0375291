package com.calrolia.tv.setup.pchost

/**
 * The few things the lane needs from the machine it stands on - and nothing
 * else.
 */
interface PcHostOps {

    /**
     * Run a program with the given argument list, giving up after
     * [timeoutSeconds].
     */
    suspend fun exec(command: List<String>, timeoutSeconds: Long): PcExecOutcome

    /**
     * Run a program with elevation, so Windows shows its own consent prompt.
     */
    suspend fun execElevated(command: List<String>, timeoutSeconds: Long): PcExecOutcome

    /** Create a directory. A failure is an answer. */
    suspend fun createDirectory(path: String): PcIoAnswer

    /** Write a text file whole. A failure is an answer. */
    suspend fun writeTextFile(path: String, content: String): PcIoAnswer

    /** True when nothing is already listening on this port on this machine. */
    suspend fun isPortFree(port: Int): Boolean

    /**
     * The address another device on the home network could reach this
     * machine on, or null when there is none.
     */
    suspend fun lanAddress(): String?
}
