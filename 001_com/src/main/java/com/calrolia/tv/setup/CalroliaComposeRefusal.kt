/*
 * Lists each reason a server request can be turned down before it becomes a compose file, and each
 * constant carries a finished sentence that is shown to the user as it stands. The messages have
 * no placeholders, so no typed-in path or name is ever echoed back in them. Several reasons come
 * in host-specific pairs, one worded for a NAS and a twin for Windows or Linux, so the constant
 * chosen has to match the host the server will run on.
 */
package com.calrolia.tv.setup

/**
 * Why a folder list could not become a compose file. Each message names the
 * fix, never just "validation failed".
 */
enum class CalroliaComposeRefusal(val message: String) {
  /**
   * Worded for a NAS host. It gives both the /volume1 and /Volume1 spellings because paths on
   * those systems are case-sensitive, so one spelling would send TerraMaster users to a folder
   * that does not exist.
   */
  DataPathBlank(
    "Calrolia needs a folder for the server's own data before it can write this out. Make an " +
      "empty folder for it on your box - something like /volume1/docker/calrolia-data on a " +
      "Synology, or /Volume1/docker/calrolia-data on a TerraMaster - then go back to your " +
      "folders and type its full path in the data folder box."
  ),

  // The Linux twin of DataPathBlank.
  DataPathBlankLinux(
    "Calrolia needs a folder for the server's own data before it can write this out. Make an " +
      "empty folder for it on your Linux box - something like /srv/calrolia-data - then go back " +
      "to your folders and type its full path in the data folder box."
  ),
  /**
   * The message blames the NAS container app and suggests only NAS-style paths, so its wording
   * fits a NAS host.
   */
  PathHasSpace(
    "One of those folders has a space in its name, and your NAS's container app cannot handle " +
      "that in a folder path. Pick or make folders with no spaces - something like " +
      "/volume1/media, or /Volume1/media on a TerraMaster - and Calrolia will write this out " +
      "again."
  ),
  /**
   * The NAS and Linux wording, asking for a path that starts at the root. A Windows host needs
   * PathNotAbsoluteWindows below instead.
   */
  PathNotAbsolute(
    "A folder path here has to start from the very top of your box's storage - a full path " +
      "like /volume1/media (/Volume1/media on a TerraMaster), not a partial one."
  ),
  /**
   * The escaped backslash in the Kotlin string shows as D:\Media, a single backslash, on screen.
   */
  PathNotAbsoluteWindows(
    "A folder path here has to start with a drive letter - a full path like D:\\Media, not a " +
      "partial one. Open the folder in File Explorer and copy the address from the bar at the " +
      "top."
  ),
  /**
   * Meant for a Windows host given a slash-rooted path. It points the user back to the host choice
   * rather than at the path.
   */
  PathLooksLinux(
    "That looks like a folder on a NAS or a Linux box. The server you are setting up runs on " +
      "this PC, so it needs folders on this PC - something like D:\\Media. If you meant to run " +
      "the server on your NAS instead, go back and choose that."
  ),
  /**
   * Turns down a path that sits on another machine, and gives the missing Docker credentials as
   * the reason rather than the path's format.
   */
  PathIsNetworkShare(
    "That folder lives on another machine on your network. Docker on this PC cannot read one " +
      "of those without being given that machine's password first, so Calrolia will not write it " +
      "into the file. If your films live on a NAS, go back and set the server up on the NAS " +
      "itself - it will be faster too."
  ),
  /**
   * The mirror of PathLooksLinux, for a NAS host given a drive-letter path.
   */
  PathLooksWindows(
    "That looks like a folder on a Windows PC. The server you are setting up runs on your NAS, " +
      "so it needs folders on the NAS - usually something under /volume1 on a Synology or " +
      "/Volume1 on a TerraMaster. If you meant to run the server on this PC instead, go back " +
      "and choose that."
  ),
  /**
   * A catch-all for bad characters. Spaces have their own, more specific reason in PathHasSpace.
   */
  PathUnsafe(
    "A folder path here has characters Calrolia cannot safely put in a Docker file. Use plain " +
      "paths made of letters, numbers, dashes and slashes."
  ),
  /**
   * Meant for an empty list of media folders.
   */
  NoMediaFolder(
    "Calrolia needs to know where your films are before it can write this out - the folder goes " +
      "in the file, so the server can read it. Go back and add at least one folder."
  ),
  /**
   * Meant for a folder that is named twice in the media list.
   */
  DuplicateMediaFolder(
    "You have named the same folder twice. Calrolia only needs it once - remove the duplicate " +
      "and come back."
  ),
  /**
   * Also covers the case where the two paths are equal. For example, a data path of
   * /volume1/media/calrolia with a media folder of /volume1/media lands here.
   */
  DataInsideMedia(
    "The server's data folder is one of your films folders, or is inside one, so the server " +
      "would offer its own files to you as a library. Keep the two apart: name the folders " +
      "your films are in, and keep the data folder outside every one of them."
  ),
  /**
   * The reverse nesting. A media folder of /volume1/calrolia-data/films under a data path of
   * /volume1/calrolia-data lands here.
   */
  MediaInsideData(
    "One of your films folders is inside the server's data folder. The server can write to " +
      "everything inside its data folder, so films kept there would lose their read-only " +
      "protection. Keep your films somewhere else, or choose a data folder that holds no films."
  ),

  // The Windows twins of the two above.
  MediaHoldsServerDataWindows(
    "One of your films folders is or holds C:\\CalroliaServer\\data, where Calrolia keeps this " +
      "server's own data on this PC, so the server would offer its own files to you as a " +
      "library. Name the folders your films are actually in instead - something like D:\\Media."
  ),
  /**
   * Names the fixed Windows data folder C:\CalroliaServer\data, which the user does not type. Its
   * twin above covers a media folder that equals or holds that folder.
   */
  MediaInsideServerDataWindows(
    "One of your films folders is inside C:\\CalroliaServer\\data, where Calrolia keeps this " +
      "server's own data on this PC. The server can write to everything inside that folder, so " +
      "films kept there would lose their read-only protection. Keep your films in a folder " +
      "outside it, and name that one instead - something like D:\\Media."
  ),
  /**
   * Worded as Calrolia's fault, like AnywhereTagNotPinned and AnywhereRepositoryNotQualified,
   * because the only remedy offered is to update.
   */
  VersionNotPinned(
    "Calrolia can only write this out with an exact version number. Update Calrolia and try " +
      "again - if this keeps happening, it is a bug on our side, not yours."
  ),
  /**
   * The message lists letters, digits, dashes and underscores as the characters a container name
   * may use.
   */
  ContainerNameUnsafe(
    "That container name has characters Docker will not accept. Letters, numbers, dashes and " +
      "underscores only."
  ),
  RepositoryUnsafe(
    "That image name is not one Calrolia can write into a Docker file."
  ),
  /**
   * Both numbers in the message matter here: it names 1025 to 65535 as the usable range, and its
   * suggested 8096 matches DEFAULT_PUBLISHED_PORT.
   */
  PortOutOfRange(
    "That port number is not one this PC can use. Pick a number between 1025 and 65535 - 8096 " +
      "is the usual one."
  ),
  /**
   * The counterpart of VersionNotPinned for the away-from-home sidecar image.
   */
  AnywhereTagNotPinned(
    "Calrolia can only write the watching-away-from-home part out with an exact version " +
      "number. Update Calrolia and try again - if this keeps happening, it is a bug on our " +
      "side, not yours."
  ),
  AnywhereRepositoryUnsafe(
    "That image name for the watching-away-from-home part is not one Calrolia can write into " +
      "a Docker file."
  ),
  /**
   * Like the other not-pinned reasons, this is worded as Calrolia's fault, because the only remedy
   * it offers is to update.
   */
  AnywhereRepositoryNotQualified(
    "Calrolia will only write out an image that says where it comes from. Update Calrolia and " +
      "try again - if this keeps happening, it is a bug on our side, not yours."
  ),
  /**
   * Meant for when the sidecar's name matches the server's container name.
   */
  AnywhereNameCollides(
    "The watching-away-from-home part and your server cannot both be called the same thing. " +
      "Give one of them a different name and Calrolia will write this out again."
  ),
  /**
   * The message allows a blank time zone, which fits the nullable timeZone in the request.
   */
  TimeZoneUnsafe(
    "That time zone is not one Calrolia can write into a Docker file. Use a plain name like " +
      "America/Phoenix, or leave it blank."
  ),
}
