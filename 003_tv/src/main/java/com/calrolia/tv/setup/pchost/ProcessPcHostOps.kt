package com.calrolia.tv.setup.pchost

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [PcHostOps] on the machine this app runs on: real processes, real files, real sockets.
 *
 * Failures come back as answers, never as exceptions (cancellation aside): a program that cannot
 * start is [PcExecOutcome.NOT_STARTED], one killed at its deadline is [PcExecOutcome.TIMED_OUT],
 * and an elevation the person declined is [PcExecOutcome.REFUSED].
 */
class ProcessPcHostOps : PcHostOps {

    override suspend fun exec(command: List<String>, timeoutSeconds: Long): PcExecOutcome =
        withContext(Dispatchers.IO) {
            val process = try {
                ProcessBuilder(command).start()
            } catch (e: IOException) {
                return@withContext PcExecOutcome(PcExecOutcome.NOT_STARTED, "", e.message.orEmpty())
            }
            try {
                // Nothing is ever typed into these programs.
                process.outputStream.close()
                // Both streams are drained while the program runs, so a full pipe never stalls it.
                val out = CoroutineScope(Dispatchers.IO).async { runCatching { process.inputReader().use { it.readText() } }.getOrDefault("") }
                val err = CoroutineScope(Dispatchers.IO).async { runCatching { process.errorReader().use { it.readText() } }.getOrDefault("") }
                val finished = runInterruptible { process.waitFor(timeoutSeconds, TimeUnit.SECONDS) }
                if (!finished) kill(process)
                // A child that outlives its parent can hold the pipe open; what was read by then is
                // what there is.
                val said = withTimeoutOrNull(DRAIN_MS) { out.await() } ?: ""
                val complained = withTimeoutOrNull(DRAIN_MS) { err.await() } ?: ""
                PcExecOutcome(if (finished) process.exitValue() else PcExecOutcome.TIMED_OUT, said, complained)
            } finally {
                if (process.isAlive) kill(process)
            }
        }

    /**
     * The command itself asks Windows for the consent prompt ([PcHostCommands.elevate]); a prompt
     * the person declined ends the command with Windows' "canceled by the user" error.
     */
    override suspend fun execElevated(command: List<String>, timeoutSeconds: Long): PcExecOutcome {
        val run = exec(command, timeoutSeconds)
        val declined = !run.ok && !run.timedOut && !run.notStarted &&
            DECLINED.containsMatchIn(run.err + "\n" + run.out)
        return if (declined) PcExecOutcome(PcExecOutcome.REFUSED, run.out, run.err) else run
    }

    override suspend fun createDirectory(path: String): PcIoAnswer = withContext(Dispatchers.IO) {
        try {
            Files.createDirectories(Paths.get(path))
            PcIoAnswer.Ok
        } catch (e: Exception) {
            PcIoAnswer.Failed(whyOf(e))
        }
    }

    override suspend fun writeTextFile(path: String, content: String): PcIoAnswer = withContext(Dispatchers.IO) {
        try {
            Files.writeString(Paths.get(path), content, Charsets.UTF_8)
            PcIoAnswer.Ok
        } catch (e: Exception) {
            PcIoAnswer.Failed(whyOf(e))
        }
    }

    /** Free when nothing answers on the port here and this app could listen on it itself. */
    override suspend fun isPortFree(port: Int): Boolean = withContext(Dispatchers.IO) {
        val answered = runCatching {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_MS) }
        }.isSuccess
        if (answered) return@withContext false
        try {
            ServerSocket().use { socket ->
                socket.reuseAddress = false
                socket.bind(InetSocketAddress(port))
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * The first private (home network) IPv4 address of an interface that is up, is not the
     * loopback and is not a virtual one; null when there is none.
     */
    override suspend fun lanAddress(): String? = withContext(Dispatchers.IO) {
        val interfaces = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull().orEmpty()
        interfaces
            .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual }.getOrDefault(false) }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress && !it.isLoopbackAddress }
            ?.let(InetAddress::getHostAddress)
    }

    /** What went wrong with a file operation, in words rather than an exception's name. */
    private fun whyOf(e: Exception): String = when (e) {
        is NoSuchFileException -> "the folder it goes in does not exist"
        is AccessDeniedException -> "access is denied"
        is FileAlreadyExistsException -> "something else already has that name"
        is FileSystemException -> e.reason ?: e.message ?: e.javaClass.simpleName
        else -> e.message ?: e.javaClass.simpleName
    }

    private fun kill(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }

    private companion object {
        /** How long the output is still read for once the program has ended or been killed. */
        const val DRAIN_MS = 2_000L

        /** How long a knock on a local port may take. */
        const val CONNECT_MS = 500

        /** Windows' words for a declined consent prompt (ERROR_CANCELLED, 1223). */
        val DECLINED = Regex("canceled by the user|cancelled by the user", RegexOption.IGNORE_CASE)
    }
}
