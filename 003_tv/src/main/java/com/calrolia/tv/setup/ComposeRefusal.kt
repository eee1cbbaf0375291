/*
 * Lists each reason ComposeGenerator.generate can refuse a request, each with the message shown to
 * the user. generate runs the path, server-address, tag, container-name and repository checks, and
 * each check adds at most one refusal per input. Duplicates are then removed, so two blank paths
 * give one PathBlank, and the list goes back in ComposeResult.Refused instead of YAML.
 */
package com.calrolia.tv.setup

/** Why Calrolia wouldn't write the file out - and what to do about it. */
enum class ComposeRefusal(val message: String) {
    PathBlank(
        "Calrolia needs to know where on your NAS to keep its settings before it can write this out.",
    ),
    /**
     * Tabs also trigger this, and the space check runs first, so "C:\My Docs" gets this rather
     * than PathLooksWindows.
     */
    PathHasSpace(
        "The folder you picked has a space in its name, and your NAS's Docker app can't handle " +
            "that in a volume path. Pick or make a folder with no spaces - something like " +
            "/volume1/docker/calrolia - and Calrolia will write this out again.",
    ),
    PathNotAbsolute(
        "That folder path has to start from the top of your NAS's filesystem - a full path like " +
            "/volume1/docker/calrolia, not a partial one.",
    ),
    /**
     * Raised for a drive-letter prefix such as "C:" or for any backslash; this is checked before
     * the absolute-path rule, so "C:/x" never reaches PathNotAbsolute.
     */
    PathLooksWindows(
        "That looks like a folder on a Windows PC. Calrolia's server container runs on your NAS, " +
            "so it needs a folder on the NAS - usually something under /volume1.",
    ),
    PathUnsafe(
        "That folder path has characters Calrolia can't safely put in a Docker file. Use a plain " +
            "path made of letters, numbers, dashes and slashes.",
    ),
    /**
     * "1.4" and "1.4.2-rc1" pass; "v1.4" fails the version pattern, and "1.4-latest" matches it
     * but is caught by the latest-word check.
     */
    TagNotPinned(
        "Calrolia can only write this out with an exact version number. Update Calrolia and try " +
            "again - if this keeps happening, it's a bug on our side, not yours.",
    ),
    ContainerNameUnsafe(
        "That container name has characters Docker won't accept. Letters, numbers, dashes and " +
            "underscores only.",
    ),
    RepositoryUnsafe(
        "That image name isn't one Calrolia can write into a Docker file.",
    ),
    ServerAddressMissing(
        "Calrolia needs your server's address before it can write this out - it goes in the " +
            "file, so the part that runs on your NAS knows which server it is looking after. " +
            "Go back, enter it or pick your server from the list, and come here again.",
    ),
    ServerAddressUnsafe(
        "That server address is not one Calrolia can safely write into a Docker file. Use a " +
            "plain address like http://192.168.1.20:8096.",
    ),
}
