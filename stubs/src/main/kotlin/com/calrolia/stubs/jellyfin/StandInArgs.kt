// The command line that the media stand-ins (Jellyfin, Emby, Plex) share, for development and tests.
package com.calrolia.stubs.jellyfin

import java.io.File
import kotlin.system.exitProcess

/**
 * Reads `--media`, `--make-sample`, `--port`, `--discovery-port N|off`, `--bind`, `--name` and `--help`;
 * a stand-in's own flags go to [read]'s `extra`, which answers false for one it does not know. A wrong
 * value or an unknown flag prints [usage] and exits.
 */
internal class MediaStandInArgs(private val usage: String, var port: Int, var name: String, var discoveryPort: Int?) {
    var bind = "127.0.0.1"
    private var rest: Iterator<String> = emptyList<String>().iterator()

    fun fail(message: String): Nothing {
        System.err.println(message)
        System.err.println(usage)
        exitProcess(2)
    }

    fun value(flag: String): String = if (rest.hasNext()) rest.next() else fail("$flag needs a value")
    fun number(flag: String): Int = value(flag).toIntOrNull() ?: fail("$flag needs a number")
    fun numberOrOff(flag: String): Int? = value(flag).let { if (it == "off") null else it.toIntOrNull() ?: fail("$flag needs a number or off") }

    /** The media folder to serve, after writing the sample if asked; null when there is none to serve (--help, or only --make-sample). */
    fun read(args: Array<String>, extra: MediaStandInArgs.(String) -> Boolean = { false }): File? {
        var media: File? = null
        var sample: File? = null
        rest = args.iterator()
        while (rest.hasNext()) {
            when (val arg = rest.next()) {
                "--media" -> media = File(value(arg))
                "--make-sample" -> sample = File(value(arg))
                "--port" -> port = number(arg)
                "--discovery-port" -> discoveryPort = numberOrOff(arg)
                "--bind" -> bind = value(arg)
                "--name" -> name = value(arg)
                "--help", "-h" -> return null.also { println(usage) }
                else -> if (!extra(arg)) fail("Unknown option $arg")
            }
        }
        sample?.let {
            makeSampleMedia(it)
            println("Sample media folder written to ${it.absolutePath}")
        }
        return media ?: if (sample != null) null else fail("--media DIR is required")
    }
}
