package com.calrolia.tv.setup

/**
 * Writes the watching-away-from-home part: a second service that runs beside the server
 * and reaches it either over the host's network or by the server's container name.
 *
 * The service mounts no media folders. It gets two named volumes of its own and the
 * server's data folder read-only, drops every capability, cannot gain new privileges,
 * and runs with a read-only root filesystem.
 */
object AnywhereCompose {

    /** The image repository the sidecar is pulled from by default. */
    const val DEFAULT_REPOSITORY = "ghcr.io/example-publisher/calrolia-companion"

    /**
     * The container name the sidecar runs under by default. It must differ from the
     * server's container name; [refusals] rejects a collision.
     */
    const val DEFAULT_CONTAINER_NAME = "calrolia-companion"

    /**
     * The name this appears as on your tailnet. Fixed rather than offered, because it
     * becomes the address every household device remembers.
     */
    const val TAILNET_HOSTNAME = "calrolia-companion"

    /** Environment variable that tells the container it runs as a sidecar ([MODE_VALUE]). */
    const val MODE_ENV = "CALROLIA_MODE"

    const val MODE_VALUE = "sidecar"

    /**
     * Environment variable carrying the server's address. Written only when the address is
     * known by name ([serverUrlFor]).
     */
    const val SERVER_URL_ENV = "CALROLIA_JELLYFIN_URL"

    /** Environment variable naming where the server's data folder is inside this container. */
    const val SERVER_DATADIR_ENV = "CALROLIA_SERVER_DATADIR"

    /** The server's data folder as seen from inside this container, mounted read-only. */
    const val SERVER_DATADIR_MOUNT = "/calrolia-server-data"

    /**
     * Two named volumes, not bind mounts.
     *
     * [CONFIG_VOLUME] holds the sidecar's own settings.
     *
     * [TAILSCALE_VOLUME] holds the key that identifies the server on the Tailscale account;
     * deleting it means signing in to Tailscale once more.
     */
    const val CONFIG_VOLUME = "calrolia-companion-config"
    const val TAILSCALE_VOLUME = "calrolia-companion-tailscale"
    const val CONFIG_MOUNT = "/config"
    const val TAILSCALE_MOUNT = "/var/lib/tailscale"

    /** Where this sidecar keeps its settings ([CONFIG_MOUNT]). */
    const val HOME_ENV = "HOME"

    /**
     * The port the Calrolia app talks to the sidecar on when the host's network cannot be
     * shared and the port has to be published.
     */
    const val LAN_PORT = 48090

    /** The `/tmp` tmpfs: size-capped, and `noexec` so nothing dropped there can run. */
    const val TMPFS_TMP = "/tmp:rw,noexec,nosuid,size=256m"

    /** The `/var/run` tmpfs: size-capped, but not `noexec`. */
    const val TMPFS_RUN = "/var/run:rw,nosuid,size=16m"

    /** Reasons the sidecar's settings cannot be written into a compose file; empty when they can. */
    fun refusals(sidecar: AnywhereSidecar, serverContainerName: String): List<CalroliaComposeRefusal> =
        buildList {
            // The tag must be a pinned version, and the word "latest" may not appear in it anywhere.
            val tag = sidecar.imageTag.trim()
            // The tag is trimmed before both checks. "1.0-latest" fits PINNED through its suffix,
            // which is why the forbidden word is checked separately. Every refusal is collected,
            // not just the first.
            if (!PINNED.matches(tag) || MOVING_WORD.containsMatchIn(tag)) add(CalroliaComposeRefusal.AnywhereTagNotPinned)
            // The registry check runs only on a repository that already passed SAFE_REPOSITORY, so
            // an unsafe one gets a single refusal.
            if (!SAFE_REPOSITORY.matches(sidecar.imageRepository)) {
                add(CalroliaComposeRefusal.AnywhereRepositoryUnsafe)
            } else if (!namesItsRegistry(sidecar.imageRepository)) {
                // The repository has to name the registry it comes from.
                add(CalroliaComposeRefusal.AnywhereRepositoryNotQualified)
            }
            // The name must start with a letter or digit and cannot be empty, because it is also
            // written as the service key.
            if (!SAFE_CONTAINER_NAME.matches(sidecar.containerName)) add(CalroliaComposeRefusal.ContainerNameUnsafe)
            // The sidecar may not share the server's container name.
            if (sidecar.containerName.trim().equals(serverContainerName.trim(), ignoreCase = true)) {
                // Case and surrounding spaces are ignored, so " Calrolia" collides with "calrolia".
                add(CalroliaComposeRefusal.AnywhereNameCollides)
            }
        }

    /**
     * Whether the repository's leading component names a registry: it contains `.` or `:`,
     * or is `localhost`.
     */
    fun namesItsRegistry(repository: String): Boolean {
        val trimmed = repository.trim()
        // With no "/", there is no leading component to name a registry. "ghcr.io/a/b" names one;
        // "library/nginx" and "nginx" do not.
        if (!trimmed.contains('/')) return false
        val first = trimmed.substringBefore('/')
        return first.contains('.') || first.contains(':') || first == "localhost"
    }

    /** "repo:tag". */
    fun imageFor(sidecar: AnywhereSidecar): String = "${sidecar.imageRepository}:${sidecar.imageTag.trim()}"

    /**
     * The sidecar's service, indented for a `services:` list. Shares the host's network when
     * [host] allows it; otherwise publishes [LAN_PORT] and depends on the server. [q] quotes
     * each YAML value.
     */
    fun serviceBlock(sidecar: AnywhereSidecar, host: ServerHost, serverContainerName: String, serverDataPath: String, serverUrl: String?, q: (String) -> String): String = buildString {
        val hostNetworking = host.usesHostNetworking
        // The service key is the container name, so two services with equal names would overwrite
        // each other in the `services:` map.
        appendLine("  ${sidecar.containerName}:")
        appendLine()
        appendLine("    # WATCHING AWAY FROM HOME. This second container is what gives your server its own")
        appendLine("    # web address through YOUR OWN free Tailscale account, so the phones and")
        appendLine("    # televisions in your household can reach it when they are not at home. The address")
        appendLine("    # is public, so the passwords on your server are what keep strangers out. It never")
        appendLine("    # opens a port on your router, and it never touches your films - look below: there")
        appendLine("    # is no folder of yours mounted into it.")
        appendLine()
        appendLine("    # The exact version of this part Calrolia knows. Never \"latest\", for the same")
        appendLine("    # reason the server above is pinned.")
        appendLine("    image: " + q(imageFor(sidecar)))
        appendLine("    container_name: " + q(sidecar.containerName))
        appendLine()
        appendLine("    # The name your server goes by on your own Tailscale account. Leave it alone: it")
        appendLine("    # becomes the address your devices remember, and changing it makes every one of")
        appendLine("    # them have to find your server again.")
        appendLine("    hostname: " + q(TAILNET_HOSTNAME))
        appendLine()
        appendLine("    # Starts again after a crash and after every restart of this box, including the")
        appendLine("    # ones where the box stopped it on the way down.")
        appendLine("    restart: " + q("always"))
        appendLine()
        // Exactly one of these two is written.
        if (hostNetworking) {
            appendLine("    # Shares this box's network, which is how it reaches the server above and how")
            appendLine("    # the Calrolia app on your phone finds it to switch watching away from home on.")
            // Host networking has no port mapping, so `ports` and `depends_on` are written only in
            // the other branch.
            appendLine("    network_mode: " + q("host"))
        } else {
            appendLine("    # This box's Docker cannot share the host's network, so two things are spelled")
            appendLine("    # out instead: the port the Calrolia app talks to this on, and the address of")
            appendLine("    # the server above (which Docker resolves by the service name).")
            // Same port on both sides: "48090:48090".
            appendLine("    ports: [" + q("$LAN_PORT:$LAN_PORT") + "]")
            // `depends_on` takes a service name; the server's container name is given as that
            // name.
            appendLine("    depends_on: [" + q(serverContainerName) + "]")
        }
        appendLine()
        appendLine("    # The safety block. It gives up every special permission Linux would normally hand")
        appendLine("    # it, cannot gain more later, and runs with its own filesystem locked read-only.")
        appendLine("    # It keeps NONE of the extra permissions the server above keeps, because unlike")
        appendLine("    # the server it never reads your films.")
        appendLine("    cap_drop: [" + q("ALL") + "]")
        appendLine("    security_opt: [" + q("no-new-privileges:true") + "]")
        appendLine("    read_only: true")
        // The tmpfs mounts are the only writable paths besides the volumes, because the root
        // filesystem is read-only.
        appendLine("    tmpfs: [" + q(TMPFS_TMP) + ", " + q(TMPFS_RUN) + "]")
        appendLine()
        appendLine("    # Two folders Docker keeps for this container. The second one holds the key that")
        appendLine("    # identifies your server on your own Tailscale account - if you delete it, nothing")
        appendLine("    # is lost except that you sign in to Tailscale once more. The third line is your")
        appendLine("    # server's own data folder, mounted \"ro\" - READ-ONLY - so this part can read the")
        appendLine("    # one file that says which Calrolia account your server belongs to, and write")
        appendLine("    # nothing.")
        // This order must match the comment above, which calls them the second entry and the third
        // line.
        appendLine("    volumes: [" + listOf(
            q("$CONFIG_VOLUME:$CONFIG_MOUNT"),
            q("$TAILSCALE_VOLUME:$TAILSCALE_MOUNT"),
            q("$serverDataPath:$SERVER_DATADIR_MOUNT:ro"),
        ).joinToString(", ") + "]")
        appendLine()
        appendLine("    environment:")
        appendLine("      # Says this part is sitting beside a Calrolia server that is already set up, so")
        appendLine("      # it only ever does watching-away-from-home and never changes your server.")
        // These keys are written out by hand and must stay equal to MODE_ENV, SERVER_DATADIR_ENV,
        // SERVER_URL_ENV and HOME_ENV.
        appendLine("      CALROLIA_MODE: " + q(MODE_VALUE))
        appendLine("      # Where your server's own data folder is, inside this container.")
        appendLine("      CALROLIA_SERVER_DATADIR: " + q(SERVER_DATADIR_MOUNT))
        // Null under host networking (see serverUrlFor), so the variable is then left out
        // entirely.
        if (serverUrl != null) {
            appendLine("      # The server above, by the name Docker gives it on their shared network.")
            appendLine("      CALROLIA_JELLYFIN_URL: " + q(serverUrl))
        }
        appendLine("      # Where this part keeps its own settings.")
        appendLine("      HOME: " + q(CONFIG_MOUNT))
    }

    /**
     * A tag needs at least major.minor, with an optional third number and an optional suffix after
     * "." or "-". "1.4" and "1.4.2-rc1" pass; "v1.4", "1" and "main" fail.
     */
    private val PINNED = Regex("""^\d+\.\d+(\.\d+)?([.-][0-9A-Za-z.-]+)?$""")

    /** The forbidden word, matched wherever it appears in a tag. */
    private val MOVING_WORD = Regex("""latest""", RegexOption.IGNORE_CASE)
    private val SAFE_CONTAINER_NAME = Regex("""^[A-Za-z0-9][A-Za-z0-9_.-]*$""")

    /** Lowercase path components separated by `/`. */
    private val SAFE_REPOSITORY = Regex("""^[a-z0-9]+([._-][a-z0-9]+)*(/[a-z0-9]+([._-][a-z0-9]+)*)*$""")

    /**
     * The server's address by its container name, or null when the host's network is shared
     * and the server is not reached by name.
     */
    fun serverUrlFor(host: ServerHost, serverContainerName: String): String? =
        if (host.usesHostNetworking) null else "http://$serverContainerName:8100"

    /** The top-level `volumes:` section declaring the sidecar's two named volumes. */
    fun volumesBlock(): String = buildString {
        appendLine("# The two folders Docker keeps for the watching-away-from-home part above. Docker makes")
        appendLine("# them the first time it starts; you never have to.")
        appendLine("volumes:")
        // These names must match the volumes mounted in serviceBlock. `{}` declares each volume
        // with Docker's default settings.
        appendLine("  $CONFIG_VOLUME: {}")
        appendLine("  $TAILSCALE_VOLUME: {}")
    }
}
