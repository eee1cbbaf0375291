/*
 * Turns a CalroliaServerRequest into a Docker Compose file for the server, or into a list of
 * reasons it will not write one. generate normalizes the data and media paths with trimTail and
 * collects refusals from the per-path rules, the nesting check, and the version, name, repository,
 * port and time-zone rules. If any refusal remains it returns Refused. Otherwise it builds the
 * image tag, the media mounts and the YAML, quoting every value through q, and appends an optional
 * sidecar taken from AnywhereCompose. refusesDataPath reuses the same trimming, path and nesting
 * checks, so the data path can be judged before a full request exists.
 */
package com.calrolia.tv.setup

import java.util.Locale

object CalroliaServerCompose {

    const val DEFAULT_REPOSITORY = "ghcr.io/navarredr/calrolia-server"
    const val DEFAULT_CONTAINER_NAME = "calrolia-server"

    const val PINNED_VERSION = "2.0.12"

    /**
     * A version passes when it is two or three dot-separated numbers, optionally followed by a
     * suffix that starts with a dot or dash, such as "2.0.12" or "2.1-rc1".
     */
    private val PINNED = Regex("""^\d+\.\d+(\.\d+)?([.-][0-9A-Za-z.-]+)?$""")

    /**
     * Matched anywhere in the version, so "2.0-latest" is refused even though it fits PINNED.
     */
    private val MOVING_WORD = Regex("latest", RegexOption.IGNORE_CASE)

    /**
     * Linux paths may hold only letters, digits, underscore, dot, slash and dash. Spaces are
     * caught earlier and get their own refusal.
     */
    private val SAFE_PATH = Regex("""^[A-Za-z0-9_./-]+$""")

    /**
     * A drive letter, a colon and a backslash followed by anything, such as "D:\Films".
     */
    private val WINDOWS_ABSOLUTE = Regex("""^[A-Za-z]:\\.*$""")

    /**
     * A bare "D:" left after trimming. trimTail adds the backslash back so that it still matches
     * WINDOWS_ABSOLUTE.
     */
    private val DRIVE_ONLY = Regex("""^[A-Za-z]:$""")

    /**
     * Checked only after the first two characters, so the drive's own colon is allowed.
     */
    private val WINDOWS_FORBIDDEN: Set<Char> = setOf(':', '"')

    private val SAFE_CONTAINER_NAME = Regex("""^[A-Za-z0-9][A-Za-z0-9_.-]*$""")

    /**
     * Only lower-case segments joined by slashes pass. Only the first segment may use a colon as a
     * separator, so "Ghcr.io/x" is refused.
     */
    private val SAFE_REPOSITORY = Regex("""^[a-z0-9]+([._:-][a-z0-9]+)*(/[a-z0-9]+([._-][a-z0-9]+)*)*$""")

    /**
     * Allows zone names such as "America/New_York" or "Etc/GMT+3". Spaces and quotes fail.
     */
    private val SAFE_TIMEZONE = Regex("""^[A-Za-z0-9_+/-]+$""")

    const val CONTAINER_PORT = 8100

    const val DATA_MOUNT = "/config"

    const val MEDIA_MOUNT_ROOT = "/media"

    const val MEDIA_MOUNT_MODE = "ro"

    const val SETUP_ENV = "CALROLIA_SETUP"

    const val SETUP_ENV_VALUE = "wizard"

    const val MOUNTS_ENV = "CALROLIA_MEDIA_MOUNTS"

    /**
     * Index 0 gives "/media". Later folders get index plus one, so index 1 gives "/media-2" and
     * there is never a "/media-1".
     */
    fun containerPathFor(index: Int): String =
        if (index == 0) MEDIA_MOUNT_ROOT else "$MEDIA_MOUNT_ROOT-${index + 1}"

    const val CAP_DROP_ALL = "ALL"
    const val CAP_ADD = "DAC_OVERRIDE"
    const val NO_NEW_PRIVILEGES = "no-new-privileges:true"
    const val TMPFS_TMP = "/tmp:rw,noexec,nosuid,size=256m"
    const val MEMORY_LIMIT = "3g"
    const val RESTART_POLICY = "always"

    fun generate(request: CalroliaServerRequest): CalroliaComposeResult {
        // A Windows host changes how paths are trimmed, which path rules apply, and which nesting
        // refusals are reported.
        val windowsHost = request.host == ServerHost.WINDOWS_PC
        val data = trimTail(request.dataPath, windowsHost)
        // Blank entries are dropped after trimming rather than refused. If every entry is blank,
        // the list is empty and NoMediaFolder is added below.
        val media = request.mediaPaths
            .map { trimTail(it, windowsHost) }
            .filter { it.isNotEmpty() }
        val dataRefusals = pathRefusals(data, blankDataRefusal(request.host), windowsHost)
        // The NoMediaFolder passed here as the blank refusal cannot fire, because blanks were
        // already filtered out.
        val mediaRefusals = media.flatMap { folder ->
            pathRefusals(folder, CalroliaComposeRefusal.NoMediaFolder, windowsHost)
        }

        val reasons = buildList {
            addAll(dataRefusals)
            if (media.isEmpty()) {
                add(CalroliaComposeRefusal.NoMediaFolder)
            } else {
                addAll(mediaRefusals)
                // Compared case-insensitively on both hosts, so "/srv/Films" and "/srv/films"
                // count as the same folder.
                if (media.map { it.lowercase(Locale.ROOT) }.distinct().size != media.size) {
                    add(CalroliaComposeRefusal.DuplicateMediaFolder)
                }
                // Nesting is only judged once every path on its own is acceptable.
                if (dataRefusals.isEmpty() && mediaRefusals.isEmpty()) {
                    addAll(nestingRefusals(data, media, windowsHost))
                }
            }
            val version = request.imageVersion.trim()
            if (!PINNED.matches(version) || MOVING_WORD.containsMatchIn(version)) {
                add(CalroliaComposeRefusal.VersionNotPinned)
            }
            if (!SAFE_CONTAINER_NAME.matches(request.containerName)) {
                add(CalroliaComposeRefusal.ContainerNameUnsafe)
            }
            if (!SAFE_REPOSITORY.matches(request.imageRepository)) {
                add(CalroliaComposeRefusal.RepositoryUnsafe)
            }
            // The published port matters only without host networking. The range 1025..65535 keeps
            // it off ports below 1025.
            if (!request.host.usesHostNetworking &&
                request.publishedPort !in 1025..65535
            ) {
                add(CalroliaComposeRefusal.PortOutOfRange)
            }
            // A null or blank time zone is not checked here and later falls back to Etc/UTC.
            request.timeZone?.trim()?.takeIf { it.isNotEmpty() }?.let { zone ->
                if (!SAFE_TIMEZONE.matches(zone)) {
                    add(CalroliaComposeRefusal.TimeZoneUnsafe)
                }
            }
            request.anywhere?.let { anywhere ->
                addAll(AnywhereCompose.refusals(anywhere, request.containerName))
            }
        }.distinct()

        if (reasons.isNotEmpty()) return CalroliaComposeResult.Refused(reasons)

        // Uses the same trimmed version that PINNED accepted.
        val image = "${request.imageRepository}:${request.imageVersion.trim()}"
        // Mounts follow the order of the non-blank entries, so the first non-blank folder always
        // gets /media.
        val mounts = media.mapIndexed { i, host -> MediaMount(host, containerPathFor(i)) }
        // Two folders give "/media,/media-2".
        val mountsEnv = mounts.joinToString(",") { it.containerPath }
        val zone = request.timeZone?.trim().takeUnless { it.isNullOrEmpty() } ?: "Etc/UTC"
        val hostNetworking = request.host.usesHostNetworking
        val port = request.publishedPort
        val sidecar = request.anywhere

        // Each entry is already quoted, so the list can be joined straight into a YAML flow
        // sequence.
        val volumes = buildList {
            // The one folder the server writes. Back this up.
            add("${q("$data:$DATA_MOUNT")}")
            // The films. Read-only.
            mounts.forEach { mount ->
                add(q("${mount.hostPath}:${mount.containerPath}:$MEDIA_MOUNT_MODE"))
            }
        }

        // The local line helper appends a newline after each piece of text, so the nesting of the
        // YAML comes only from the leading spaces written here.
        val yaml = buildString {
            fun line(text: String = "") = appendLine(text)

            if (windowsHost) {
                line("# Calrolia server - written for you by the Calrolia app, which also started it.")
                line("# You do not have to do anything with this file. It is here so you can read it,")
                line("# change it, and take it with you.")
                line("#")
                line("# THIS SERVER RUNS WHILE DOCKER DESKTOP RUNS. Turn on Docker Desktop's own")
                line("# \"Start Docker Desktop when you sign in\" setting, or your household loses the")
                line("# server every time this PC restarts.")
            } else {
                line("# Calrolia server - written for you by Calrolia. Paste this whole file into your")
                line("# box's Docker or Container app and start it.")
            }
            line("#")
            line("# THIS FILE HOLDS NO PASSWORDS. You set your name and password in the Calrolia app,")
            line("# one screen after this one, over your own home network.")
            line("#")
            line("# TO UPDATE LATER: change the version at the end of the image line below, then run")
            line("#   docker compose pull && docker compose up -d")
            line("# TO GO BACK: change that same version back to what it was, and run it again. Your")
            line("# films, your libraries, and what everybody has watched are all in the data folder,")
            line("# so neither one touches them.")
            line("#")
            line("# BACK UP the data folder named below. It is the only thing here that cannot be")
            line("# rebuilt: your libraries, your household's accounts, and everybody's watch history.")
            // The port advice appears only when a ports line is written below.
            if (!hostNetworking) {
                line("#")
                line("# IF SOMETHING ELSE ON THIS MACHINE ALREADY USES PORT $port: change the FIRST")
                line("# number on the ports line below (the one before the colon) to a free one, and")
                line("# use that number in the Calrolia app when it asks for the address.")
            }
            line()
            line("services:")
            line("  ${request.containerName}:")
            line()
            line("    # The exact version of Calrolia's server this app knows. Never \"latest\": a")
            line("    # moving name means your server changes underneath you on a restart you did")
            line("    # not ask for.")
            line("    image: ${q(image)}")
            line("    container_name: ${q(request.containerName)}")
            line()
            line("    # Starts again after a crash and after every restart of this box, including the")
            line("    # ones where the box stopped it on the way down.")
            line("    restart: ${q(RESTART_POLICY)}")
            line()
            // Exactly one of network_mode or ports is written, never both.
            if (hostNetworking) {
                line("    # Shares this box's network, which is what lets the Calrolia app find this")
                line("    # server on your home network without you typing an address anywhere.")
                line("    network_mode: ${q("host")}")
            } else {
                line("    # <the port you use> : <the port inside the container>. Change the FIRST")
                line("    # number only, and only if something else already has it.")
                line("    ports: [${q("$port:$CONTAINER_PORT")}]")
            }
            line()
            line("    # The safety block. The server gives up every special permission Linux would")
            line("    # normally hand it and keeps one: it lets the server READ your films whoever")
            line("    # owns them, and WRITE its own data folder whoever made it. The server cannot")
            line("    # change your films: they are mounted read-only below, so nothing in this")
            line("    # container can write to them. It cannot gain more permissions later, and it")
            line("    # runs with its own filesystem locked read-only.")
            line("    cap_drop: [${q(CAP_DROP_ALL)}]")
            line("    cap_add: [${q(CAP_ADD)}]")
            line("    security_opt: [${q(NO_NEW_PRIVILEGES)}]")
            line("    read_only: true")
            line("    tmpfs: [${q(TMPFS_TMP)}]")
            line()
            line("    # A ceiling, so this server can never crowd out everything else on the box.")
            line("    mem_limit: ${q(MEMORY_LIMIT)}")
            line("    memswap_limit: ${q(MEMORY_LIMIT)}")
            line()
            line("    # <folder on your box> : <where the server sees it>")
            line("    # The first one is the server's own data - back it up. Every other one is a")
            line("    # folder of yours, mounted \"$MEDIA_MOUNT_MODE\", which means READ-ONLY: this server cannot")
            line("    # write to, move, rename or delete anything in your media, ever.")
            line("    volumes: [${volumes.joinToString(", ")}]")
            line()
            line("    environment:")
            line("      # Leaves the setup window open on a brand-new data folder, so the Calrolia")
            line("      # app can finish the setup for you. It closes for good the moment it does.")
            line("      $SETUP_ENV: ${q(SETUP_ENV_VALUE)}")
            line("      # The folders above, so the server knows where to look for your films.")
            line("      $MOUNTS_ENV: ${q(mountsEnv)}")
            line("      # Your time zone, so \"played last night\" means last night.")
            line("      TZ: ${q(zone)}")
            // The sidecar service text and the volumes block are appended as returned, so their
            // own indentation lands directly in this YAML after the server's environment.
            if (sidecar != null) {
                line()
                append(
                    AnywhereCompose.serviceBlock(
                        sidecar = sidecar,
                        host = request.host,
                        serverContainerName = request.containerName,
                        serverDataPath = data,
                        serverUrl = AnywhereCompose.serverUrlFor(
                            request.host, request.containerName
                        ),
                        q = CalroliaServerCompose::q
                    )
                )
                line()
                append(AnywhereCompose.volumesBlock())
            }
        }

        // Describes the sidecar container so the app can follow it; null when there is none.
        val service = sidecar?.let {
            // publishedLanPort is null under host networking, in the same way that publishedPort
            // is null below.
            AnywhereService(
                image = AnywhereCompose.imageFor(it),
                containerName = it.containerName,
                publishedLanPort = if (hostNetworking) null else AnywhereCompose.LAN_PORT,
                lanPort = AnywhereCompose.LAN_PORT,
                serverDataMount = "/calrolia-server-data",
                serverDataDirEnv = "CALROLIA_SERVER_DATADIR",
                serverUrl = AnywhereCompose.serverUrlFor(
                    request.host, request.containerName
                ),
            )
        }
        // With host networking no ports line was written, so no published port is reported.
        return CalroliaComposeResult.Generated(
            yaml = yaml,
            image = image,
            dataPath = data,
            mediaMounts = mounts,
            mediaMountsEnv = mountsEnv,
            publishedPort = if (hostNetworking) null else port,
            anywhere = service
        )
    }

    /**
     * Trims whitespace and trailing separators. On Linux, "/srv/films/ " becomes "/srv/films" and
     * "/" becomes "", which is then refused as blank. On Windows, "D:\Films\" becomes "D:\Films"
     * and "D:\" is cut to "D:" and then restored to "D:\".
     */
    private fun trimTail(raw: String, windows: Boolean): String {
        val trimmed = raw.trim()
        if (!windows) return trimmed.trimEnd('/')
        val cut = trimmed.trimEnd('/', '\\')
        return if (DRIVE_ONLY.matches(cut)) "$cut\\" else cut
    }

    /**
     * Linux hosts get their own blank-data refusal, and every other host gets the general one.
     */
    private fun blankDataRefusal(host: ServerHost): CalroliaComposeRefusal =
        if (host == ServerHost.LINUX) CalroliaComposeRefusal.DataPathBlankLinux
        else CalroliaComposeRefusal.DataPathBlank

    /**
     * Returns at most one refusal, because the first failing rule wins. For example, "C:\My Films"
     * on a Linux host is reported as PathHasSpace, not PathLooksWindows.
     */
    private fun pathRefusals(
        raw: String,
        blank: CalroliaComposeRefusal,
        windows: Boolean
    ): List<CalroliaComposeRefusal> {
        val p = raw.trim()
        if (p.isEmpty()) return listOf(blank)
        if (windows) return windowsPathRefusals(p)
        if (p.contains(' ') || p.contains('\t')) return listOf(CalroliaComposeRefusal.PathHasSpace)
        // A letter followed by a colon, such as "C:/films", is treated as a Windows path even when
        // it uses forward slashes.
        if (p.length >= 2 && p[1] == ':' && p[0].isLetter()) {
            return listOf(CalroliaComposeRefusal.PathLooksWindows)
        }
        if (p.contains('\\')) return listOf(CalroliaComposeRefusal.PathLooksWindows)
        // "films/new" is refused here, because only absolute paths starting with a slash pass.
        if (!p.startsWith('/')) return listOf(CalroliaComposeRefusal.PathNotAbsolute)
        if (!SAFE_PATH.matches(p)) return listOf(CalroliaComposeRefusal.PathUnsafe)
        return emptyList()
    }

    /**
     * Compares whole segments rather than strings, so "/srv/films2" is not inside "/srv/films".
     * Both refusals can be reported together when different media folders nest in opposite
     * directions.
     */
    private fun nestingRefusals(
        data: String,
        media: List<String>,
        windows: Boolean
    ): List<CalroliaComposeRefusal> {
        val dataSegs = segmentsOf(data, windows)
        val mediaSegs = media.map { segmentsOf(it, windows) }
        // Equality counts as inside, so a data path identical to a media folder is reported as
        // data inside media.
        val dataInsideMedia = mediaSegs.any { m -> isSameOrInside(dataSegs, m) }
        // Equal paths are excluded here, so identical data and media paths raise only one refusal,
        // not two.
        val mediaInsideData = mediaSegs.any { m -> m != dataSegs && isSameOrInside(m, dataSegs) }
        return buildList {
            if (windows) {
                if (dataInsideMedia) {
                    add(CalroliaComposeRefusal.MediaHoldsServerDataWindows)
                }
                if (mediaInsideData) {
                    add(CalroliaComposeRefusal.MediaInsideServerDataWindows)
                }
            } else {
                if (dataInsideMedia) {
                    add(CalroliaComposeRefusal.DataInsideMedia)
                }
                if (mediaInsideData) {
                    add(CalroliaComposeRefusal.MediaInsideData)
                }
            }
        }
    }

    /**
     * Lower-cases the path and splits it. Empty parts and "." are dropped, and ".." removes the
     * last segment. The floor of 1 on Windows keeps the drive, so "C:\a\..\..\b" gives [c:, b],
     * while "/a/../../b" on Linux gives [b].
     */
    private fun segmentsOf(path: String, windows: Boolean): List<String> {
        val lower = path.lowercase(Locale.ROOT)
        val parts = if (windows) lower.split('\\', '/') else lower.split('/')
        val floor = if (windows) 1 else 0
        val stack = ArrayList<String>()
        for (part in parts) {
            when {
                part.isEmpty() || part == "." -> Unit
                part == ".." -> if (stack.size > floor) stack.removeAt(stack.lastIndex)
                else -> stack += part
            }
        }
        return stack
    }

    /**
     * Returns true when the data path fails its own rules or nests with any media folder. Media
     * folders that fail their own rules are left out of the nesting check rather than counted.
     * Duplicates and the other request fields are not considered.
     */
    fun refusesDataPath(dataPath: String, mediaPaths: List<String>, host: ServerHost): Boolean {
        val windows = host == ServerHost.WINDOWS_PC
        val data = trimTail(dataPath, windows)
        if (pathRefusals(data, blankDataRefusal(host), windows).isNotEmpty()) return true
        val media = mediaPaths
            .map { trimTail(it, windows) }
            .filter { it.isNotEmpty() }
            .filter { pathRefusals(it, CalroliaComposeRefusal.NoMediaFolder, windows).isEmpty() }
        return nestingRefusals(data, media, windows).isNotEmpty()
    }

    /**
     * A segment-prefix test, so [srv, films] is inside [srv] and equal lists count as inside.
     */
    private fun isSameOrInside(path: List<String>, folder: List<String>): Boolean =
        path.size >= folder.size && path.subList(0, folder.size) == folder

    /**
     * Rules run in order, so "\\nas\films" is reported as PathIsNetworkShare before any other rule
     * is tried.
     */
    private fun windowsPathRefusals(p: String): List<CalroliaComposeRefusal> {
        if (p.startsWith("\\\\")) return listOf(CalroliaComposeRefusal.PathIsNetworkShare)
        if (p.startsWith('/')) return listOf(CalroliaComposeRefusal.PathLooksLinux)
        // Past the drive letter only a colon, a double quote or a control character is refused.
        if (!WINDOWS_ABSOLUTE.matches(p)) return listOf(CalroliaComposeRefusal.PathNotAbsoluteWindows)
        // "C:\a:b" is refused because of the second colon, and a tab anywhere after the drive is
        // refused as a control character.
        val bad = p.drop(2).any { it in WINDOWS_FORBIDDEN || it.code < 0x20 }
        if (bad) return listOf(CalroliaComposeRefusal.PathUnsafe)
        return emptyList()
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again. "D:\Films" is written as "D:\\Films", which a YAML double-quoted
     * string reads back as D:\Films.
     */
    private fun q(value: String): String {
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }
}
