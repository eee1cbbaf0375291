package com.calrolia.tv.setup

/**
 * Writes the `docker-compose.yml` that brings up the Calrolia companion on your NAS, from what the
 * wizard worked out.
 *
 * It renders the service body as a scalar-only flow mapping - `{image: "...", volumes: [...], ...}`
 * - which is valid YAML, so the file stays right no matter what YAML library the user's NAS runs.
 *
 * The file holds no passwords and no secret of any kind. **Do not add them.**
 *
 * ## Why the image is pinned to a version, not `:latest`
 *
 * Every line that references the image names one exact version; a tag with no version number, or
 * one that mentions `latest`, is refused, never quietly turned into `:latest`.
 */
object ComposeGenerator {

    /** The default repository of the companion image. */
    const val DEFAULT_REPOSITORY = "ghcr.io/example-org/calrolia-companion"

    /** The default name the container gets on your NAS. */
    const val DEFAULT_CONTAINER_NAME = "calrolia-companion"

    /** Where the NAS's config folder is mounted inside the container. */
    const val CONFIG_MOUNT = "/config"

    /** Where the Tailscale state is stored inside the container. */
    const val TAILSCALE_MOUNT = "/var/lib/tailscale"

    /** Where the media folder is mounted inside the container. */
    const val MEDIA_MOUNT = "/media"

    /** The media folder is mounted read-only. */
    const val MEDIA_MOUNT_MODE = "ro"

    /** The hostname the container is given. */
    const val TAILNET_HOSTNAME = "calrolia-companion"

    /** The host's render nodes, passed into the container as a `devices:` entry. */
    const val GRAPHICS_DEVICE_PATH = "/dev/dri"
    /**
     * Host and container paths are the same, so the render nodes appear where they are on the
     * host.
     */
    const val GRAPHICS_DEVICE = "/dev/dri:/dev/dri"

    /** The environment variable that carries the server address into the container. */
    const val JELLYFIN_URL_ENV = "CALROLIA_JELLYFIN_URL"

    /** The container's home, set to its config mount. */
    const val HOME_ENV = "HOME=/config"

    /** The restart policy written into the file. */
    const val RESTART_POLICY = "unless-stopped"

    /** Every capability is dropped, and privilege escalation is switched off. */
    const val CAP_DROP_ALL = "ALL"
    const val NO_NEW_PRIVILEGES = "no-new-privileges:true"

    /**
     * @param dockerRoot the Docker config root in use, e.g. `/volume1/docker`.
     * @return `(configPath, tailscaleStatePath)`, or two empty strings when the root is blank.
     */
    fun defaultPaths(dockerRoot: String): Pair<String, String> {
        // Trailing slashes go first, so "/volume1/docker/" gives "/volume1/docker/calrolia/config".
        // A root of "/" trims to empty and returns two empty strings.
        val root = dockerRoot.trim().trimEnd('/')
        if (root.isEmpty()) return "" to ""
        return "$root/calrolia/config" to "$root/calrolia/tailscale"
    }

    /** The tags a release can be pinned to: a version number, optionally with a suffix. */
    private val PINNED_TAG = Regex("""^\d+\.\d+(\.\d+)?([.-][0-9A-Za-z.-]+)?$""")

    /** What the image tag must never contain. */
    private val MOVING_WORD = Regex("""latest""", RegexOption.IGNORE_CASE)

    /** Characters a Docker path may safely carry into a compose volume. */
    private val SAFE_PATH = Regex("""^[A-Za-z0-9_./-]+$""")

    /** Docker's own container-name rule. */
    private val SAFE_CONTAINER_NAME = Regex("""^[A-Za-z0-9][A-Za-z0-9_.-]*$""")

    /** A registry reference Calrolia will write into the file: `host/owner/name` or `owner/name`. */
    private val SAFE_REPOSITORY = Regex("""^[a-z0-9]+([._-][a-z0-9]+)*(/[a-z0-9]+([._-][a-z0-9]+)*)*$""")

    /** An http(s) address made only of characters that are safe inside a quoted YAML scalar. */
    private val SAFE_SERVER_URL =
        Regex("""^https?://[A-Za-z0-9._~%:\[\]/-]+$""")

    /**
     * Every check runs before anything is rendered, so Refused lists all reasons at once rather
     * than only the first one hit.
     */
    fun generate(request: ComposeRequest): ComposeResult {
        // A blank or "/" media path becomes null and means "no media mount", not a refusal.
        val media = request.mediaPath?.trim()?.trimEnd('/')?.ifEmpty { null }

        // pathRefusals runs up to three times, so the same refusal can repeat; distinct keeps one
        // of each in first-seen order.
        val refusals = buildList {
            addAll(pathRefusals(request.configPath))
            addAll(pathRefusals(request.tailscaleStatePath))
            if (media != null) addAll(pathRefusals(media))
            addAll(serverUrlRefusals(request.jellyfinUrl))

            val tag = request.imageTag.trim()
            // PINNED_TAG's suffix would admit "1.2-latest", so the word is also refused anywhere
            // in the tag, in any case.
            if (!PINNED_TAG.matches(tag) || MOVING_WORD.containsMatchIn(tag)) {
                add(ComposeRefusal.TagNotPinned)
            }
            // Not trimmed, so surrounding whitespace is refused. The rule also keeps out ':' and
            // spaces, which matters because the name is written unquoted as the service key.
            if (!SAFE_CONTAINER_NAME.matches(request.containerName)) add(ComposeRefusal.ContainerNameUnsafe)
            // Lowercase only, with no ':', so a repository cannot carry its own tag or registry
            // port.
            if (!SAFE_REPOSITORY.matches(request.imageRepository)) add(ComposeRefusal.RepositoryUnsafe)
        }.distinct()
        if (refusals.isNotEmpty()) return ComposeResult.Refused(refusals)

        // Uses the same trimmed tag that was checked, not the raw one.
        val image = "${request.imageRepository}:${request.imageTag.trim()}"
        val config = request.configPath.trim().trimEnd('/')
        val state = request.tailscaleStatePath.trim().trimEnd('/')
        val jellyfin = request.jellyfinUrl.trim().trimEnd('/')

        val environment = buildList {
            add(HOME_ENV)
            add("$JELLYFIN_URL_ENV=$jellyfin")
        }

        // One flow mapping on a single line, with every scalar quoted.
        val service = buildString {
            append("{")
            append("image: ${quote(image)}")
            append(", container_name: ${quote(request.containerName)}")
            append(", hostname: ${quote(TAILNET_HOSTNAME)}")
            append(", network_mode: ${quote("host")}")
            append(", cap_drop: [${quote(CAP_DROP_ALL)}]")
            append(", security_opt: [${quote(NO_NEW_PRIVILEGES)}]")
            if (request.passGraphicsDevice) append(", devices: [${quote(GRAPHICS_DEVICE)}]")
            append(", volumes: [")
            // SAFE_PATH allows no ':', so the only colons here separate host path, mount point and
            // mode.
            append(quote("$config:$CONFIG_MOUNT")).append(", ")
                .append(quote("$state:$TAILSCALE_MOUNT"))
            if (media != null) append(", ").append(quote("$media:$MEDIA_MOUNT:$MEDIA_MOUNT_MODE"))
            append("]")
            append(", environment: [${environment.joinToString(", ") { quote(it) }}]")
            append(", restart: ${quote(RESTART_POLICY)}")
            append("}")
        }

        // The service line is indented two spaces so it nests under a `services:` key.
        val yaml = buildString {
            append("# Calrolia companion - generated by Calrolia. Paste this on your NAS.").append('\n')
            append("# It holds no passwords: Calrolia sends those over your home network once, after it starts.").append('\n')
            append("services:").append('\n')
            // This must stay identical to snippet below.
            append("  ${request.containerName}: $service").append('\n')
        }
        // The same service line without the header or `services:`, for pasting under an existing
        // services key.
        val snippet = "  ${request.containerName}: $service"

        return ComposeResult.Generated(
            yaml,
            snippet,
            image,
            config,
            state,
            media,
        )
    }

    // --- Path rules -------------------------------------------------------------------------

    /** Why a path is unusable, if it is. */
    private fun pathRefusals(path: String): List<ComposeRefusal> {
        val p = path.trim()
        return when {
            p.isEmpty() -> listOf(ComposeRefusal.PathBlank)
            // This comes before the SAFE_PATH check so that spaces and tabs get their own message.
            p.contains(' ') || p.contains('\t') -> listOf(ComposeRefusal.PathHasSpace)
            // A drive letter such as "C:" is caught before the absolute-path check, so Windows
            // paths get the Windows message.
            p.length >= 2 && p[1] == ':' && p[0].isLetter() ->
                listOf(ComposeRefusal.PathLooksWindows)
            p.contains('\\') -> listOf(ComposeRefusal.PathLooksWindows)
            !p.startsWith('/') -> listOf(ComposeRefusal.PathNotAbsolute)
            !SAFE_PATH.matches(p) -> listOf(ComposeRefusal.PathUnsafe)
            else -> emptyList()
        }
    }

    private fun serverUrlRefusals(url: String): List<ComposeRefusal> {
        val u = url.trim()
        return when {
            // A scheme with nothing after it counts as missing, not unsafe.
            u.isEmpty() || u == "http://" || u == "https://" -> listOf(ComposeRefusal.ServerAddressMissing)
            !SAFE_SERVER_URL.matches(u) -> listOf(ComposeRefusal.ServerAddressUnsafe)
            else -> emptyList()
        }
    }

    // --- YAML rendering ---------------------------------------------------------------------

    /** A YAML double-quoted scalar: backslash-escape the quote and the backslash itself. */
    private fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
