package com.calrolia.tv.setup

/**
 * Reasons a server request cannot be written out, each with the message shown to the user.
 */
enum class CalroliaComposeRefusal(val message: String) {
    DataPathBlank(
        "Calrolia needs to know which folder on your box it can keep the server's own data in " +
            "before it can write this out. Make an empty folder for it - something like " +
            "/volume1/docker/calrolia - and come back.",
    ),
    PathHasSpace(
        "One of those folders has a space in its name, and your NAS's container app cannot handle that " +
            "in a folder path. Pick or make folders with no spaces - something like /volume1/media - and " +
            "Calrolia will write this out again.",
    ),
    PathNotAbsolute(
        "A folder path here has to start from the very top of your box's storage - a full path " +
            "like /volume1/media, not a partial one.",
    ),
    /**
     * This is the drive-letter form of PathNotAbsolute, and it tells the user where to copy a full
     * path from.
     */
    PathNotAbsoluteWindows(
        "A folder path here has to start with a drive letter - a full path like D:\\Media, not " +
            "a partial one. Open the folder in File Explorer and copy the address from the bar at the " +
            "top.",
    ),
    /**
     * This mirrors PathLooksWindows; each sends the user back to choose the other host.
     */
    PathLooksLinux(
        "That looks like a folder on a NAS or a Linux box. The server you are setting up runs on this " +
            "PC, so it needs folders on this PC - something like D:\\Media. If you meant to run the " +
            "server on your NAS instead, go back and choose that.",
    ),
    /**
     * The message points the user at running the server on the NAS, not at supplying credentials.
     */
    PathIsNetworkShare(
        "That folder lives on another machine on your network. Docker on this PC cannot read one of " +
            "those without being given that machine's password first, so Calrolia will not write it into " +
            "the file. If your films live on a NAS, go back and set the server up on the NAS itself - it " +
            "will be faster too.",
    ),
    PathLooksWindows(
        "That looks like a folder on a Windows PC. The server you are setting up runs on your NAS, so " +
            "it needs folders on the NAS - usually something under /volume1. If you meant to run the " +
            "server on this PC instead, go back and choose that.",
    ),
    PathUnsafe(
        "A folder path here has characters Calrolia cannot safely put in a Docker file. Use plain " +
            "paths made of letters, numbers, dashes and slashes.",
    ),
    NoMediaFolder(
        "Calrolia needs to know where your films are before it can write this out - the folder goes in " +
            "the file, so the server can read it. Go back and add at least one folder.",
    ),
    DuplicateMediaFolder(
        "You have named the same folder twice. Calrolia only needs it once - remove the duplicate and " +
            "come back.",
    ),
    /**
     * Like AnywhereTagNotPinned and AnywhereRepositoryNotQualified, this message tells the user to
     * update Calrolia, not to change their own input.
     */
    VersionNotPinned(
        "Calrolia can only write this out with an exact version number. Update Calrolia and try again " +
            "- if this keeps happening, it is a bug on our side, not yours.",
    ),
    ContainerNameUnsafe(
        "That container name has characters Docker will not accept. Letters, numbers, dashes and " +
            "underscores only.",
    ),
    RepositoryUnsafe(
        "That image name is not one Calrolia can write into a Docker file.",
    ),
    /**
     * The message promises 1025 to 65535 and suggests 8096, the same as
     * CalroliaServerRequest.DEFAULT_PUBLISHED_PORT; keep the two matching.
     */
    PortOutOfRange(
        "That port number is not one this PC can use. Pick a number between 1025 and 65535 - 8096 " +
            "is the usual one.",
    ),
    AnywhereTagNotPinned(
        "Calrolia can only write the watching-away-from-home part out with an exact version number. " +
            "Update Calrolia and try again - if this keeps happening, it is a bug on our side, not yours.",
    ),
    AnywhereRepositoryUnsafe(
        "That image name for the watching-away-from-home part is not one Calrolia can write into a " +
            "Docker file.",
    ),
    AnywhereRepositoryNotQualified(
        "Calrolia will only write out an image that says where it comes from. Update Calrolia and try " +
            "again - if this keeps happening, it is a bug on our side, not yours.",
    ),
    /**
     * The message lets the user rename either one.
     */
    AnywhereNameCollides(
        "The watching-away-from-home part and your server cannot both be called the same thing. " +
            "Give one of them a different name and Calrolia will write this out again.",
    ),
    /**
     * The message says a blank zone is acceptable, matching the nullable timeZone in
     * CalroliaServerRequest.
     */
    TimeZoneUnsafe(
        "That time zone is not one Calrolia can write into a Docker file. Use a plain name like " +
            "America/Phoenix, or leave it blank.",
    ),
}
