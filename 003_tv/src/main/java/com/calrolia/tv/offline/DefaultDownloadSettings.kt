package com.calrolia.tv.offline

/** Supplies the default [DownloadSettings]. */
internal suspend fun defaultDownloadSettings(): DownloadSettings = DownloadSettings()
